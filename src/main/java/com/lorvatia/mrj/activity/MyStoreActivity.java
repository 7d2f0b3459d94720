/*
 * Shows the store the signed-in user belongs to and lets them leave it. onCreate posts the user's
 * id to the store-info endpoint, fills in the rating, name, address and logo, and keeps the
 * store's id in storeId, then net() loads the store's project list into projectLists, which the
 * adapter shows. Pulling down calls net() again. The quit button opens a confirm dialog;
 * confirming posts the user and store ids to the exit endpoint, and a matching status rewrites the
 * user's type, clears the application's user bean, replaces the stored UserBean rows and closes
 * the screen. Both net() and the exit request send storeId, which is only assigned when the
 * store-info response has been parsed.
 */
package com.lorvatia.mrj.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.ProjectAdapter;
import com.lorvatia.mrj.bean.ProjectList;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.ListViewForScrollView;
import com.lorvatia.mrj.view.MyEditText;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStoreActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Set in a field initializer so the anonymous listeners and callbacks below can use the
	 * activity for toasts, dialogs and inflation.
	 */
	Context context = this;

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	
	@ViewInject(R.id.btn_quit)
	Button btn_quit;
	
	@ViewInject(R.id.ratingBar)
	RatingBar ratingBar;
	
	@ViewInject(R.id.btn_attention)
	Button btn_attention;
	
	@ViewInject(R.id.prs_store)
	PullToRefreshScrollView prs_store;
	
	@ViewInject(R.id.iv_ad)
	ImageView iv_ad;
	
	@ViewInject(R.id.iv_portrait)
	ImageView iv_portrait;
	
	@ViewInject(R.id.et_storeName)
	MyEditText et_storeName;
	
	@ViewInject(R.id.et_addr)
	MyEditText et_addr;
	
	@ViewInject(R.id.lv_content)
	ListViewForScrollView lv_content;
	
	ProjectAdapter projectAdapter;
	/**
	 * This is the same list instance handed to projectAdapter, so analysisProject changes it in
	 * place and notifies the adapter rather than replacing it.
	 */
	List<ProjectList> projectLists;
	
	/**
	 * Filled from the "userId" field of the store-info response and sent as "userId" by net() and
	 * as "storeId" by the exit request.
	 */
	private String storeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_store);
		ViewUtils.inject(this);
		
		// Assigned before any request is made, because net() and both exit callbacks call show or
		// dismiss on it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,0,0,false);
		projectLists = new ArrayList<ProjectList>();
		projectAdapter = new ProjectAdapter(context, projectLists, 2);
		
		lv_content.setAdapter(projectAdapter);
		// Runs before the first request so the title, button listeners and pull-to-refresh handler
		// are in place whatever the response does.
		init();
		
		//先请求数据
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		Log.i("url", Config.MY_STORE_INFO_URL+"?userId="+user.uid);
		
		http.send(HttpRequest.HttpMethod.POST, Config.MY_STORE_INFO_URL,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							Log.i("json",responseInfo.result);
							// Reads data.info from the response; a missing key throws
							// JSONException, which is caught below, so the header fields stay
							// blank and no project list is loaded.
							JSONObject obj=new JSONObject(responseInfo.result).getJSONObject("data").getJSONObject("info");
							// starLevel arrives as a string; a non-numeric value throws
							// NumberFormatException and skips every later step, including net()
							// and the logo.
							ratingBar.setRating(Float.parseFloat(obj.getString("starLevel")));
							et_storeName.setText(obj.getString("name"));
							et_addr.setText(obj.getString("address"));
							storeId = obj.getString("userId");
							
							// Called only after storeId is set, so the project request carries the
							// store's id instead of the user's.
							net();
							
							ImgLoader imgLoader=new ImgLoader(context);
							imgLoader.showPic(Tools.getImgPath(obj.getString("logoPath")),iv_portrait, R.drawable.icon_default);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}
	
	private void init(){
		tv_topTitle.setText("门店");
		btn_attention.setVisibility(View.GONE);
		btn_quit.setOnClickListener(this);
        btn_attention.setOnClickListener(this);
        
        // Only pull-down is enabled, so the pull-up handler below is not reached in this mode.
        prs_store.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		prs_store
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近刷新:  " + Tools.getTimeNow());
						net();
						// Ends the pull animation at once instead of waiting for net(); the
						// progress dialog shown by net() stays up until its response arrives.
						refreshView.onRefreshComplete();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_quit:
			// A new dialog is built on every click; touching outside does not close it, so only
			// its two buttons do.
			final Dialog logoutDialog = new Dialog(context,R.style.Dialog);
			logoutDialog.setCanceledOnTouchOutside(false);
			View successView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm,null);
			((TextView)successView.findViewById(R.id.tv_title)).setText("确认退出美容院？");
			successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							logoutDialog.dismiss();
						}
					});
			successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The confirm dialog closes before the request is sent, so a failed
							// request leaves no dialog open and gives no message.
							logoutDialog.dismiss();
							RequestParams params = new RequestParams();
							params.addBodyParameter("userId", user.uid);
							params.addBodyParameter("storeId", storeId);
							Log.i("url", Config.EXIT_STORE_URL + "?userId=" + user.uid+"&storeId="+storeId);

							http.send(HttpRequest.HttpMethod.POST, Config.EXIT_STORE_URL,
									params, new RequestCallBack<String>() {
										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											Log.i("json", responseInfo.result);
											dlg.dismiss();
											try {
												JSONObject jsonObject = new JSONObject(responseInfo.result);
												// A status of 10001 takes the branch that updates
												// the user and closes the screen; any other status
												// only shows the server's msg.
												if (jsonObject.getString("status").equals("10001")) {
													Toast.makeText(context, "退出门店成功", Toast.LENGTH_SHORT).show();
													user.userType="3";
													// The fragment's static user is changed as well, so
													// the personal-center screen shows the new type
													// without reloading.
													MyCenterFragment.user.userType="3";
													
													((KappApplication) getApplication()).setUserBean(null);
													DbUtils db = DbUtils.create(context);
													Log.d("debug", "db size=" + db.findAll(UserBean.class).size());
													// The table is cleared and the updated user saved in
													// its place; any exception in these calls lands in
													// the empty catch below and the screen stays open.
													db.deleteAll(UserBean.class);
													Log.d("debug", "db size=" + db.findAll(UserBean.class).size());
													db.save(user);
													Log.d("debug", "db size=" + db.findAll(UserBean.class).size());
													
													finish();
												} else {
													String msg = jsonObject.getString("msg");
													// An empty msg shows no toast.
													if(msg.length() > 0)
														Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
												}
											} catch (Exception e) {
											}
										}

										@Override
										public void onFailure(HttpException error, String msg) {
											dlg.dismiss();
										}
									});
						}
					});

			logoutDialog.setContentView(successView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = logoutDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Dialog width is the screen width less 48dp; on a 1080px-wide screen where 48dp
			// converts to 144px, the dialog is 936px wide.
			lp.width = DensityUtil.getWidth((Activity) context)- DensityUtil.dip2px(context, 48f);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);

			logoutDialog.show();
			break;

		default:
			break;
		}
	}
	
	public void net(){
		dlg.show();
		RequestParams params = new RequestParams();
		// A separate HttpUtils with a 60000 ms timeout is used here instead of the inherited http.
		HttpUtils http = new HttpUtils(60000); // 超时
		String url = Config.SEARCH_MY_INFO_URL;
		params.addBodyParameter("type", "1");
		// Page and type are fixed, so only the first page of projects is ever requested.
		params.addBodyParameter("page", "1");
		params.addBodyParameter("userId", storeId);
		Log.i("url", url+"?type=1"+"&page=1"+"&userId="+storeId);
		
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						Log.i("json", responseInfo.result);
						analysisProject(responseInfo.result);
						dlg.dismiss();
					}
					@Override
					public void onFailure(HttpException error,
							String msg) {
						dlg.dismiss();
					}
				});
	}
	
	private void analysisProject(String json){
		// The list is emptied and the adapter notified first, so a non-matching status or a parse
		// error leaves the list empty.
		projectLists.clear();
		projectAdapter.notifyDataSetChanged();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONArray project = jsonObject.getJSONObject("data").getJSONArray("info");
				List<ProjectList> list = gson.fromJson(project.toString(),
						new TypeToken<List<ProjectList>>() {
						}.getType());
				// A null or empty array shows a no-data toast and leaves the list empty.
				if (null != list && list.size() != 0) {
					projectLists.addAll(list);
					projectAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(context, "无数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				String msg = jsonObject.getString("msg");
				Toast.makeText(context, msg + "", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
