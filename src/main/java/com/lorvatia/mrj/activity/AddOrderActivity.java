/*
 * Screen for booking an appointment: the user picks start and end times, adds an optional remark,
 * and submits. Submission shows a progress dialog, posts the fields with the current user's id,
 * and closes the screen when the server reports success. The top-right button opens
 * AddOrderRecordActivity, which lists past bookings.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.view.DateTimeButton;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class AddOrderActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.btn_startTime)
	DateTimeButton btn_startTime;
	@ViewInject(R.id.btn_stopTime)
	DateTimeButton btn_stopTime;
	@ViewInject(R.id.et_remark)
	EditText et_remark;
	@ViewInject(R.id.btn_sumit)
	Button btn_sumit;
	String TAG = "AddOrderActivity";
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addorder);
		context = this;
		ViewUtils.inject(this);
		init();
	}

	/**
	 * Set to this in onCreate and used by the click handler and the network callbacks for intents
	 * and toasts.
	 */
	private Context context;

	private void init() {
		btn_topRight.setVisibility(View.VISIBLE);
		tv_topTitle.setText("添加预约");
		btn_topRight.setText("记录");
		btn_topRight.setOnClickListener(this);
		btn_sumit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topRight:
			Intent intent = new Intent(context, AddOrderRecordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_sumit:
			// Both times must be non-empty; the first empty one stops the submit with a toast and
			// sends nothing.
			if (TextUtils.isEmpty(btn_startTime.getText())) {
				Toast.makeText(context, "请填写开始时间", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(btn_stopTime.getText())) {
				Toast.makeText(context, "请填写结束时间", Toast.LENGTH_SHORT).show();
				return;
			}
			net(btn_startTime.getText().toString(), btn_stopTime.getText().toString(), et_remark.getText().toString());
			break;
		}
	}

	/**
	 * 提交预约
	 */
	void net(String startTime, String endTime, String remark) {
		// dlg comes from BaseActivity; the callbacks below dismiss it whether the request succeeds
		// or fails.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		// getUserBean may return null when nobody is signed in, and reading userBean.uid needs a
		// non-null user.
		UserBean userBean = KappApplication.getInstance().getUserBean(context);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userBean.uid);
		params.addBodyParameter("startTime", startTime);
		params.addBodyParameter("endTime", endTime);
		// An empty remark is left out of the request instead of being sent as an empty field.
		if (!TextUtils.isEmpty(remark))
			params.addBodyParameter("remark", remark);
		// Logs the fields in query-string form for reading only; the request itself is a POST with
		// body parameters.
		Log.i("url", Config.SAVEMYAPPOINTMENT_URL + "?userId=" + userBean.uid + "&startTime=" + startTime + "&endTime=" + endTime + "&remark="
				+ remark);
		// 60 * 1000 = 60000, a 60-second timeout for this request.
		HttpUtils http = new HttpUtils(60 * 1000);
		http.send(HttpRequest.HttpMethod.POST, Config.SAVEMYAPPOINTMENT_URL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					String msg = jsonObject.getString("msg");
					// The server's message is shown for both success and failure, but only status
					// "10001" closes the screen.
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					if (jsonObject.getString("status").equals("10001")) {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed after the try block so the dialog closes even when the response cannot be
				// parsed.
				dlg.dismiss();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dlg.dismiss();
			}
		});

	}

}
