/*
 * Books one technician or shop for the chosen projects, then pays, in two server steps. onCreate
 * totals the names, ids, ticket ids, coupon ids, time and price from the intent and fetches the
 * user's balance with this merchant. Pressing pay needs a picked time. checkTime then asks the
 * server whether the slot is free, and on success calls playOrder, which creates the order with
 * pay type ticket, online or balance. The progress dialog opened in checkTime stays up until one
 * of the two responses closes it.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.fragment.MyOrderFragment;
import com.lorvatia.mrj.pay.OnlinePay;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.view.DateTimeButton;

import java.util.List;

import org.json.JSONObject;

/** 预约并支付: 余额, 项目券, 抵扣券或在线支付 */
public class OrderPayActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.tv_name)
	TextView tv_name;
	@ViewInject(R.id.tv_projects)
	TextView tv_projects;
	@ViewInject(R.id.tv_money)
	TextView tv_money;
	@ViewInject(R.id.btn_time)
	DateTimeButton btn_time;
	@ViewInject(R.id.btn_lookOrder)
	Button btn_lookOrder;
	@ViewInject(R.id.tv_balance)
	TextView tv_balance;
	@ViewInject(R.id.rg_pay)
	RadioGroup rg_pay;
	@ViewInject(R.id.btn_pay)
	Button btn_pay;
	@ViewInject(R.id.tv_state)
	TextView tv_state;

	String TAG = "OrderPayActivity";
	private Context context;
	private ShopOrTechnician shopOrTechnician;
	/**
	 * -1 means no store: the balance is then asked from the technician's uid, and storeId is left
	 * out of the order.
	 */
	private int storeId;
	/**
	 * Comma lists built by add(), where an empty string means none; a non-empty ticketIds turns
	 * payment into tickets.
	 */
	private String names = "", projectIds = "", ticketIds = "", couponId = "";
	/**
	 * Each project's time is cut to an int before it is added, so "1.5" and "2" give 1 + 2 = 3.
	 */
	private int projectTime;
	/**
	 * Float sum of the prices, shown and sent as float text: 30 and 45 give "75.0".
	 */
	private float money;
	/**
	 * Null until the time button's callback fires; pay is refused while it is null.
	 */
	private String startTime;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);
		ViewUtils.inject(this);
		context = this;
		tv_topTitle.setText("预约支付");
		shopOrTechnician = (ShopOrTechnician) getIntent().getSerializableExtra("shopOrTechnician");
		String storeid = shopOrTechnician.getStoreid(); // 门店的技师: 用该店的余额
		// An explicit storeId extra wins, otherwise storeid is parsed, and an empty storeid gives
		// -1. The default is computed before the lookup, so storeid is parsed even when the extra
		// exists, and non-numeric text throws NumberFormatException.
		storeId = getIntent().getIntExtra("storeId", TextUtils.isEmpty(storeid) ? -1 : Integer.parseInt(storeid));
		// Unchecked cast: the extra is read as a serialized List of ProjectBean.
		List<ProjectBean> projectBeans = (List<ProjectBean>) getIntent().getSerializableExtra("projectBeans");
		for (ProjectBean p : projectBeans) {
			names = add(names, p.getProjectName());
			projectIds = add(projectIds, p.getProjectId());
			ticketIds = add(ticketIds, p.getTicketIds());
			couponId = add(couponId, p.getCouponId());
			// Empty times and prices are skipped, so a project without one adds nothing to that
			// total.
			if (!TextUtils.isEmpty(p.getProjectTime()))
				projectTime += (int) Float.parseFloat(p.getProjectTime());
			if (!TextUtils.isEmpty(p.getPrice()))
				money += Float.parseFloat(p.getPrice());
		}
		tv_name.setText(shopOrTechnician.getName());
		tv_projects.setText(names);
		tv_money.setText("合计: ¥" + money);
		if (ticketIds.length() > 0) { // 项目券不用再付钱
			rg_pay.setVisibility(View.GONE);
		}
		// The picked time string is stored unchanged and sent as is to both server calls.
		btn_time.setCallBack(new DateTimeButton.ICallBack() {
			@Override
			public void postExec(String time) {
				startTime = time;
			}
		});
		btn_lookOrder.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
		// Runs after storeId is settled, because the request chooses its merchant from it.
		getBalance();
	}

	/**
	 * Appends s after a comma, skipping a null or empty s and adding no leading comma: add("",
	 * "3") gives "3", add("3", "7") gives "3,7", and add("3,7", "") stays "3,7".
	 */
	private static String add(String all, String s) {
		return TextUtils.isEmpty(s) ? all : all.length() == 0 ? s : all + "," + s;
	}

	/**
	 * Sent as mechanicId in both booking requests, and used as the balance merchant when storeId
	 * is -1.
	 */
	private String mechanicId() {
		return shopOrTechnician.getUid() + "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_lookOrder:
			Intent intent = new Intent(context, LookOrderActivity.class);
			intent.putExtra("id", mechanicId());
			startActivity(intent);
			break;
		case R.id.btn_pay:
			if (startTime == null) {
				Toast.makeText(context, "请选择预约时间", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only the time check starts here; the order is created later, from checkTime's
			// success path.
			checkTime();
			break;
		}
	}

	/** 余额 (在本店或本技师处) */
	private void getBalance() {
		// Reads user.uid, so the static user must be non-null when this screen opens.
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		params.addBodyParameter("merchantUserId", storeId > -1 ? storeId + "" : mechanicId());
		http.send(HttpRequest.HttpMethod.POST, Config.GET_BALANCE_URL, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// Only status "10001" fills the label; any other status shows the server's
					// msg.
					if (jsonObject.getString("status").equals("10001")) {
						tv_balance.setText("余额: ¥" + jsonObject.getJSONObject("data").getString("balance"));
					} else {
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A network failure leaves the balance label as it was, with no message.
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	/** 验证预约时间, 可约时生成订单 */
	private void checkTime() {
		// The dialog kept in dlg stays open across both requests: checkTime closes it on every
		// path except success, and playOrder closes it after its own response.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("mechanicId", mechanicId());
		params.addBodyParameter("startTime", startTime);
		params.addBodyParameter("projectTime", projectTime + "");
		http.send(HttpRequest.HttpMethod.POST, Config.CHECKAPPOINTMENTTIME_URL, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("status").equals("10001")) {
						// The dialog stays open here, because return skips the dismiss below and
						// playOrder takes over.
						playOrder();
						return;
					}
					Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				dlg.dismiss();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dlg.dismiss();
			}
		});
	}

	/** 生成订单; 在线支付时再交给支付 */
	private void playOrder() {
		// Tickets win over the radio choice; otherwise rb_online gives online, and any other
		// choice, including none checked (-1), gives balance.
		final String payType = ticketIds.length() > 0 ? "ticket"
				: rg_pay.getCheckedRadioButtonId() == R.id.rb_online ? "online" : "balance";
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		params.addBodyParameter("mechanicId", mechanicId());
		// storeId is sent only for a store booking, so -1 leaves it out.
		if (storeId > -1)
			params.addBodyParameter("storeId", storeId + "");
		params.addBodyParameter("projectIds", projectIds);
		params.addBodyParameter("startTime", startTime);
		params.addBodyParameter("projectTime", projectTime + "");
		params.addBodyParameter("payType", payType);
		// ticketId and couponId go out only when non-empty, as the comma lists built in onCreate.
		if (ticketIds.length() > 0)
			params.addBodyParameter("ticketId", ticketIds);
		if (couponId.length() > 0)
			params.addBodyParameter("couponId", couponId);
		// Float text such as "75.0"; the same text is handed to the online payment.
		params.addBodyParameter("money", money + "");
		http.send(HttpRequest.HttpMethod.POST, Config.PLAY_ORDER_URL, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("status").equals("10001")) {
						String orderId = jsonObject.getJSONObject("data").getString("orderId");
						// When OnlinePay.pay returns false the screen stays open: the order is
						// shown as unpaid and pay is disabled. A true result, or any pay type
						// other than online, counts as booked and closes the screen.
						if (payType.equals("online") && !OnlinePay.pay(OrderPayActivity.this, orderId, money + "")) {
							tv_state.setText("订单" + orderId + "未支付");
							btn_pay.setEnabled(false);
							Toast.makeText(context, "订单未支付", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "预约成功", Toast.LENGTH_SHORT).show();
							MyOrderFragment.okPosition = 0; // 预约页回来时重新加载
							finish();
						}
					} else {
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closes the checkTime dialog after any outcome of the order response, including
				// after finish().
				dlg.dismiss();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dlg.dismiss();
			}
		});
	}
}
