/*
 * Shows one wallet, meaning a member's balance, points, project coupons and deduction coupons at a
 * single store or technician, and lets the member spend selected project coupons. The WalletItem
 * arrives as an intent extra and is kept in a public static field. Every onResume rebuilds the
 * views and adapters through initView; getData then fetches the wallet from the server, and
 * parserJson writes the totals back into walletItem and refills both lists. The project-coupon
 * button toggles a selection mode that reveals the top-right "next" button. That button routes to
 * store payment or to technician selection, depending on the wallet's user type.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.CouponAdapter;
import com.lorvatia.mrj.adapter.ProjectCouponAdapter;
import com.lorvatia.mrj.bean.DeductionCoupon;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ProjectCoupon;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.bean.WalletItem;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lorvatia.mrj.view.ListViewForScrollView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity implements View.OnClickListener{
	
	@ViewInject(R.id.layout_all_remain_money) View layout_all_remain_money;
	@ViewInject(R.id.layout_remain_points) View layout_remain_points;
	@ViewInject(R.id.btn_detail) Button btn_detail;
	@ViewInject(R.id.lv_project_coupon) ListViewForScrollView lv_project_coupon;
	@ViewInject(R.id.lv_deduction_coupon) ListViewForScrollView lv_deduction_coupon;
	@ViewInject(R.id.btn_use_project_coupon) Button btn_use_project_coupon;
	@ViewInject(R.id.btn_topRight) Button btn_topRight;
	@ViewInject(R.id.tv_topTitle) TextView tv_topTitle;
	@ViewInject(R.id.tv_name) TextView tv_name;
	@ViewInject(R.id.tv_all_money)TextView tv_all_money;
	@ViewInject(R.id.tv_remain_points) TextView tv_remain_points;
	
	private List<ProjectCoupon> projectCouponList = new LinkedList<ProjectCoupon>();
	private List<DeductionCoupon> deductionCouponList = new LinkedList<DeductionCoupon>();
	
	private ProjectCouponAdapter projectCouponAdapter;
	private CouponAdapter deductionCouponAdapter;
	
	private Context context;
	/**
	 * Static, so it is shared by every instance and outlives this screen. It is assigned in
	 * getValues and updated in place by parserJson.
	 */
	public static WalletItem walletItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wallet);
		ViewUtils.inject(this);
		MainActivity.doOnResume = false;
		context = this;
		// walletItem must be set before onResume, because initView and getData both read it.
		getValues();
		// Created once here and dismissed by whichever callback of the first fetch returns; later
		// resumes fetch again without creating a new dialog.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initView runs before getData so the adapters exist when the response arrives. It also
		// resets selection, so returning to this screen always leaves coupon-selection mode.
		initView();
		getData();
	}
	
	private void getData() {
		UpdateTask task = new UpdateTask(null);
		task.setTaskHandler(new HttpTaskHandler() {

			@Override
			public void taskSuccessful(String json) {
				Log.i(getClass().getName(), json);
				dlg.dismiss();
				parserJson(json);
			}

			@Override
			public void taskFailed() {
				dlg.dismiss();
			}
		});
		String url = Config.WALLET_COUPON_LIST_URL + "?merchantUserId="
				 + walletItem.getMerchantUserId() + "&uid=" + user.uid;
		Log.i(getClass().getName(), url);
		task.execute(url);
	}

	private void parserJson(String json) {
		try {
			JSONObject resultJson = new JSONObject(json);
			// Each value is read from the "data" object and stored on the shared walletItem, so
			// detail screens opened later receive the refreshed totals. If any key is missing, the
			// JSONException skips every later step and leaves the lists as they were.
			walletItem.setSurplusIntegral(resultJson.getJSONObject("data").getString("surplusIntegral"));
			walletItem.setSurplusMoney(resultJson.getJSONObject("data").getString("surplusMoney"));
			walletItem.setTotalIntegral(resultJson.getJSONObject("data").getString("totalIntegral"));
			walletItem.setTotalMoney(resultJson.getJSONObject("data").getString("totalMoney"));
			tv_all_money.setText("¥ " + walletItem.getSurplusMoney());
			tv_remain_points.setText(walletItem.getSurplusIntegral() + "分");
			
			JSONArray projectArray = resultJson.getJSONObject("data").getJSONArray("ticketlist");
			// A non-empty array replaces the list with a new one built by Gson, while an empty
			// array clears the current list, so coupons from an earlier fetch do not linger.
			// Either way the adapter is handed the result.
			if (projectArray.length() != 0) {
				Gson gson = new Gson();
				projectCouponList = gson.fromJson(projectArray.toString(),
						new TypeToken<List<ProjectCoupon>>() {
						}.getType());
			} else {
				projectCouponList.clear();
			}
			projectCouponAdapter.setList(projectCouponList);
			
			JSONArray storeArray = resultJson.getJSONObject("data").getJSONArray("couponlist");
			if (storeArray.length() != 0) {
				Gson gson = new Gson();
				deductionCouponList = gson.fromJson(storeArray.toString(),
						new TypeToken<List<DeductionCoupon>>() {
						}.getType());
			} else {
				deductionCouponList.clear();
			}
			deductionCouponAdapter.setList(deductionCouponList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getValues() {
		walletItem = (WalletItem) getIntent().getSerializableExtra("walletItem");
	}

	private void initView() {
		tv_topTitle.setText("我的钱包");
		btn_topRight.setText("下一步");
		btn_topRight.setVisibility(View.GONE);
		btn_topRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//点击下一步
				String str = projectCouponAdapter.getSelectNames();
				// An empty name string is treated as nothing selected and blocks moving on.
				if(str.equals("")){
					Toast.makeText(context, "请选择项目券", Toast.LENGTH_SHORT).show();
					return;
				}
				// User type "3" is paid at the store and "2" goes through a technician; any other
				// type does nothing here.
				if(walletItem.getUserType().equals("3")){
					//店铺卡
					//跳转店铺支付界面
					Intent intent = new Intent(context, OrderPayActivity.class);
					
					ShopOrTechnician bean = new ShopOrTechnician();
					bean.setName(walletItem.getStorename());
					bean.setUid(walletItem.getMerchantUserId());
					intent.putExtra("shopOrTechnician", bean);
					
					// All selected coupons travel as one ProjectBean with price "0". Its name, id,
					// ticket id and time fields are filled from the adapter's combined selections.
					ArrayList<ProjectBean> list = new ArrayList<ProjectBean>();
					ProjectBean proBean = new ProjectBean();
					proBean.setProjectName(str);
					proBean.setProjectId(projectCouponAdapter.getSelectIds());
					proBean.setPrice("0");
					proBean.setTicketIds(projectCouponAdapter.getSelectTicketIds());
					proBean.setProjectTime(projectCouponAdapter.getselectTimes());
					list.add(proBean);
					intent.putExtra("projectBeans", list);
					context.startActivity(intent);
				}else if(walletItem.getUserType().equals("2")){
					//技师卡
					//跳转到选择技师界面
					Intent intent = new Intent(context, SelectTechnicianActivity.class);
					intent.putExtra("bean", walletItem);
					intent.putExtra("ticketName", str);
					intent.putExtra("projectIds", projectCouponAdapter.getSelectIds());
					intent.putExtra("ticketId", projectCouponAdapter.getSelectTicketIds());
					intent.putExtra("projectTimes", projectCouponAdapter.getselectTimes());
					context.startActivity(intent);
				}
			}
		});
		btn_use_project_coupon.setText("项目券使用");
		
		tv_name.setText(walletItem.getStorename());
		
		// A fresh adapter is built on each resume over the current lists, with selection hidden
		// and cleared, matching the button text set above.
		projectCouponAdapter = new ProjectCouponAdapter(context, projectCouponList);
		lv_project_coupon.setAdapter(projectCouponAdapter);
		projectCouponAdapter.showSelect(false);
		projectCouponAdapter.clearSelected();
		
		deductionCouponAdapter = new CouponAdapter(context, deductionCouponList);
		lv_deduction_coupon.setAdapter(deductionCouponAdapter);
		
		
		layout_all_remain_money.setOnClickListener(this);
		layout_remain_points.setOnClickListener(this);
		btn_detail.setOnClickListener(this);
		btn_use_project_coupon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.layout_all_remain_money:
			intent = new Intent(context, RemainDetailActivity.class);
			// Types 1, 2 and 3 distinguish the balance row, the points row and the detail button;
			// each passes the current walletItem.
			intent.putExtra("type", 1);
			intent.putExtra("walletItem", walletItem);
			startActivity(intent);
			break;
		case R.id.layout_remain_points:
			intent = new Intent(context, RemainDetailActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("walletItem", walletItem);
			startActivity(intent);
			break;
		case R.id.btn_detail:
			intent = new Intent(context, RemainDetailActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("walletItem", walletItem);
			startActivity(intent);
			break;
		case R.id.btn_use_project_coupon:
			// The button's own text holds the mode: "项目券使用" means selection is off and "取消" means
			// it is on.
			if(btn_use_project_coupon.getText().toString().equals("项目券使用")){
				// Wallets of user type "1" cannot enter selection mode and only get a message.
				if(walletItem.getUserType().equals("1")){
					Toast.makeText(context, "项目券暂停使用，请联系派发人", Toast.LENGTH_SHORT).show();
				}else{
					// 选择项目券
					btn_use_project_coupon.setText("取消");
					projectCouponAdapter.showSelect(true);
					btn_topRight.setVisibility(View.VISIBLE);
				}
			}else{
				btn_use_project_coupon.setText("项目券使用");
				projectCouponAdapter.showSelect(false);
				btn_topRight.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	@Override
	public void onTitleLeft(View v) {
		// The top-left title action just closes the screen.
		finish();
	}
}
