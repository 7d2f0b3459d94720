/*
 * Handles both account registration and password reset; the Serializable "type" extra picks the
 * mode and the labels. The radio groups write sex and role codes into a shared UserBean. The
 * submit handler validates the fields in a fixed order and copies them into that UserBean as each
 * passes. It then either posts registration (customers), hands the UserBean to
 * OrganizingDataActivity (other roles), or posts a reset. getverify requests an SMS code and, on
 * success, starts kappTimeCount, which locks the code button for 60 seconds.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.bean.UserBean;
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

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 注册，重置密码
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
	@ViewInject(R.id.tv_topTitle)TextView tv_topTitle;
	@ViewInject(R.id.btn_topRight)Button btn_topRight;
	@ViewInject(R.id.et_phoneNumber)EditText et_phoneNumber;
	@ViewInject(R.id.et_pwd)EditText et_pwd;
	@ViewInject(R.id.et_verify)EditText et_verify;
	@ViewInject(R.id.btn_verify)Button btn_verify;
	@ViewInject(R.id.btn_register)Button btn_register;
	@ViewInject(R.id.ll_op)LinearLayout ll_op;
	@ViewInject(R.id.rg_role)RadioGroup rg_role;
	@ViewInject(R.id.rg_sex)RadioGroup rg_sex;
	@ViewInject(R.id.cb_protocol)CheckBox cb_protocol;
	@ViewInject(R.id.et_confirm)EditText et_confirm;
	@ViewInject(R.id.btn_protocol)Button btn_protocol;
	@ViewInject(R.id.ll_protocol)LinearLayout ll_protocol;
	Context context = this;
	/**
	 * Mode values; the caller passes one as the "type" extra.
	 */
	enum ThisType{
		reg,reset
	}
	/**
	 * init overwrites this from the extra. A missing extra gives null, which every check here
	 * treats as reset.
	 */
	ThisType thisType = ThisType.reg;
	kappTimeCount timeCount;
	UserBean userBean;
	String TAG = "RegisterActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		ViewUtils.inject(this);
		init();
		userBean = new UserBean();
		// "2" is the same code rb_woman writes, so this stands until the user changes rg_sex.
		userBean.sex = "2";//默认性别女
		// Counts down 60 seconds with a tick each second, driving the label on btn_verify.
		timeCount = new kappTimeCount(60000, 1000);//倒计时60s,间隔1秒
	}
	
	private void init() {
		btn_topRight.setVisibility(View.VISIBLE);
		tv_topTitle.setText("注册");
		// The top-right button ends up hidden on this screen.
		btn_topRight.setVisibility(View.GONE);
		thisType = (ThisType)getIntent().getSerializableExtra("type");
		if(thisType==ThisType.reg){
			tv_topTitle.setText("注册");
		}else{
			tv_topTitle.setText("重置密码");
			// Reset mode hides the ll_op block and relabels the submit button for a password
			// change.
			ll_op.setVisibility(View.GONE);
			btn_register.setText("更改密码");
		}
		//设置监听
		btn_verify.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		rg_role.setOnCheckedChangeListener(this);
		rg_sex.setOnCheckedChangeListener(this);
		btn_protocol.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verify://获取验证码 type 1：注册，2：重置
			if(TextUtils.isEmpty(et_phoneNumber.getText())){
				et_phoneNumber.setError(Tools.addColor("请输入手机号码"));
			}else if(!Tools.isMobileNo(et_phoneNumber.getText().toString())){
				et_phoneNumber.setError(Tools.addColor("请输入正确的手机号码"));
			}else{
				// The server's type is 1 for registration and 2 for reset.
				getverify(et_phoneNumber.getText().toString(),thisType==ThisType.reg?1:2);
			}
			break;
		case R.id.btn_register:
			// The checks run in order: phone present, phone format, code present, password
			// present, length, confirmation present, match. The first failure sets an error on its
			// field and stops the rest.
			if(TextUtils.isEmpty(et_phoneNumber.getText())){
				et_phoneNumber.setError(Tools.addColor("手机号码不能为空！"));
			}else if(!Tools.isMobileNo(et_phoneNumber.getText().toString())){
				et_phoneNumber.setError(Tools.addColor("请输入正确的手机号码！"));
			}else{
				// userName and validCode are stored as soon as their checks pass, even if a later
				// check fails.
				userBean.userName = et_phoneNumber.getText().toString();				
				if(TextUtils.isEmpty(et_verify.getText())){
					et_verify.setError(Tools.addColor("验证码不能为空！"));
				}else{
					userBean.validCode = et_verify.getText().toString();
					if(TextUtils.isEmpty(et_pwd.getText())){
						et_pwd.setError(Tools.addColor("请输入新密码！"));
					}else{
						String pwdStr = et_pwd.getText().toString();
						// Accepted lengths are 6 through 20, e.g. 5 characters is rejected and 20
						// is accepted.
						if(pwdStr.length()<6 || pwdStr.length() >20){
							et_pwd.setError(Tools.addColor("密码长度由6-20个数字或字母组成"));
						}else if(TextUtils.isEmpty(et_confirm.getText())){
							et_confirm.setError(Tools.addColor("请再次输入密码！"));
						}else if(!et_confirm.getText().toString().equals(et_pwd.getText().toString())){
							et_confirm.setError(Tools.addColor("两次密码不一致，请重新输入"));
						}else{
							try {
								// Only the MD5 digest is sent. If the algorithm is missing,
								// password keeps whatever value it had.
								userBean.password = Tools.getMD5(et_confirm.getText().toString());
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							}
							// Registration also requires the protocol checkbox; reset skips it.
							if(thisType == ThisType.reg){
								if(cb_protocol.isChecked()){
									// category is set only by the rg_role listener. Customers
									// ("1") register here, while other roles continue in
									// OrganizingDataActivity carrying userBean, and this screen
									// closes.
									if(userBean.category.equals("1")){//是顾客，直接调用注册接口
										register();
									}else{
										Intent intent = new Intent(context, OrganizingDataActivity.class);
										intent.putExtra("userBean", userBean);
										startActivity(intent);
										finish();
									}
								}else{
									Toast.makeText(context, "请先同意用户服务协议", Toast.LENGTH_SHORT).show();
								}
							}else{
								reset();
							}
						}
					}
				}
			}
			break;
		case R.id.btn_protocol://用户协议
			Intent intent = new Intent(context,UserProtocolActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.rg_sex:
			// Sex codes: rb_man gives "1", rb_woman gives "2".
			if(checkedId == R.id.rb_man){
				userBean.sex = "1";
			}else if(checkedId == R.id.rb_woman){
				userBean.sex = "2";
			}
			break;
		case R.id.rg_role:
			// Role codes: client "1", store "2", technician "3".
			if(checkedId == R.id.rb_client){
				userBean.category = "1";
			}else if(checkedId == R.id.rb_store){
				userBean.category = "2";
			}else if(checkedId == R.id.rb_technician){
				userBean.category = "3";
			}
			break;
		}
		
	}

	/**
	 * 时间计数类
	 * 
	 */
	class kappTimeCount extends CountDownTimer{
		
		/**
		 * 
		 * @param millisInFuture
		 *            计时时长
		 * @param countDownInterval
		 *            执行回调的间隔
		 */
		public kappTimeCount(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Restores the label, enables the button and switches it back to the red2 color.
		 */
		@Override
		public void onFinish() {
			btn_verify.setText("获取验证码");
			btn_verify.setEnabled(true);
			cancel();
			btn_verify.setBackgroundColor(context.getResources().getColor(R.color.red2));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds remaining use integer division, e.g. 59400 ms shows "重获(59)". The
			// button stays disabled in red1 on every tick.
			btn_verify.setText("重获("+millisUntilFinished/1000+")");
			btn_verify.setEnabled(false);
			btn_verify.setBackgroundColor(context.getResources().getColor(R.color.red1));
		}

	}

/**
 * 请求验证码
 */
	void getverify(String phoneNumer,int type){
		// Both callbacks dismiss this dialog; the failure path only logs and shows no message.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", phoneNumer);
		params.addBodyParameter("type", type+"");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.VALID_CODE_URL, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(getClass().getSimpleName(),error.getExceptionCode()+":"+msg);
				dlg.dismiss();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(getClass().getName(), responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// Only status "10001" starts the countdown, so a failed request leaves the
					// button usable.
					if(jsonObject.getString("status").equals("10001")){
						Toast.makeText(context, "验证码已发到手机，请注意查收", Toast.LENGTH_SHORT).show();
						timeCount.start();//倒计时
					}else{
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed after the try, so the dialog closes even if the response is not valid
				// JSON.
				dlg.dismiss();
			}
		});
	}
	/**将注册信息传给后台
	 * 
	 */
	private void register() {
		// Posts the collected UserBean fields plus location to REGISTER_URL. Status "10001" closes
		// the screen; any other status shows the server's msg.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", userBean.userName);
		params.addBodyParameter("password",userBean.password);
		// Coordinates come from KappApplication's static fields and are sent as strings.
		params.addBodyParameter("lon",""+KappApplication.longitude);//经度
		params.addBodyParameter("lat",""+KappApplication.latitude);//纬度
		params.addBodyParameter("sex", userBean.sex);
		params.addBodyParameter("validCode",userBean.validCode);
		params.addBodyParameter("category", userBean.category);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.REGISTER_URL, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure only closes the dialog and leaves the form as filled.
				dlg.dismiss();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.getString("status").equals("10001")){
						Toast.makeText(context, "注册成功！", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * Sends the MD5 password as newPassword with the phone and code to RESET_PWD_URL. Status
	 * "10001" closes the screen.
	 */
	void reset(){
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", userBean.userName);
		params.addBodyParameter("newPassword",userBean.password);
		params.addBodyParameter("validCode", userBean.validCode);
		Log.i(TAG, Config.RESET_PWD_URL + "?");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.RESET_PWD_URL, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				dlg.dismiss();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if(jsonObject.getString("status").equals("10001")){
						Toast.makeText(context, "重置密码成功！", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dlg.dismiss();
			}
		});
	}

}
