/*
 * Lets the user give part of a project coupon to a friend, identified by phone number. The
 * ProjectCoupon from the launching intent supplies the remaining count, ticket id, project id and
 * due time. A text watcher keeps the quantity field at or below that remaining count. The confirm
 * button checks the count again, validates the friend's number and posts the gift request. A
 * success reply opens a non-cancelable dialog whose OK button closes the activity, while other
 * statuses show the server's message.
 */
package com.lorvatia.mrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.ProjectCoupon;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class PresentFriendActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.btn_confirm)
	Button btn_confirm;
	@ViewInject(R.id.et_number)
	EditText et_number;
	@ViewInject(R.id.et_friend_phone)
	EditText et_friend_phone;

	private ProjectCoupon coupon;
	private Dialog sendOkDialog = null;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_present_friend);
		ViewUtils.inject(this);
		context = this;
		// init() installs a watcher that calls coupon.getSurplusAmount() on every edit, so the
		// intent must carry a ProjectCoupon under "coupon".
		coupon = (ProjectCoupon) getIntent().getSerializableExtra("coupon");
		init();
	}

	private void init() {
		tv_topTitle.setText("赠送好友");
		et_number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field calls this watcher again with empty text, which the isEmpty
				// check skips, so the reset does not loop. For example, with a remaining count of
				// 5, typing "1" passes, but typing "2" next gives 12, which clears the field.
				if (!TextUtils.isEmpty(s)) {
					int num = Integer.parseInt(s.toString());
					if (num > coupon.getSurplusAmount()) {
						et_number.setText("");
						Toast.makeText(context, "您的抵扣券不足，请重新输入",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		btn_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// The watcher has already capped the value, but the same bound is checked again here
			// before anything is sent.
			if (et_number.getText().toString().trim().length() > 0) {
				int number = Integer.parseInt(et_number.getText().toString());
				if (number > coupon.getSurplusAmount()) {
					et_number.setText("");
					Toast.makeText(context, "您的抵扣券不足，请重新输入",
							Toast.LENGTH_SHORT).show();
				} else {
					String phone = et_friend_phone.getText().toString();
					if (phone.equals("")) {
						Toast.makeText(context, "请输入好友号码",
								Toast.LENGTH_SHORT).show();
					} else {
						// The friend's number must pass Tools.isMobileNo and must not equal
						// user.userName. Both failures show the same message.
						if (Tools.isMobileNo(phone) && !phone.equals(user.userName)) {
							RequestParams params = new RequestParams();
							// The numeric ids and the count are turned into strings by
							// concatenation, and dueTime is passed as the coupon returns it.
							params.addBodyParameter("ticketId",
									coupon.getTicketId() + "");
							params.addBodyParameter("userName", phone);
							params.addBodyParameter("count", number + "");
							params.addBodyParameter("projectId",
									coupon.getProjectId() + "");
							params.addBodyParameter("dueTime",
									coupon.getDueTime());

							HttpUtils http = new HttpUtils();
							http.send(
									HttpRequest.HttpMethod.POST,
									Config.GIVE_TICKET_TO_FRIEND_URL,
									params, new RequestCallBack<String>() {

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											try {
												Log.i(getClass().getName(),
														responseInfo.result);
												JSONObject jsonObject = new JSONObject(
														responseInfo.result);
												if (jsonObject.getString(
														"status").equals(
														"10001")) {// 获取成功
													// The dialog is not cancelable, so the back button
													// does not close it. Only its OK button dismisses
													// it, and that button also finishes the activity.
													sendOkDialog = new Dialog(
															context,
															R.style.Dialog);
													sendOkDialog
															.setCancelable(false);
													View deleteView = LayoutInflater
															.from(context)
															.inflate(
																	R.layout.pop_get_success,
																	null);
													((TextView) deleteView
															.findViewById(R.id.tv_title))
															.setText("赠送成功");
													deleteView
															.findViewById(
																	R.id.btn_ok)
															.setOnClickListener(
																	new View.OnClickListener() {

																		@Override
																		public void onClick(
																				View v) {
																			sendOkDialog
																					.dismiss();
																			finish();
																		}
																	});

													sendOkDialog
															.setContentView(
																	deleteView,
																	new ViewGroup.LayoutParams(
																			ViewGroup.LayoutParams.MATCH_PARENT,
																			ViewGroup.LayoutParams.WRAP_CONTENT));
													Window dialogWindow = sendOkDialog
															.getWindow();
													WindowManager.LayoutParams lp = dialogWindow
															.getAttributes();
													// The sizing matches the delete dialog in
													// OrganizingDataActivity: DensityUtil width minus
													// dip2px(48), with the height wrapping the content.
													lp.width = DensityUtil
															.getWidth(PresentFriendActivity.this)
															- DensityUtil
																	.dip2px(context,
																			48.0F);
													lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
													dialogWindow.setAttributes(lp);
													sendOkDialog.show();
												} else {
													String msg = jsonObject
															.getString("msg");
													Toast.makeText(context, msg,
															Toast.LENGTH_SHORT)
															.show();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailure(
												HttpException error, String msg) {

										}
									});
						} else {
							Toast.makeText(context, "请输入正确的好友号码",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				Toast.makeText(context, "请输入数量", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

}
