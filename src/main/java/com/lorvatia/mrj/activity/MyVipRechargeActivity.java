/*
 * Lets a merchant top up one member's account with money, points and/or a quantity of a project,
 * with an expiry date. The member bean comes in through the intent. The project is picked in
 * SelectProjectActivity and returned through onActivityResult into selectProject. The end date is
 * chosen in a date picker that only accepts days after today. confirm validates the form, shows a
 * progress dialog and posts every field to the recharge endpoint; the dialog is dismissed on
 * either callback, and the screen closes only on a success status.
 */
package com.lorvatia.mrj.activity;

import android.app.Activity;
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
import com.lorvatia.mrj.bean.MyVipBean;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;

import org.json.JSONObject;

public class MyVipRechargeActivity extends BaseActivity implements View.OnClickListener{
	 
	@ViewInject(R.id.btn_project)Button btn_project;
	@ViewInject(R.id.btn_end_date)Button btn_end_date;
	@ViewInject(R.id.et_money) EditText et_money;
	@ViewInject(R.id.et_money_remark) EditText et_money_remark;
	@ViewInject(R.id.et_integral) EditText et_integral;
	@ViewInject(R.id.et_integral_remark) EditText et_integral_remark;
	@ViewInject(R.id.et_number) EditText et_number;
	@ViewInject(R.id.btn_confirm)Button btn_confirm;
	@ViewInject(R.id.tv_topTitle)TextView tv_topTitle;
	@ViewInject(R.id.tv_money) TextView tv_money;
	@ViewInject(R.id.tv_integral) TextView tv_integral;
	
	private Context context;
	
	/**
	 * Starts as an empty bean so confirm can read its fields even when no project was picked; it
	 * is replaced by the bean returned from SelectProjectActivity.
	 */
	private MyProject selectProject = new MyProject();
	
