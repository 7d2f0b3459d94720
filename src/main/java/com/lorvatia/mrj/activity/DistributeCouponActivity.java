/*
 * Form for a merchant to issue coupons, with fields for amount, count, expiry date and the project
 * the coupons apply to, plus a top-right button that opens DistributeCouponHistoryActivity. The
 * expiry starts as Tools.getTimeAfterYear(5) and can be changed with a date picker that accepts
 * only days after today. The project comes back from SelectProjectActivity through
 * onActivityResult under request code 10001. It is kept in selectProject, which confirm later
 * needs for the price check and the project id. confirm checks the fields in order, stops with a
 * toast at the first failure, and otherwise posts the form; the activity closes when the reply
 * status is "10001".
 */
package com.lorvatia.mrj.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.MyProject;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;

import org.json.JSONObject;

public class DistributeCouponActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.et_money)
	EditText et_money;// 金额
	@ViewInject(R.id.et_number)
	EditText et_number;// 数量
	@ViewInject(R.id.btn_end_date)
	Button btn_end_date;// 截至日期
	@ViewInject(R.id.btn_project)
	Button btn_project;// 适用项目
	@ViewInject(R.id.btn_confirm)
	Button btn_confirm;// 立即派发

	private Context context;
	private MyProject selectProject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distribute_coupon);
		context = this;
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		btn_topRight.setVisibility(View.VISIBLE);
		tv_topTitle.setText("派发优惠券");
		btn_topRight.setText("历史记录");
		btn_topRight.setOnClickListener(this);

		btn_end_date.setText(Tools.getTimeAfterYear(5));

		btn_project.setOnClickListener(this);
		btn_end_date.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			confirm();
			break;

		case R.id.btn_end_date:
			Calendar c = Calendar.getInstance();
			// Today's date is captured when the button is tapped; the listener compares against
			// these final copies.
			final int theYear = c.get(Calendar.YEAR);
			final int theMonth = c.get(Calendar.MONTH);
			final int theDay = c.get(Calendar.DAY_OF_MONTH);
			int y = theYear;
			int mon = theMonth;
			int day = theDay;
			// Opens the picker on the date already shown, which is expected as year-month-day
			// split on '-', the same form onDateSet writes; 1 is subtracted because Calendar
			// months are zero-based.
			if (btn_end_date.getText().toString().length() > 0) {
				String[] t = btn_end_date.getText().toString().split("-");
				y = Integer.parseInt(t[0]);
				mon = Integer.parseInt(t[1]) - 1;
				day = Integer.parseInt(t[2]);
			}
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					// Rejects today and every earlier date: a pick with today's year and month and
					// dayOfMonth equal to today's day fails the third test, while the following
					// day passes all three.
					if (year < theYear || (year == theYear && month < theMonth)
							|| (year == theYear && month == theMonth && dayOfMonth <= theDay)) {
						Toast.makeText(context, "只能选择今日以后的日期", Toast.LENGTH_SHORT).show();
						return;
					}
					// The picker's month is zero-based, so 1 is added, and month and day are
					// zero-padded; month index 2 and day 5 give year-03-05.
					int m = month + 1;
					btn_end_date.setText(
							year + "-" + (m > 9 ? m : "0" + m) + "-" + ((dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth)));
				}
			}, y, mon, day);
			dialog.show();
			break;

		case R.id.btn_project:
			Intent intent = new Intent(context, SelectProjectActivity.class);
			// 10001 must match the check in onActivityResult, and the reply must carry the chosen
			// project under "bean".
			startActivityForResult(intent, 10001, null);
			break;
		case R.id.btn_topRight:
			startActivity(new Intent(context, DistributeCouponHistoryActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled selection leaves selectProject and the button text unchanged.
		if (requestCode == 10001 && resultCode == RESULT_OK) {
			selectProject = (MyProject) data.getSerializableExtra("bean");
			btn_project.setText(selectProject.getProjectName());
		}
	}

	// 分发优惠券
	private void confirm() {
		String money = et_money.getText().toString().trim();
		String number = et_number.getText().toString().trim();
		String endDate = btn_end_date.getText().toString();
		String project = btn_project.getText().toString();

		// The checks run in this order and only the first failing one is reported; project is read
		// from the button text, which onActivityResult sets from the chosen project's name.
		if (money.equals("")) {
			Toast.makeText(context, "请输入派发金额", Toast.LENGTH_SHORT).show();
		} else if (number.equals("")) {
			Toast.makeText(context, "请输入派发数量", Toast.LENGTH_SHORT).show();
		} else if (endDate.equals("")) {
			Toast.makeText(context, "请选择有效期", Toast.LENGTH_SHORT).show();
		} else if (project.equals("")) {
			Toast.makeText(context, "请选择适用项目", Toast.LENGTH_SHORT).show();
		} else if (Integer.parseInt(money) > Double.parseDouble(selectProject.getPrice())) {
			Toast.makeText(context, "优惠券抵扣金额不能大于该项目的价格", Toast.LENGTH_SHORT).show();
		} else {
			dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
			RequestParams params = new RequestParams();
			params.addBodyParameter("merchantUserId", user.uid);
			// Uses the project's id and falls back to projectId when id is null or empty.
			String id = selectProject.getId();
			if (selectProject.getId() == null || selectProject.getId().equals("")) {
				id = selectProject.getProjectId();
			}
			params.addBodyParameter("projectId", id);
			params.addBodyParameter("unitPrice", money);
			params.addBodyParameter("totalAmount", number);
			params.addBodyParameter("dueTime", endDate);
			Log.i("url", Config.DISTRIBUTION_COUPON_URL + "?merchantUserId=" + user.uid + "&projectId=" + selectProject.getId() + "&unitPrice=" + money
					+ "&totalAmount=" + number + "&dueTime=" + endDate);
			http.send(HttpRequest.HttpMethod.POST, Config.DISTRIBUTION_COUPON_URL, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dlg.dismiss();
					Log.i("json", responseInfo.result);
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// On success the activity closes without setting a result; any other
						// status shows the server's msg and keeps the form open.
						if (jsonObject.getString("status").equals("10001")) {
							Toast.makeText(context, "派发成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							String msg = jsonObject.getString("msg");
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// A network failure only removes the progress dialog; no message is shown and
					// the form stays filled in.
					dlg.dismiss();
				}
			});
		}
	}

}
