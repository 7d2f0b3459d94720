/*
 * Login screen that checks a phone number and password, then posts the number, the MD5 of the
 * password and the app's stored location. On success it saves the returned user and closes. The
 * title-bar button and the forgot-password button both open RegisterActivity, told apart by the
 * type extra. A successful login writes the user to the local database and into static fields of
 * three fragments, and stores the username in shared preferences, before finishing. Back and the
 * title-left action finish with RESULT_OK.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.fragment.MyOrderFragment;
import com.lorvatia.mrj.fragment.WalletFragment;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;

	@ViewInject(R.id.btn_forgetPwd)
	Button btn_forgetPwd;
	@ViewInject(R.id.btn_login)
	Button btn_login;

	@ViewInject(R.id.et_phoneNumber)
	EditText et_phoneNumber;
	@ViewInject(R.id.et_pwd)
	EditText et_pwd;

	Intent intent;
	Context context = this;

	String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		btn_topRight.setVisibility(View.VISIBLE);
		tv_topTitle.setText("登录");
		btn_topRight.setText("注册");
		btn_login.setOnClickListener(this);
		btn_forgetPwd.setOnClickListener(this);
		
		btn_topRight.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_topRight:
			intent = new Intent();
			intent.setClass(context, RegisterActivity.class);
			intent.putExtra("type", RegisterActivity.ThisType.reg);
			startActivity(intent);
			break;

		case R.id.btn_login:
			String username = null;
			String password = null;
			// Stops at the first field that fails and shows an inline error. The phone checks run
			// before the password check, so each tap shows only one error.
			if (TextUtils.isEmpty(et_phoneNumber.getText())) {
				et_phoneNumber.setError(Tools.addColor("请输入手机号码"));
				break;
			} else if (!Tools.isMobileNo(et_phoneNumber.getText().toString())) {
				// A malformed number gets the same generic credentials message as a wrong
				// password.
				et_phoneNumber.setError(Tools.addColor("手机号码或密码错误"));
				break;
			} else {
				username = et_phoneNumber.getText().toString();
			}
			if (TextUtils.isEmpty(et_pwd.getText())) {
				et_pwd.setError(Tools.addColor("请输入密码！"));
				break;
			} else {
				try {
					// Only the digest from Tools.getMD5 goes into the request, not the typed
					// password.
					password = Tools.getMD5(et_pwd.getText().toString());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			login(username, password);

			break;
		case R.id.btn_forgetPwd:
			intent = new Intent();
			intent.setClass(context, RegisterActivity.class);
			intent.putExtra("type", RegisterActivity.ThisType.reset);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
	/**
	 * Creates a new progress dialog and a new HttpUtils on each call. Longitude and latitude are
	 * sent as their string forms.
	 */
	void login(final String username ,final String password){
		dlg = ShowDialogUtil.getShowDialog(LoginActivity.this,
				R.layout.dialog_progressbar, 0, 0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		params.addBodyParameter("password", password);
		params.addBodyParameter("lon", KappApplication.longitude +"");
		params.addBodyParameter("lat", KappApplication.latitude+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.LOGIN_URL, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					
						try {
							Log.i(this.getClass().getName(), responseInfo.result);
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Status "10001" is success; any other status toasts the server's msg
							// and keeps the screen open.
							if (jsonObject.getString("status")
									.equals("10001")) {
								JSONObject properties = jsonObject.getJSONObject("data");

								JSONObject userinfo = properties.getJSONObject("userinfo");

								Gson gson = new Gson();
								UserBean userBean = gson.fromJson(userinfo.toString(),
										new TypeToken<UserBean>() {
										}.getType());
								// The parsed user is saved first. The same object is then set on
								// this activity and on the static user fields of the three
								// fragments, and their isReLoadUser flags are cleared.
								DbUtils db = DbUtils.create(context);
								db.save(userBean);
								user = userBean;
								MyCenterFragment.user = userBean;
								MyCenterFragment.isReLoadUser = false;
								WalletFragment.user = userBean;
								WalletFragment.isReLoadUser = false;
								MyOrderFragment.user = userBean;
								MyOrderFragment.isReLoadUser = false;
								SharedPreferences preferences = context
										.getSharedPreferences("SharedPreferences_key",
												Context.MODE_APPEND);
								SharedPreferences.Editor editor = preferences
										.edit();
								// Only the username is kept in preferences, under the key
								// userName.
								editor.putString("userName", username);
								editor.commit();
								Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
								WalletFragment.refresh = true;
								MainActivity.doOnResume = false;
								finish();
							}else{
								String msg=jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Runs whether or not parsing succeeded, so the progress dialog closes
						// even after an exception.
						Log.i(TAG, responseInfo.result);
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
						dlg.dismiss();
					}
				});
	}

	@Override
	public void onTitleLeft(View v) {
		theFinish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here. Repeated events from a held key fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			theFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes with RESULT_OK whether or not a login happened, so a caller cannot tell success
	 * from the result code alone.
	 */
	private void theFinish() {
		
			setResult(RESULT_OK, null);
			finish();
	}
}
