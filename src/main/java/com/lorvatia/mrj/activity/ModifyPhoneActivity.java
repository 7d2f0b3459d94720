/*
 * Lets the user replace the phone number on their account: a new number is checked locally, a
 * verification code is requested for it, and then the code is sent along with that same number.
 * phoneNum holds the number whose code request succeeded, and confirm will not submit until it is
 * set and matches the field, so getVerify must succeed before confirm can reach the server. On
 * success the new number is written to preferences, both user objects and the local database, and
 * then the screen closes. After each successful request, TimeCount locks the request button for a
 * 60-second countdown.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改手机号码
 * 
 */
public class ModifyPhoneActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	/**
	 * Stays empty until a code request succeeds, then holds the number that code went to, so
	 * confirm can tell if the field was edited afterwards.
	 */
	private String phoneNum = "";

	@ViewInject(R.id.et_new_phone)
	EditText et_new_phone;
	@ViewInject(R.id.et_verify)
	EditText et_verify;
	@ViewInject(R.id.btn_get_verify)
	Button btn_get_verify;
	@ViewInject(R.id.btn_confirm)
	Button btn_confirm;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;

	
	public int phone_ResultCode = 0x4e24;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_modify_phone);
		ViewUtils.inject(this);
		context = this;
		initView();
	}

	private void initView() {
		tv_topTitle.setText("更改手机号码");
		btn_get_verify.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_verify:// 获取验证码
			String newPhone = et_new_phone.getText().toString();

			// A code is requested only for a well-formed number that differs from user.userName,
			// since a match would leave the account number unchanged.
			if (Tools.isMobileNo(newPhone)) {
				if (newPhone.equals(user.userName)) {
					Toast.makeText(context, "该手机号已存在，请重新输入", Toast.LENGTH_SHORT).show();
				} else {
					getVerify(newPhone);
				}

			} else {
				Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_confirm://确定
			confirm();
			break;
		}
	}

	public void confirm() {
		final String newPhone = et_new_phone.getText().toString();
		String verify =  et_verify.getText().toString();
		
		
		if (TextUtils.isEmpty(newPhone)) {
			Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else if(phoneNum.length() == 0){
			Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(verify)) {
			Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
		}else if(!phoneNum.equals(newPhone)){
			Toast.makeText(context, "请输入刚才获取验证码时填写的手机号码", Toast.LENGTH_SHORT).show();
		}else {
			RequestParams params = new RequestParams();
			params.addBodyParameter("uid", user.uid);
			params.addBodyParameter("newUserName", newPhone);
			params.addBodyParameter("validCode", verify);

			// dlg is always assigned by this point: reaching this branch needs a non-empty
			// phoneNum, which is set only in getVerify's callback, after getVerify has created the
			// dialog.
			dlg.show();
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, Config.CHANGE_PHONE_NUMBER_URL, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dlg.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								// A status of "10001" counts as success, the same check getVerify
								// makes.
								if (jsonObject.getString("status").equals(
										"10001")) {
									Toast.makeText(context, "更改成功", Toast.LENGTH_SHORT).show();
									SharedPreferences preferences = context.getSharedPreferences(
											"SharedPreferences_key",
											Context.MODE_APPEND);
									SharedPreferences.Editor editor = preferences
											.edit();
									editor.putString("userName", newPhone);
									editor.commit();
									// Each stored copy of the user name is updated: preferences
									// above, these two user objects, and the database below.
									user.userName = newPhone;
									MyCenterFragment.user.userName = newPhone;
									MyCenterFragment.isReLoadUser = false;
									
									DbUtils db = DbUtils.create(context);
									try {
										// The table is emptied before the save, so it keeps
										// exactly one user row, the updated one; a database error
										// is only logged, and the screen still closes.
										db.deleteAll(UserBean.class);
										db.save(user);
									} catch (DbException e) {
										e.printStackTrace();
									}
									
									finish();

								} else {
									String msg = jsonObject.getString("msg");
									// An empty msg shows no toast, unlike getVerify, which always
									// shows msg.
									if (msg.length() > 0) {
										Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure only hides the dialog: no message is shown, and
							// phoneNum and the user data stay unchanged.
							dlg.dismiss();
						}
					});
		}
	}

	/**
	 * 获取验证码
	 * @param phoneNumer 手机号
	 */
	private void getVerify(final String phoneNumer) {
		// Each request creates a new dialog and stores it in dlg, which confirm later shows for
		// the submit.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", phoneNumer);
		params.addBodyParameter("type", "1");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.VALID_CODE_URL, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dlg.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("status").equals(
									"10001")) {
								// This is set only on success, so a failed request leaves the
								// earlier number, or the empty string, in place.
								phoneNum = phoneNumer; // 验证码由服务器核对
								Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
								// The countdown disables the button on each tick, so no new
								// request can be sent until it ends.
								timeCount.start();
								btn_get_verify
								.setBackgroundColor(Color
										.parseColor("#FFA5C1"));
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
					}
				});
	}

	/* 定义一个倒计时的内部类 */
	TimeCount timeCount = new TimeCount(60000, 1000);

	/**
	 * Counts down 60000 ms in 1000 ms steps. Each tick disables the button and shows the whole
	 * seconds left; for example, 42500 ms left shows 42, because the integer division truncates.
	 * onFinish restores the label, enables the button and resets its background.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() { //计时完毕时触发
			btn_get_verify.setText("获取验证码");
			btn_get_verify.setEnabled(true);
			btn_get_verify
			.setBackgroundColor(Color.parseColor("#FD85A1"));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_get_verify.setEnabled(false);
			btn_get_verify.setText("重获" + "\t(" + millisUntilFinished / 1000 + "秒)");
		}
	}

}
