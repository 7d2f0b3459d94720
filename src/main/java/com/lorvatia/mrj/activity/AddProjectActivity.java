/*
 * Lets the user create a new service project or edit an existing one, and posts the form to the
 * server. onCreate picks the mode from the "action" extra, fills the form from the passed
 * ProjectBean when editing, and starts loading categories. Categories load in two steps:
 * getType(null) fetches the first level, selects one entry and calls getType with its id to fetch
 * that entry's sub-categories. Both dropdowns write the chosen ids into projectBean. The logo is
 * uploaded as soon as it is picked, and only the server path it returns is kept. btn_ok requires
 * that path before it copies the text fields into projectBean and calls uploadDateNet.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.ProjectBean;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProjectActivity extends BaseActivity implements OnClickListener {
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.ib_img)
	ImageButton ib_img;
	@ViewInject(R.id.ib_dlt)
	ImageButton ib_dlt;
	@ViewInject(R.id.et_projectName)
	EditText et_projectName;
	@ViewInject(R.id.et_projectContent)
	EditText et_projectContent;
	@ViewInject(R.id.et_projectBrand)
	EditText et_projectBrand;
	@ViewInject(R.id.et_projectPrice)
	EditText et_projectPrice;
	@ViewInject(R.id.et_projectTime)
	EditText et_projectTime;
	@ViewInject(R.id.btn_ok)
	Button btn_ok;
	@ViewInject(R.id.tv_firstType)
	TextView tv_firstType;
	@ViewInject(R.id.tv_secondType)
	TextView tv_secondType;
	@ViewInject(R.id.iv_first)
	ImageView iv_first;
	@ViewInject(R.id.iv_second)
	ImageView iv_second;
	/**
	 * firstTypes and firstTypeList are parallel, as are secondTypes and secondTypeList: index i
	 * names the same category in both, so a dropdown position maps straight to an id.
	 */
	String[] firstTypes;
	String[] secondTypes;
	List<TypeBean> firstTypeList;
	List<TypeBean> secondTypeList;

	Context context = this;

	String TAG = "AddProjectActivity";
	private CameraUtil cameraUtil;
	/**
	 * Holds the form state that is submitted; in edit mode it is the bean passed in, so its
	 * projectId, id and existing type ids carry through to the update request.
	 */
	ProjectBean projectBean;
	/**
	 * 1 means edit and any other value means add; it decides the url and whether an id is sent.
	 */
	int action;
	String url;
	/**
	 * Shared by both dropdowns; each open replaces it, and an item click dismisses whichever popup
	 * was opened last.
	 */
	private PopupWindow popWin;
	Handler kappHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_project);
		ViewUtils.inject(this);
		cameraUtil = new CameraUtil(this, this);
		// A missing extra yields 0, which takes the add branch.
		action = getIntent().getIntExtra("action", 0);
		if (action == 1) {
			projectBean = (ProjectBean) getIntent().getSerializableExtra(
					"projectBean");
			Log.i(TAG, "projectBean:" + projectBean.toString());
			BitmapUtils bitmapUtils = new BitmapUtils(context);
			BitmapDisplayConfig config = new BitmapDisplayConfig();
			config.setLoadingDrawable(context.getResources().getDrawable(
					R.drawable.icon_default));
			config.setLoadFailedDrawable(context.getResources().getDrawable(
					R.drawable.icon_default));
			// logoPath is stored relative to the server, so Config.URL and "/" are prepended for
			// display; icon_default shows while loading and on failure.
			bitmapUtils.display(ib_img, Config.URL + "/"
					+ projectBean.getLogoPath(), config);
			Log.i(TAG, "地址" + Config.URL + "/" + projectBean.getLogoPath());
			et_projectName.setText(projectBean.getProjectName());
			if (!TextUtils.isEmpty(projectBean.getMemo())) {
				et_projectContent.setText(projectBean.getMemo());
			}
			if (!TextUtils.isEmpty(projectBean.getBrand())) {
				et_projectBrand.setText(projectBean.getBrand());
			}
			if (!TextUtils.isEmpty(projectBean.getPrice())) {
				et_projectPrice.setText(projectBean.getPrice());
			}
			// projectTime is preferred and getTime is the fallback, so whichever field is filled
			// appears; on submit the text is written back into projectTime only.
			if (!TextUtils.isEmpty(projectBean.getProjectTime())) {
				et_projectTime.setText(projectBean.getProjectTime());
			} else if (!TextUtils.isEmpty(projectBean.getTime())) {
				et_projectTime.setText(projectBean.getTime());
			}
			url = Config.UPDATE_PROJECT_URL;
			tv_topTitle.setText("修改项目");
		} else {
			projectBean = new ProjectBean();
			url = Config.ADDPROJECT_URL;
			tv_topTitle.setText("添加项目");
		}

		btn_ok.setOnClickListener(this);
		ib_img.setOnClickListener(this);
		ib_dlt.setOnClickListener(this);

		// The category lists are fetched on every open. In edit mode the project's own type ids stay
		// selected; a new project starts on the first entries.
		getType(null);
	}

	/**
	 * Posts every form field to the url chosen in onCreate; it expects onClick to have validated
	 * the form and copied the text fields into projectBean first.
	 */
	private void uploadDateNet() {
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,
				0, false);
		RequestParams params = new RequestParams();
		if (action == 1) {
			String id = projectBean.getProjectId();
			// Besides null and empty, the literal text "null" also counts as missing, so the
			// request then sends getId instead.
			if (id == null || id.equals("") || id.equals("null")) {
				id = projectBean.getId();
			}
			params.addBodyParameter("id", id);// 修改项目时传项目id，projectId为空则用id
		}
		params.addBodyParameter("userId", user.uid);
		params.addBodyParameter("logoPath", projectBean.getLogoPath());
		params.addBodyParameter("memo", projectBean.getMemo());
		params.addBodyParameter("price", projectBean.getPrice());
		params.addBodyParameter("projectName", projectBean.getProjectName());
		// The body field "time" carries projectTime, which onCreate may have filled from either of
		// the bean's two time fields.
		params.addBodyParameter("time", projectBean.getProjectTime());
		params.addBodyParameter("brand", projectBean.getBrand());
		params.addBodyParameter("produectTypeId", projectBean.getProduectTypeId());
		params.addBodyParameter("produectTypeSecondId", projectBean.getProduectTypeSecondId());
		if(action == 1){
			Log.i(TAG,url + "?id=" + projectBean.getProjectId()+ "&userId=" + user.uid + "&logoPath="
					+ projectBean.getLogoPath() + "&memo=" + projectBean.getMemo()
					+ "&price=" + projectBean.getPrice() + "&projectName="
					+ projectBean.getProjectName() + "&time="
					+ projectBean.getProjectTime()+ "&brand="
					+ projectBean.getBrand()+ "&produectTypeId="
					+ projectBean.getProduectTypeId()+ "&produectTypeSecondId="
					+ projectBean.getProduectTypeSecondId());
		}else{
			Log.i(TAG,url + "?userId=" + user.uid + "&logoPath="
					+ projectBean.getLogoPath() + "&memo=" + projectBean.getMemo()
					+ "&price=" + projectBean.getPrice() + "&projectName="
					+ projectBean.getProjectName() + "&time="
					+ projectBean.getProjectTime()+ "&brand="
					+ projectBean.getBrand()+ "&produectTypeId="
					+ projectBean.getProduectTypeId()+ "&produectTypeSecondId="
					+ projectBean.getProduectTypeSecondId());
		}
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						// The dialog is dismissed before parsing, so a JSONException cannot leave
						// it showing.
						dlg.dismiss();
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);

							if (!jsonObject.getJSONObject("data").equals(null)) {

								// Status "10001" is taken as success: the server message is shown
								// and the screen finishes; any other status shows the message and
								// keeps the form open for another try.
								if (jsonObject.getString("status").equals(
										"10001")) {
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
						// On a network failure the library's message is shown and the form stays
						// as it is.
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_img:
			// Picking is handed to cameraUtil; onActivityResult below asks it for the resulting
			// path and uploads that file.
			cameraUtil.setWidthHeight(2, 1);
			cameraUtil.toCameraPhoto(true);
			break;
		case R.id.ib_dlt:
			// No request is sent here; clearing logoPath only makes btn_ok refuse to submit until
			// a new image has been uploaded.
			projectBean.setLogoPath(null);
			ib_img.setImageResource(R.drawable.addphoto);
			break;
		case R.id.btn_ok:
			// The checks run in order and only the first failure shows a toast; logoPath is
			// non-empty only after a successful upload or when editing a bean that already has
			// one.
			if (TextUtils.isEmpty(projectBean.getLogoPath())) {
				Toast.makeText(context, "请上传项目图片", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(et_projectName.getText())) {
				Toast.makeText(context, "项目名不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(et_projectContent.getText())) {
				Toast.makeText(context, "项目内容不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(et_projectBrand.getText())) {
				Toast.makeText(context, "项目品牌不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(et_projectPrice.getText())) {
				Toast.makeText(context, "项目价格不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(et_projectTime.getText())) {
				Toast.makeText(context, "服务时长不能为空", Toast.LENGTH_SHORT).show();
			} else if(et_projectPrice.getText().toString().startsWith(".")){
				Toast.makeText(context, "项目价格输入不正确", Toast.LENGTH_SHORT).show();
			} else {
				// The text fields are copied only after every check passes; the type ids were
				// already stored by the dropdown handlers.
				projectBean.setBrand(et_projectBrand.getText().toString());
				projectBean.setMemo(et_projectContent.getText().toString());
				projectBean.setProjectName(et_projectName.getText().toString());
				projectBean.setPrice(et_projectPrice.getText().toString());
				projectBean.setProjectTime(et_projectTime.getText().toString());
				Log.i(TAG, "projectBean.getProjectTime()======================"
						+ projectBean.getProjectTime());
				uploadDateNet();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null path means no image came back; only a null result for the CROP request shows the
		// failure toast, and other request codes stay silent.
		String imgPath = cameraUtil.getImgPath(requestCode, resultCode, data);
		if (imgPath != null) {
			uploadImage(imgPath);
		} else {
			if (CameraUtil.CROP == requestCode) {
				Toast.makeText(context, "对不起操作失败！请重试", Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 上传图片
	private void uploadImage(final String path) {
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,
				0, false);
		RequestParams params = new RequestParams();
		// The image goes as the multipart part "file", sent through a new HttpUtils rather than
		// the http used by the other requests.
		params.addBodyParameter("file", new File(path), "multipart/form-data");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.UPLOADIMAGE_URL, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, responseInfo.result);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								String urlpath = jsonObject.getJSONObject(
										"data").getString("path");// 图片路径
								// The returned server path is what gets submitted, while the
								// preview is decoded from the local file, so nothing is downloaded
								// back.
								projectBean.setLogoPath(urlpath);
								ib_img.setImageBitmap(BitmapFactory
										.decodeFile(path));// 加载到控件上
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
						// Reached after a success status, an error status or a caught exception
						// alike, so the dialog closes in each of those cases.
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
						Log.i(TAG, msg);
					}
				});
	}

	/**
	 * Gson fills id and name from each object of the data.info array; other keys in those objects
	 * are ignored.
	 */
	class TypeBean {
		public String id, name;
	}

	/** 类别在列表中的位置，找不到时为第一个 */
	private int indexOf(List<TypeBean> types, String id) {
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).id.equals(id)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 获取项目类别
	 * 
	 * @param coreId 一级类别id，为空时获取一级类别
	 */
	private void getType(final String coreId) {
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,
				0, false);
		RequestParams params = new RequestParams();
		// With no coreId the server is asked for first-level categories; otherwise it returns the
		// sub-categories of that id. onSuccess branches on the same test.
		if (!TextUtils.isEmpty(coreId)) {
			params.addBodyParameter("coreId", coreId);
		}
		Log.i("url", Config.INITTYPE_URL + "?coreId="+coreId);
		http.send(HttpRequest.HttpMethod.POST, Config.INITTYPE_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, responseInfo.result);
						// This must come before the parsing: the first-level branch calls getType
						// again, which assigns a new dialog to dlg, and a later dismiss would
						// close that new dialog instead.
						dlg.dismiss();
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);
							if (!jsonObject.getJSONObject("data").equals(null)) {

								if (jsonObject.getString("status").equals(
										"10001")) {
									
									JSONArray info = jsonObject.getJSONObject(
											"data").getJSONArray("info");
									
									if(!TextUtils.isEmpty(coreId)){
										Gson gson = new Gson();
										secondTypeList = gson.fromJson(
												info.toString(),
												new TypeToken<List<TypeBean>>() {
												}.getType());
										secondTypes = new String[secondTypeList.size()];
										for (int i = 0; i < secondTypeList.size(); i++) {
											secondTypes[i] = secondTypeList.get(i).name;
										}
										// Same rule as the first-level list: the project's
										// sub-category, else the first one, is shown and stored; a
										// category with no sub-categories leaves both empty.
										int selected = indexOf(secondTypeList, projectBean.getProduectTypeSecondId());
										tv_secondType.setText(secondTypes.length == 0 ? "" : secondTypes[selected]);
										projectBean.setProduectTypeSecondId(secondTypes.length == 0 ? "" : secondTypeList.get(selected).id);
										final ArrayAdapter<String> secondTypeAdapter = new ArrayAdapter<String>(
												context,
												R.layout.item_list_single_string,
												R.id.money, secondTypes);

										// Replaced on each sub-category load, so the dropdown
										// always uses the newest adapter; item clicks read
										// secondTypes and secondTypeList, which hold that same
										// newest list.
										tv_secondType.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												iv_second.setImageResource(R.drawable.arrow_up);
												ListView lv = new ListView(context);
												lv.setAdapter(secondTypeAdapter);
												lv.setOnItemClickListener(new OnItemClickListener() {

													@Override
													public void onItemClick(
															AdapterView<?> arg0,
															View arg1, int position,
															long arg3) {
														tv_secondType
																.setText(secondTypes[position]);
														projectBean.setProduectTypeSecondId(secondTypeList.get(position).id);
														popWin.dismiss();
													}

												});
												// The popup is as wide as the text view, wraps the
												// list's height, takes focus and opens 4 pixels
												// below the view; with a background set and outside
												// touch enabled, tapping outside closes it.
												popWin = new PopupWindow(
														lv,
														tv_secondType
																.getWidth(),
														LayoutParams.WRAP_CONTENT,
														true);
												popWin.setBackgroundDrawable(new BitmapDrawable());
												popWin.setOutsideTouchable(true);
												popWin.setOnDismissListener(new OnDismissListener() {

													@Override
													public void onDismiss() {
														// Runs whether the popup closed by a selection or by
														// an outside tap, so the arrow always returns to
														// pointing down.
														iv_second.setImageResource(R.drawable.arrow_down);
													}
												});
												popWin.showAsDropDown(
														tv_secondType, 0, 4);
											}
										});
										
									} else {
										Gson gson = new Gson();
										firstTypeList = gson.fromJson(
												info.toString(),
												new TypeToken<List<TypeBean>>() {
												}.getType());
										firstTypes = new String[firstTypeList.size()];
										for (int i = 0; i < firstTypeList.size(); i++) {
											firstTypes[i] = firstTypeList.get(i).name;
										}
										// The project's stored first-level type is selected, or
										// the first entry otherwise. Its id is stored and then
										// used at once to request sub-categories, which starts the
										// second step of the chain.
										int selected = indexOf(firstTypeList, projectBean.getProduectTypeId());
										tv_firstType.setText(firstTypes[selected]);
										projectBean.setProduectTypeId(firstTypeList.get(selected).id);
										getType(firstTypeList.get(selected).id);
										final ArrayAdapter<String> firstTypeAdapter = new ArrayAdapter<String>(
												context,
												R.layout.item_list_single_string,
												R.id.money, firstTypes);

										tv_firstType.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												// The arrow points up while the list is open; the
												// dismiss listener below turns it back.
												iv_first.setImageResource(R.drawable.arrow_up);
												ListView lv = new ListView(context);
												lv.setAdapter(firstTypeAdapter);
												lv.setOnItemClickListener(new OnItemClickListener() {

													@Override
													public void onItemClick(
															AdapterView<?> arg0,
															View arg1, int position,
															long arg3) {
														tv_firstType
																.setText(firstTypes[position]);
														projectBean.setProduectTypeId(firstTypeList.get(position).id);
														// Picking another first-level category reloads the
														// sub-categories, but produectTypeSecondId still
														// holds the old choice; indexOf then finds no match
														// in the new list and returns 0, so the first
														// sub-category is shown and stored.
														getType(firstTypeList.get(position).id);
														popWin.dismiss();
													}

												});
												popWin = new PopupWindow(
														lv,
														tv_firstType
																.getWidth(),
														LayoutParams.WRAP_CONTENT,
														true);
												popWin.setBackgroundDrawable(new BitmapDrawable());
												popWin.setOutsideTouchable(true);
												popWin.setOnDismissListener(new OnDismissListener() {

													@Override
													public void onDismiss() {
														iv_first.setImageResource(R.drawable.arrow_down);
													}
												});
												popWin.showAsDropDown(
														tv_firstType, 0, 4);
											}
										});
									}
								} else {
									// For a non-success status the server message is shown, and
									// the lists and dropdown listeners keep their previous values.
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
						// There is no retry; if the first-level request fails, sub-categories are
						// never requested and both type ids stay as they were.
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				});
	}

}