	/**
	 * Member being recharged, taken from the "bean" intent extra; its userId is sent with the
	 * recharge and to the balance detail screens.
	 */
	private MyVipBean bean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_vip_recharge);
		context = this;
		bean = (MyVipBean) getIntent().getSerializableExtra("bean");
		// Binds the @ViewInject fields from the layout set above, so it must come after
		// setContentView and before init touches any view.
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		tv_topTitle.setText("充值");
		// Default expiry is set by Tools five years ahead. The date picker below reparses this
		// text, so it must stay in year-month-day form separated by hyphens.
		btn_end_date.setText(Tools.getTimeAfterYear(5));
		btn_project.setOnClickListener(this);
		btn_end_date.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		
		tv_money.setClickable(true);
		tv_money.setOnClickListener(this);
		tv_integral.setClickable(true);
		tv_integral.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			confirm();
			break;
		case R.id.btn_end_date:
			Calendar c = Calendar.getInstance();
			final int theYear = c.get(Calendar.YEAR);
	        final int theMonth = c.get(Calendar.MONTH);
	        final int theDay = c.get(Calendar.DAY_OF_MONTH);
	        
	        // The picker opens on the button's current date if it has text, otherwise on today.
	        // The month from the text is turned into Calendar's zero-based index, so "...-03-..."
	        // opens on index 2.
	        int y = theYear;
	        int mon = theMonth;
	        int day = theDay;
			if(btn_end_date.getText().toString().length() > 0){
				String[] t = btn_end_date.getText().toString().split("-");
				y = Integer.parseInt(t[0]);
				mon = Integer.parseInt(t[1]) - 1;
				day = Integer.parseInt(t[2]);
			}
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					// Today and any earlier day are rejected by comparing year, then zero-based
					// month, then day against the values captured when the button was tapped.
					if(year < theYear || (year == theYear && month < theMonth) || (year == theYear && month == theMonth && dayOfMonth <= theDay)){
						Toast.makeText(context, "只能选择今日以后的日期", Toast.LENGTH_SHORT).show();
						return;
					}
					// Converts back to a one-based month. Only the month is zero-padded, so index
					// 2 becomes "03" while day 5 stays "5".
					month = month + 1;
					btn_end_date.setText(year + "-" + (month > 9 ? "" + month : "0" + month) + "-" + dayOfMonth);
				}
			}, y, mon, day);
			dialog.show();
			break;
		case R.id.btn_project:
			Intent intent = new Intent(context, SelectProjectActivity.class);
			// Request code 10001 is matched in onActivityResult to pick up the chosen project.
			startActivityForResult(intent, 10001, null);
			break;
		case R.id.tv_money:
			intent = new Intent(context, RemainDetailActivity.class);
			// Type 4 opens the member's money detail and type 5 below opens its points detail,
			// both keyed by the member's userId.
			intent.putExtra("type", 4);
			intent.putExtra("userId", bean.getUserId());
			startActivity(intent);
			break;
		case R.id.tv_integral:
			intent = new Intent(context, RemainDetailActivity.class);
			intent.putExtra("type", 5);
			intent.putExtra("userId", bean.getUserId());
			startActivity(intent);
			break;
		case R.id.btn_topRight:
			startActivity(new Intent(context, DistributeCouponHistoryActivity.class));
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the project picker replaces selectProject; a cancelled
		// pick keeps the earlier choice.
		if(requestCode == 10001 && resultCode == Activity.RESULT_OK){
			selectProject = (MyProject) data.getSerializableExtra("bean");
			btn_project.setText(selectProject.getProjectName());
		}
	}

	private void confirm(){
		String money = et_money.getText().toString().trim();
		String moneyRemark = et_money_remark.getText().toString().trim();
		String integral = et_integral.getText().toString().trim();
		String integralRemark = et_integral_remark.getText().toString().trim();
		String number = et_number.getText().toString().trim();
		String endDate = btn_end_date.getText().toString();
		String project = btn_project.getText().toString();
		// Any text on the project button counts as a chosen project and then requires a quantity.
		// At least one of money, points or project must be filled, otherwise nothing is sent.
		if(!project.equals("") && number.equals("")){
			Toast.makeText(context, "请输入数量", Toast.LENGTH_SHORT).show();
			return;
		}
		if(money.equals("") && integral.equals("") && project.equals("")){
			Toast.makeText(context, "请填写要充值的类型", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", bean.getUserId());
		params.addBodyParameter("merchantUserId", user.uid);
		params.addBodyParameter("amount", money);
		params.addBodyParameter("amontRemark", moneyRemark);
		params.addBodyParameter("score", integral);
		params.addBodyParameter("scoreRemark", integralRemark);
		// projectId为空时改用id
		String pid = selectProject.getProjectId();
		// Some project beans carry no projectId, or the literal text "null"; then the bean's id is
		// sent instead, so a bean with an empty projectId and id "7" is sent as projectId "7".
		if(pid == null || pid.equals("") || pid.equals("null")){
			pid = selectProject.getId();
		}
		params.addBodyParameter("projectId", pid);
		params.addBodyParameter("projectName", selectProject.getProjectName());
		params.addBodyParameter("projectAmount", number);
		params.addBodyParameter("overTime", endDate);
		// Empty fields are still added as empty strings, so every key is posted on each recharge.
		params.addBodyParameter("category", user.userType);
		
		HttpUtils http = new HttpUtils();
		Log.i("url", Config.RECHARGE_URL + "?userId="
				+ bean.getUserId() + "&merchantUserId=" + user.uid + "&amount=" + money + "&amontRemark=" + moneyRemark
				+ "&score=" + integral + "&scoreRemark=" + integralRemark + "&projectId=" + pid + "&projectName="
				+ selectProject.getProjectName() + "&projectAmount=" + number + "&overTime=" + endDate + "&category=" 
				+ user.userType);
		http.send(HttpRequest.HttpMethod.POST, Config.RECHARGE_URL, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dlg.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// Status "10001" is the only success value. Any other status shows the
					// server's msg and keeps the form open for another attempt. Parse errors are
					// only printed.
					if(jsonObject.getString("status").equals("10001")){
						Toast.makeText(context, "充值成功", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						String msg = jsonObject.getString("msg");
						Toast.makeText(context, msg , Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure just hides the progress dialog, with no message.
				dlg.dismiss();
			}
		});
	}
	
}
