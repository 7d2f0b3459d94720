/*
 * Shows and edits the current user's profile (avatar, nickname, address, sex) and saves the
 * changes to the server. init fills the form from the inherited user object and wires the
 * listeners, and onResume refreshes the nickname and phone text each time the screen comes back.
 * The confirm button compares the form with user and either closes the screen or starts a save.
 * Saving is a chain: updateModify first uploads a newly picked image when headPath differs from
 * user.logoPath, then uploadData posts all fields and, on success, copies them into user, into
 * MyCenterFragment.user and into the local database. headPath is shared state: it holds the stored
 * server path, then a local file path after onActivityResult, then the uploaded path after a
 * successful upload.
 */
package com.lorvatia.mrj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.tools.CameraUtil;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.CircleImageView;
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

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料界面
 * @category com.lorvatia.mrj.activity.MyDataActivity
 */
public class MyDataActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private Activity activity;
	private String headPath = "";
	private String	nickName;
	private String	address;
	/**
	 * Holds "1" or "2" as chosen by the radio pair; starts as user.sex in init.
	 */
	private String	sex;
	private CameraUtil cameraUtil;
	
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.iv_icon)
	CircleImageView iv_icon;
	@ViewInject(R.id.rb_0)
	RadioButton rb_0;
	@ViewInject(R.id.rb_1)
	RadioButton rb_1;
	@ViewInject(R.id.layout_male)
	View layout_male;
	@ViewInject(R.id.layout_female)
	View layout_female;
	@ViewInject(R.id.et_name)
	EditText et_name;
	@ViewInject(R.id.et_address)
	EditText et_address;
	@ViewInject(R.id.tv_phone)
	TextView tv_phone;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_data);
		// Injection must follow setContentView so the @ViewInject fields resolve, and must precede
		// init, which uses them.
		ViewUtils.inject(this);
		
		context = this;
		activity = this;
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Falls back to userName when name is empty; the confirm check treats that fallback text
		// as an unchanged nickname.
		if (user.name.length() > 0) {
			et_name.setText(user.name);
		} else {
			et_name.setText(user.userName);
		}
		
		tv_phone.setText(user.userName);
	}
	
	private void init(){
		tv_topTitle.setText("个人资料设置");
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("确定");
		btn_topRight.setOnClickListener(this);
		// sex is set and the radios are checked before the change listeners below are attached, so
		// these initial setChecked calls do not overwrite sex.
		sex = user.sex;
		if (user.sex.equals("1")) {
			rb_1.setChecked(true);
			rb_0.setChecked(false);
		} else if (user.sex.equals("2")) {
			rb_1.setChecked(false);
			rb_0.setChecked(true);
		}
		headPath = user.logoPath;
		if (headPath.length() > 0) {
			iv_icon.setImageBitmap(new ImgLoader(context).getBitmap(Tools.getImgPath(user.logoPath)));
		}
		et_address.setText(user.address);
		
		// The two listeners keep rb_1 and rb_0 exclusive: unchecking one checks the other, whose
		// own listener records its sex value. For example, checking rb_0 sets sex to "2" and
		// unchecks rb_1; rb_1's listener then calls rb_0.setChecked(true), which does nothing
		// because rb_0 is already checked.
		rb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sex = "1";
					rb_0.setChecked(false);
				} else {
					rb_0.setChecked(true);
				}
			}
		});
		
		rb_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sex = "2";
					rb_1.setChecked(false);
				} else {
					rb_1.setChecked(true);
				}
			}
		});
		
		// onActivityResult later asks cameraUtil to turn the returned intent into an image path.
		cameraUtil = new CameraUtil(context, activity);
		
		iv_icon.setOnClickListener(this);
		layout_male.setOnClickListener(this);
		layout_female.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_icon:
			// The picked photo arrives in onActivityResult, which replaces headPath.
			cameraUtil.toCameraPhoto(true);
			break;
		case R.id.layout_male:
			// Row clicks go through the radio buttons so their listeners still update sex;
			// layout_male drives rb_1 and layout_female drives rb_0.
			if (!rb_1.isChecked()) {
				rb_1.setChecked(true);
			}
			break;
		case R.id.layout_female:
			if (!rb_0.isChecked()) {
				rb_0.setChecked(true);
			}
			break;
		case R.id.tv_phone:
			startActivity(new Intent(context,ModifyPhoneActivity.class));
			break;
		case R.id.btn_topRight:
			nickName = et_name.getText().toString().trim();
			address = et_address.getText().toString().trim();
			System.out.println("--->"+headPath.equals(user.logoPath)+","+sex.equals(user.sex)+","+address.equals(user.address)+","+((user.name.equals("")&&nickName.equals(user.userName))||(nickName.equals(user.name))));
			if (nickName.length() == 0) {
				Toast.makeText(context, "请输入昵称", Toast.LENGTH_SHORT).show();
			} else {
				// Nothing has changed when all four match. The nickname counts as unchanged if it
				// equals user.name, or if user.name is empty and it equals user.userName, which is
				// the fallback onResume shows. Example: name "" with the userName left untouched
				// gives finish with no request.
				if (headPath.equals(user.logoPath) && sex.equals(user.sex) && address.equals(user.address) && ((user.name.equals("")&&nickName.equals(user.userName))||(nickName.equals(user.name)))) {
					finish();
				} else {
					// The progress dialog is dismissed by whichever callback in updateModify or
					// uploadData ends the chain.
					dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
					updateModify();
				}
			}
			break;
		}
	}

	/**
	 * 更新修改信息
	 */
	private void updateModify() {
		// A differing headPath is a local file chosen in onActivityResult, so it is sent as
		// multipart "file" before the profile post.
		if (!headPath.equals(user.logoPath)) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("file", new File(headPath), "multipart/form-data");
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, Config.UPLOADIMAGE_URL, params, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// Only status "10001" continues. headPath is replaced by the server's
						// data.path so uploadData sends that path and not the local file; any
						// other status shows msg and stops the chain.
						if (jsonObject.getString("status").equals("10001")) {
							JSONObject data = jsonObject.getJSONObject("data");
							headPath = data.getString("path");
							Toast.makeText(context, "图片上传成功", Toast.LENGTH_SHORT).show();
							uploadData();
						} else {
							String msg = jsonObject.getString("msg");
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							dlg.dismiss();
						}
					} catch (Exception e) {
						// Parse errors and HTTP failures only dismiss the dialog, leaving the form
						// open to confirm again.
						e.printStackTrace();
						dlg.dismiss();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					dlg.dismiss();
				}
			});
		} else {
			uploadData();
		}
	}
	
	/**
	 * 请求接口更新数据
	 */
	private void uploadData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", user.uid);
		params.addBodyParameter("logoPath", headPath);
		params.addBodyParameter("name", nickName);
		params.addBodyParameter("sex", sex);
		params.addBodyParameter("address", address);
		
		System.out.println("--->"+Config.UPDATE_USER_URL+"?uid="+user.uid+
				"&logPath="+headPath+"&name="+nickName+"&sex="+sex+"&address="+address);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.UPDATE_USER_URL, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Dismissed before parsing so every outcome of this request closes the dialog.
				dlg.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("status").equals("10001")) {
						// Local copies change only after the server has accepted the update.
						user.logoPath = headPath;
						user.name = nickName;
						user.sex = sex;
						user.address = address;
						// Besides clearing isReLoadUser, this patches MyCenterFragment's static
						// user directly with the same values.
						MyCenterFragment.isReLoadUser = false;
						MyCenterFragment.user.logoPath = headPath;
						MyCenterFragment.user.name = nickName;
						MyCenterFragment.user.sex = sex;
						MyCenterFragment.user.address = address;
						// Deletes every stored UserBean row and saves this one, so the table then
						// holds only user. A DbException is only printed, and the toast and finish
						// still follow.
						DbUtils db = DbUtils.create(context);
						try {
							db.deleteAll(UserBean.class);
							db.save(user);
						} catch (DbException e) {
							e.printStackTrace();
						}
						Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
						finish();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null path leaves both the preview and headPath as they were.
		String imgPath = cameraUtil.getImgPath(requestCode,resultCode,data);
		if (imgPath != null) {
			iv_icon.setImageBitmap(BitmapFactory.decodeFile(imgPath));
			// The local path now differs from user.logoPath, so confirming sees a change and
			// updateModify uploads the file.
			headPath = imgPath;
		}
	}
}
