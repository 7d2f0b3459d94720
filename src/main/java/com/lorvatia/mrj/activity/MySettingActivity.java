/*
 * Loads a worker's settings from the server into a form, lets the user edit them, and posts them
 * back. On creation it injects the annotated views, wires the listeners, then fetches settings
 * whose "info" object is parsed into a MySettingBean and copied into the widgets. The shared
 * mySettingBean collects the values to send: the time pickers and the image upload write into it
 * as they happen, and the top-right button copies the remaining fields just before one POST that
 * closes the screen when the server answers with status "10001". A photo is picked through
 * CameraUtil and uploaded separately, and only its server path travels with the settings.
 */
package com.lorvatia.mrj.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.MySettingBean;
import com.lorvatia.mrj.tools.CameraUtil;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.btn_start)
	Button btn_start;

	@ViewInject(R.id.btn_stop)
	Button btn_stop;

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;

	@ViewInject(R.id.tv_grade)
	TextView tv_grade;

	@ViewInject(R.id.et_fee)
	EditText et_fee;
	@ViewInject(R.id.et_cardnumber)
	EditText et_cardnumber;
	@ViewInject(R.id.et_bank)
	EditText et_bank;
	@ViewInject(R.id.et_alipay)
	EditText et_alipay;

	@ViewInject(R.id.cb_man)
	CheckBox cb_man;
	@ViewInject(R.id.cb_woman)
	CheckBox cb_woman;

	@ViewInject(R.id.ib_upload)
	ImageButton ib_upload;

	@ViewInject(R.id.cb_isdoor)
	CheckBox cb_isdoor;// 是否上门服务

	/**
	 * Starts photo capture on click and turns the returned activity result into a file path in
	 * onActivityResult.
	 */
	private CameraUtil cameraUtil;
	/**
	 * Last accepted start and end picks, holding hour and minute only; null until the user picks
	 * in this screen, so times loaded by initDate set no bound for the other picker.
	 */
	Calendar startCalendar;
	Calendar endCalendar;
	Context context = this;
	/**
	 * Dialog opened by setTime; replaced on each call and dismissed by its listener after an
	 * accepted pick.
	 */
	TimePickerDialog tpd = null;
	/**
	 * Values to submit, filled partly as the user works (times, photo path) and the rest when the
	 * confirm button is pressed.
	 */
	MySettingBean mySettingBean;
	String TAG = "MySettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysetting);
		cameraUtil = new CameraUtil(this, this);
		// The layout must be set first, since injection finds each annotated view by id in it.
		ViewUtils.inject(this);
		mySettingBean = new MySettingBean();
		// init runs before the fetch so the door-service listener already exists when initDate
		// checks the box, keeping the fee field's enabled state in step.
		init();
		getDateNet();

	}

	private void init() {
		tv_topTitle.setText("我的设置");
		btn_topRight.setText("确定");
		// Fee stays read-only and gray until door service is switched on; the listener below
		// reverses this each time the box changes.
		et_fee.setEnabled(false);
		et_fee.setTextColor(getResources().getColor(R.color.gray));
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		btn_stop.setOnClickListener(this);
		ib_upload.setOnClickListener(this);
		// 绑定上门服务开关事件
		cb_isdoor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				et_fee.setEnabled(isChecked);
				if (isChecked) {
					et_fee.setTextColor(getResources().getColor(
							R.color.black_dark));
				} else {
					et_fee.setTextColor(getResources().getColor(R.color.gray));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topRight:
			// The door-service box decides isCome: "1" when checked, "0" otherwise.
			if (cb_isdoor.isChecked()) {
				et_fee.setEnabled(true);
				mySettingBean.setIsCome("1");
			} else {
				et_fee.setEnabled(false);
				mySettingBean.setIsCome("0");
			}
			// Each text field overwrites the bean only when non-empty, so a cleared field leaves
			// whatever the bean already held.
			if (!TextUtils.isEmpty(et_fee.getText())) {
				mySettingBean.setFee(et_fee.getText().toString());
			}
			if (!TextUtils.isEmpty(btn_start.getText())) {
				mySettingBean.setStartTime(btn_start.getText().toString());
			}
			if (!TextUtils.isEmpty(btn_stop.getText())) {
				mySettingBean.setEndTime(btn_stop.getText().toString());
			}
			// Sex is encoded from the two boxes: man only gives "1", woman only "2", both "3",
			// neither an empty string; initDate reads the same codes back.
			if (cb_man.isChecked()) {
				if (cb_woman.isChecked()) {
					mySettingBean.setSex("3");
				} else {
					mySettingBean.setSex("1");
				}
			} else {
				if (cb_woman.isChecked()) {
					mySettingBean.setSex("2");
				} else {
					mySettingBean.setSex("");
				}
			}
			if (!TextUtils.isEmpty(et_cardnumber.getText())) {
				mySettingBean.setBankCard(et_cardnumber.getText().toString());
			}
			if (!TextUtils.isEmpty(et_bank.getText())) {
				mySettingBean.setBankName(et_bank.getText().toString());
			}
			if (!TextUtils.isEmpty(et_bank.getText())) {
				mySettingBean.setBankName(et_bank.getText().toString());
			}
			if (!TextUtils.isEmpty(et_alipay.getText())) {
				mySettingBean.setAlipay(et_alipay.getText().toString());
			}
			// Everything is copied into the bean first because uploadDateNet reads its values only
			// from the bean.
			uploadDateNet();
			break;

		case R.id.ib_upload:
			// The chosen photo arrives later through onActivityResult.
			cameraUtil.toCameraPhoto(true);
			break;
		case R.id.btn_start:
			// 1 selects the start button and 2 the end button, as setTime expects.
			setTime(1);
			break;
		case R.id.btn_stop:
			setTime(2);
			break;
		default:
			break;
		}
	}

	// 从网络获取参数
	private void getDateNet() {
		// Blocking progress dialog; both callbacks below dismiss it.
		dlg = ShowDialogUtil.getShowDialog(MySettingActivity.this,
				R.layout.dialog_progressbar, 0, 0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		Log.i("url", Config.MYSETTING_URL + "?userId=" + user.uid);
		http.send(HttpRequest.HttpMethod.POST, Config.MYSETTING_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dlg.dismiss();

						Log.i(TAG, responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// getJSONObject throws when "data" is absent or not an object, which
							// lands in the catch with nothing shown beyond the closed dialog.
							JSONObject data = jsonObject.getJSONObject("data");
							if (data.equals(null)) {
							} else {
								String status = jsonObject.getString("status");
								// "10001" is the success status; the settings sit in data.info and
								// Gson maps its keys onto MySettingBean fields.
								if (status.equals("10001")) {
									JSONObject info = data
											.getJSONObject("info");
									Gson gson = new Gson();
									MySettingBean bean = gson.fromJson(
											info.toString(), MySettingBean.class);
									initDate(bean);
								} else {

									// On any other status the server's msg is shown and the form
									// keeps the state set up by init.
									String msg = jsonObject.getString("msg");
									Toast.makeText(context, msg,
											Toast.LENGTH_SHORT).show();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				});

	}

	// 上传参数
	private void uploadDateNet() {
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		params.addBodyParameter("isCome", mySettingBean.getIsCome());
		params.addBodyParameter("fee", mySettingBean.getFee());
		// The path sent is the one stored by initDate or by a later uploadImage, so an unchanged
		// photo keeps its existing server path.
		params.addBodyParameter("path", mySettingBean.getPath());
		params.addBodyParameter("startTime", mySettingBean.getStartTime());
		params.addBodyParameter("endTime", mySettingBean.getEndTime());
		params.addBodyParameter("sex", mySettingBean.getSex());
		params.addBodyParameter("bankCard", mySettingBean.getBankCard());
		params.addBodyParameter("bankName", mySettingBean.getBankName());
		params.addBodyParameter("alipay", mySettingBean.getAlipay());
		Log.i("url", Config.MY_GROUP_LIST_URL + "?userId=" + user.uid);
		http.send(HttpRequest.HttpMethod.POST, Config.UPDATEINF_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dlg.dismiss();
						try {

							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							JSONObject data = jsonObject.getJSONObject("data");
							if (data.equals(null)) {
							} else {
								String status = jsonObject.getString("status");
								// On success the message is shown and the screen closes; other
								// statuses leave it open so the user can try again.
								if (status.equals("10001")) {
									String msg = jsonObject.getString("msg");
									Toast.makeText(context, msg,
											Toast.LENGTH_SHORT).show();
									finish();
								} else {

									String msg = jsonObject.getString("msg");
									Toast.makeText(context, msg,
											Toast.LENGTH_SHORT).show();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				});
	}

	// 把拿到的参数 初始一遍页面
	private void initDate(MySettingBean bean) {
		// Each field is applied only when non-empty, so missing values keep the widget state from
		// the layout and init.
		if (!(TextUtils.isEmpty(bean.getIsCome()))) {
			// Any isCome other than "0" turns door service on; setChecked fires the listener from
			// init, which enables the fee field.
			if (bean.getIsCome().equals("0")) {
				cb_isdoor.setChecked(false);
			} else {
				cb_isdoor.setChecked(true);
			}
		}
		if (!(TextUtils.isEmpty(bean.getFee()))) {
			et_fee.setText(bean.getFee());
		}
		if (!(TextUtils.isEmpty(bean.getStartTime()))) {
			btn_start.setText(bean.getStartTime());
		}
		if (!(TextUtils.isEmpty(bean.getEndTime()))) {
			btn_stop.setText(bean.getEndTime());
		}
		if (!(TextUtils.isEmpty(bean.getBankCard()))) {
			et_cardnumber.setText(bean.getBankCard());
		}
		if (!(TextUtils.isEmpty(bean.getBankName()))) {
			et_bank.setText(bean.getBankName());
		}
		if (!(TextUtils.isEmpty(bean.getAlipay()))) {
			et_alipay.setText(bean.getAlipay());
		}
		// The path is also stored in mySettingBean so a later submit resends it; the image loads
		// from Config.URL plus the path, showing the add-photo drawable while loading or on
		// failure.
		if (!(TextUtils.isEmpty(bean.getPath()))) {
			mySettingBean.setPath(bean.getPath());
			BitmapUtils bitmapUtils = new BitmapUtils(context);
			BitmapDisplayConfig config = new BitmapDisplayConfig();
			config.setLoadingDrawable(context.getResources().getDrawable(
					R.drawable.addphoto));
			config.setLoadFailedDrawable(context.getResources().getDrawable(
					R.drawable.addphoto));
			bitmapUtils.display(ib_upload, Config.URL + "/" + bean.getPath(),
					config);
		}
		// Boxes are only ever checked here, never cleared; an unknown code leaves both as they
		// were.
		if (!(TextUtils.isEmpty(bean.getSex()))) {
			if (bean.getSex().equals("1")) {
				cb_man.setChecked(true);
			} else if (bean.getSex().equals("2")) {
				cb_woman.setChecked(true);
			} else if (bean.getSex().equals("3")) {
				cb_man.setChecked(true);
				cb_woman.setChecked(true);
			}
		}
		// Codes "1" to "5" map to five grade labels; any other value leaves tv_grade unchanged.
		if (!(TextUtils.isEmpty(bean.getNationalLevel()))) {
			if (bean.getNationalLevel().equals("1")) {
				tv_grade.setText("初级");
			} else if (bean.getNationalLevel().equals("2")) {
				tv_grade.setText("中级");
			} else if (bean.getNationalLevel().equals("3")) {
				tv_grade.setText("高级");
			} else if (bean.getNationalLevel().equals("4")) {
				tv_grade.setText("技师");

			} else if (bean.getNationalLevel().equals("5")) {
				tv_grade.setText("高级技师");

			}
		}
	}

	/**
	 * 设置开始时间和结束时间
	 * 
	 * @param type
	 *            1为开始时间 2 为结束时间
	 */
	private void setTime(final int type) {

		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String time = twoDigits(hourOfDay) + ":" + twoDigits(minute);
				Calendar picked = Calendar.getInstance();
				picked.clear(); // 只比较时分
				// With every other field cleared, two picks compare by hour and minute alone.
				picked.set(0, 0, 0, hourOfDay, minute, 0);
				// A start is refused when it is at or after the current end, since compareTo gives
				// -1 only when picked is earlier: with end 09:00, picking 09:00 gives 0 and 10:00
				// gives 1, both rejected, while 08:30 gives -1 and is kept.
				if (type == 1) {
					if (endCalendar != null
							&& picked.compareTo(endCalendar) != -1) {
						Toast.makeText(context, "结束时间不能等于开始时间或早于开始时间",
								Toast.LENGTH_SHORT).show();
						return;
					}
					startCalendar = picked;
					mySettingBean.setStartTime(time);
					btn_start.setText(time);
				} else if (type == 2) {
					// Mirrors the start check: with start 09:00, an end of 09:00 or 08:30 is
					// rejected and 09:15 is accepted.
					if (startCalendar != null
							&& startCalendar.compareTo(picked) != -1) {
						Toast.makeText(context, "结束时间不能等于开始时间或早于开始时间",
								Toast.LENGTH_SHORT).show();
						return;
					}
					endCalendar = picked;
					mySettingBean.setEndTime(time);
					btn_stop.setText(time);
				}
				// Reached only for an accepted pick; a rejected one returns before this.
				tpd.dismiss();
			}

		};
		// The dialog opens at the current local time in 24-hour mode, not at the previously chosen
		// value.
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int hour = c.get(Calendar.HOUR_OF_DAY); // 获取当前小时
		int minute = c.get(Calendar.MINUTE); // 获取当前分钟
		tpd = new TimePickerDialog(this, listener, hour, minute, true);
		tpd.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-null path starts the upload; a null path after the CROP request is reported as a
		// failure, and nulls from other requests pass silently.
		String path = cameraUtil.getImgPath(requestCode, resultCode, data);
		if (path != null) {
			uploadImage(path);
		} else if (CameraUtil.CROP == requestCode) {
			Toast.makeText(context, "对不起操作失败！请重试", Toast.LENGTH_SHORT).show();
		}
	}

	// 上传图片

	private void uploadImage(final String path) {
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		RequestParams params = new RequestParams();
		// The file is sent as multipart form data under "file", with no user id attached.
		params.addBodyParameter("file", new File(path), "multipart/form-data");

		// A new HttpUtils instance is used here instead of the http field the other two requests
		// use.
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.UPLOADIMAGE_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG,responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							String status = jsonObject.getString("status");
							if (status.equals("10001")) {

								JSONObject data = jsonObject
										.getJSONObject("data");
								// Only the server-side path goes into the bean; the preview is
								// decoded from the local file rather than downloaded.
								String urlpath = data.getString("path");
								mySettingBean.setPath(urlpath);
								ib_upload.setImageBitmap(BitmapFactory
										.decodeFile(path));
								Toast.makeText(context, "图片上传成功!",
										Toast.LENGTH_SHORT).show();
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Dismissal follows the try, so the dialog closes even when parsing
						// throws.
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure the message is only logged and the bean keeps its previous
						// path.
						dlg.dismiss();
						Log.i(TAG, msg);
					}

				});
	}
}
