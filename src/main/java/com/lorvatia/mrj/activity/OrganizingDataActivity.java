/*
 * Collects the profile details and document photos that complete a registration, then posts the
 * whole account to the register endpoint. A UserBean arrives in the launching intent and is filled
 * in place. Each photo goes from the camera helper through onActivityResult to uploadImage, whose
 * success stores the returned server path on the bean. The text fields are copied onto the bean
 * only at submit time. The bean's category picks the form: "2" shows the ll_license row and treats
 * the third field as a phone number, while "3" hides that row and treats the field as an ID
 * number. register() then sends every bean field plus the app-wide coordinates.
 */
package com.lorvatia.mrj.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.tools.CameraUtil;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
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

import java.io.File;

import org.json.JSONObject;

public class OrganizingDataActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.ib_dlt_idcard_1)
	ImageButton ib_dlt_idcard_1;
	@ViewInject(R.id.ib_dlt_idcard_2)
	ImageButton ib_dlt_idcard_2;
	@ViewInject(R.id.ib_dlt_idcard_0)
	ImageButton ib_dlt_idcard_0;
	@ViewInject(R.id.tv_tip_card)
	TextView tv_tip_card;
	@ViewInject(R.id.ll_license)
	LinearLayout ll_license;
	@ViewInject(R.id.ib_license)
	ImageButton ib_license;
	@ViewInject(R.id.ib_idcard1)
	ImageButton ib_idcard1;
	@ViewInject(R.id.ib_idcard2)
	ImageButton ib_idcard2;
	@ViewInject(R.id.et_name)
	EditText et_name;
	@ViewInject(R.id.et_addr)
	EditText et_addr;
	@ViewInject(R.id.et_id)
	EditText et_id;
	@ViewInject(R.id.btn_ok)
	Button btn_ok;
	private Dialog deleteDialog;
	UserBean userBean;
	private CameraUtil cameraUtil;
	/**
	 * Which photo slot the next successful upload fills: 1 sets primit, 2 sets cardPosi and 3 sets
	 * cardNega. It stays 0 until a photo button is tapped, and an upload under any other value
	 * stores no path.
	 */
	int imageType = 0;
	/**
	 * Field initialisers run after the object exists, so this already refers to the activity;
	 * toasts and dialogs use it as their context.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizing_data);
		ViewUtils.inject(this);
		// init() reads userBean.category straight away, so the launching intent must carry a
		// UserBean under "userBean" with a non-null category.
		userBean = (UserBean) getIntent().getSerializableExtra("userBean");
		init();
		// It is created after init(), but it is used only from onClick and onActivityResult, which
		// Android does not call before onCreate returns.
		cameraUtil = new CameraUtil(this, this);
	}

	private void init() {
		tv_topTitle.setText("完善资料");
		// For category "2", the third field collects a phone number and the ll_license row is
		// shown so that primit can be supplied. Category "3" uses the same field for an ID number
		// and hides the row. Any other category keeps the layout's own hints and visibility.
		if (userBean.category.equals("2")) {
			et_name.setHint("请输入门店名称");
			et_addr.setHint("请输入地址");
			et_id.setHint("请输入电话号码");
			ll_license.setVisibility(View.VISIBLE);
			tv_tip_card.setText("法人身份证照（正反面）");
		} else if (userBean.category.equals("3")) {
			et_name.setHint("请输入姓名");
			et_addr.setHint("请输入地址");
			et_id.setHint("请输入身份证号");
			ll_license.setVisibility(View.GONE);
		}
		ib_license.setOnClickListener(this);
		ib_idcard1.setOnClickListener(this);
		ib_idcard2.setOnClickListener(this);
		ib_dlt_idcard_1.setOnClickListener(this);
		ib_dlt_idcard_2.setOnClickListener(this);
		ib_dlt_idcard_0.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each photo button starts the camera helper and records its slot. imageType is read only
		// when an upload succeeds, so if another button is tapped before that reply arrives, the
		// path lands in the newer slot.
		case R.id.ib_idcard2:
			cameraUtil.toCameraPhoto(true);
			imageType = 3;
			break;
		case R.id.ib_idcard1:
			cameraUtil.toCameraPhoto(true);
			imageType = 2;
			break;
		case R.id.ib_license:
			cameraUtil.toCameraPhoto(true);
			imageType = 1;
			break;
		// Delete positions run from 0 to 2 for primit, cardPosi and cardNega, one less than the
		// matching imageType values.
		case R.id.ib_dlt_idcard_0:
			delete(0);
			break;
		case R.id.ib_dlt_idcard_1:
			delete(1);
			break;
		case R.id.ib_dlt_idcard_2:
			delete(2);
			break;
		case R.id.btn_ok:
			// Both card paths are required for every category. A successful upload is the only
			// thing that sets them, and delete resets them to empty.
			if (TextUtils.isEmpty(userBean.cardPosi)) {
				Toast.makeText(context, "提交身份证正反面", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(userBean.cardNega)) {
				Toast.makeText(context, "提交身份证正反面", Toast.LENGTH_SHORT).show();
			} else {
				// Each break below leaves the switch without calling register(), but fields
				// already copied onto userBean stay set. The text fields are checked in screen
				// order, so only the first empty one shows an error.
				if (userBean.category.equals("2")) {// 门店
					if (TextUtils.isEmpty(userBean.primit)) {
						Toast.makeText(context, "请提交营业执照", Toast.LENGTH_SHORT)
								.show();
						break;
					}
					if (TextUtils.isEmpty(et_name.getText())) {
						et_name.setError(Tools.addColor("不能为空"));
						break;
					}
					userBean.name = et_name.getText().toString();
					if (TextUtils.isEmpty(et_addr.getText())) {
						et_addr.setError(Tools.addColor("不能为空"));
						break;
					}
					userBean.address = et_addr.getText().toString();
					if (TextUtils.isEmpty(et_id.getText())) {
						et_id.setError(Tools.addColor("不能为空"));
						break;
					}
					// For a store, the third field is saved as phone, and cardno keeps whatever
					// the incoming bean held.
					userBean.phone = et_id.getText().toString();
				} else if (userBean.category.equals("3")) {//个人
					if (TextUtils.isEmpty(et_name.getText())) {
						et_name.setError(Tools.addColor("不能为空"));
						break;
					}
					userBean.name = et_name.getText().toString();
					if (TextUtils.isEmpty(et_addr.getText())) {
						et_addr.setError(Tools.addColor("不能为空"));
						break;
					}
					userBean.address = et_addr.getText().toString();
					if (TextUtils.isEmpty(et_id.getText())) {
						et_id.setError(Tools.addColor("不能为空"));
						break;
					}
					// For a person, the third field goes to cardno and phone keeps its incoming
					// value; primit is not required.
					userBean.cardno = et_id.getText().toString();
				}
				// When the category is neither "2" nor "3", this is reached with only the two card
				// checks done.
				register();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera helper turns the result into a file path or null. A null after the CROP
		// request is reported as a failed operation, while a null from any other request shows no
		// message.
		String path = cameraUtil.getImgPath(requestCode, resultCode, data);

		if (path != null) {
			uploadImage(path);
		} else {
			if (CameraUtil.CROP == requestCode) {
				Toast.makeText(context, "操作失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * 上传图片
	 */
	private void uploadImage(final String path) {
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		RequestParams params = new RequestParams();
		// The image is sent as a multipart file part named "file", and the server's reply carries
		// the stored location under data.path.
		params.addBodyParameter("file", new File(path), "multipart/form-data");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Config.UPLOADIMAGE_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Status "10001" is success, and anything else shows the server's msg.
							// The local file is decoded again only for the preview; the bean keeps
							// the server path, which register() later sends.
							if (jsonObject.getString("status").equals("10001")) {// 调用接口成功
								String urlpath = jsonObject.getJSONObject(
										"data").getString("path");

								if (imageType == 1) {
									userBean.primit=urlpath;
									ib_license
											.setImageBitmap(BitmapFactory.decodeFile(path));
									ib_dlt_idcard_0.setVisibility(View.VISIBLE);
								} else if (imageType == 2) {
									userBean.cardPosi=urlpath;
									ib_idcard1
											.setImageBitmap(BitmapFactory.decodeFile(path));
									ib_dlt_idcard_1.setVisibility(View.VISIBLE);
								} else if (imageType == 3) {
									userBean.cardNega=urlpath;
									ib_idcard2
											.setImageBitmap(BitmapFactory.decodeFile(path));
									ib_dlt_idcard_2.setVisibility(View.VISIBLE);
								}
								Toast.makeText(context, "图片上传成功",
										Toast.LENGTH_SHORT).show();
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This sits after the try block, so a parse failure still closes the
						// progress dialog.
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
						Log.i(TAG, msg);
					}
				});
	}

	// 删除提示框
	public void delete(final int position) {
		// Each call builds a fresh confirm dialog. Its OK handler uses the captured position to
		// clear the matching bean field to "", restore the addphoto image and hide that delete
		// button. The slot then fails the submit check again until a new photo is uploaded.
		deleteDialog = new Dialog(context, R.style.Dialog);
		deleteDialog.setCanceledOnTouchOutside(false);
		View successView = LayoutInflater.from(context).inflate(
				R.layout.pop_tip_confirm, null);
		((TextView) successView.findViewById(R.id.tv_title))
				.setText("是否确认删除该照片？");
		successView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();
					}
				});
		successView.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();
						switch (position) {
						case 0:
							userBean.primit="";
							ib_license.setImageDrawable(BitmapUtils
									.getBitmapDrawableResource(context,
											R.drawable.addphoto));
							ib_dlt_idcard_0.setVisibility(View.INVISIBLE);
							break;
						case 1:
							userBean.cardPosi="";
							ib_idcard1.setImageDrawable(BitmapUtils
									.getBitmapDrawableResource(context,
											R.drawable.addphoto));
							ib_dlt_idcard_1.setVisibility(View.INVISIBLE);
							break;
						case 2:
							userBean.cardNega="";
							ib_idcard2.setImageDrawable(BitmapUtils
									.getBitmapDrawableResource(context,
											R.drawable.addphoto));
							ib_dlt_idcard_2.setVisibility(View.INVISIBLE);
							break;

						default:
							break;
						}
					}
				});

		deleteDialog.setContentView(successView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = deleteDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The width is the DensityUtil screen width minus dip2px(48). For example, with a width of
		// 1080 and a conversion result of 144, the window is 936 wide, and its height wraps the
		// content.
		lp.width = DensityUtil.getWidth((Activity) context)
				- DensityUtil.dip2px(context, 48.0F);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		deleteDialog.show();
	}

	String TAG = "OrganizingDataActivity";

	// 用户注册
	private void register() {
		// Every bean field is sent, even when empty or unused by the category. The coordinates
		// become strings by concatenation with "".
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", userBean.userName);
		params.addBodyParameter("password", userBean.password);
		params.addBodyParameter("sex", userBean.sex);
		params.addBodyParameter("validCode", userBean.validCode);
		params.addBodyParameter("category", userBean.category);
		params.addBodyParameter("name", userBean.name);
		params.addBodyParameter("address", userBean.address);
		params.addBodyParameter("cardno", userBean.cardno);
		params.addBodyParameter("phone", userBean.phone);
		params.addBodyParameter("cardPosi", userBean.cardPosi);
		params.addBodyParameter("cardNega", userBean.cardNega);
		params.addBodyParameter("primit", userBean.primit);
		params.addBodyParameter("lon",
				KappApplication.longitude + "");
		params.addBodyParameter("lat", KappApplication.latitude + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Config.REGISTER_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("info", responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// On "10001" the activity closes. Any other status shows the server's
							// msg and leaves the form filled in for another try.
							if (jsonObject.getString("status").equals("10001")) {
								Toast.makeText(OrganizingDataActivity.this,
										"注册成功！", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(OrganizingDataActivity.this,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only closes the progress dialog, so the user stays on
						// the filled form.
						dlg.dismiss();
					}
				});
	}
}
