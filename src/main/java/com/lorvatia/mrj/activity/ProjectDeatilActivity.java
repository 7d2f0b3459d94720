/*
 * Shows one project's details, first from the ProjectBean passed in the Intent extra "project" and
 * then from a server copy fetched by uploadDateNet each time the activity resumes. The response's
 * data.info object is parsed with Gson into the field bean, and initdata redraws the same views
 * from it. The top-right button shares the project or opens AddProjectActivity, depending on the
 * "isModify" extra. Both handlers act only on bean, so they do nothing until a detail response has
 * arrived.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShareDialog;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDeatilActivity extends BaseActivity{
	@ViewInject(R.id.tv_topTitle)TextView tv_topTitle;
	@ViewInject(R.id.btn_topRight)Button btn_topRight;
	@ViewInject(R.id.iv_ad)ImageView iv_ad;
	@ViewInject(R.id.tv_title)TextView tv_title;//标题
	@ViewInject(R.id.tv_brand)TextView tv_brand;//品牌
	@ViewInject(R.id.tv_time)TextView tv_time;//时间
	@ViewInject(R.id.tv_price)TextView tv_price;//价格
	@ViewInject(R.id.tv_content)TextView tv_content;//内容
	/**
	 * Server copy of the project. Only the detail response sets it, and each resume replaces it;
	 * it stays null until then.
	 */
	ProjectBean bean;
	private Context context;
	String TAG = "ProjectDeatilActivity";
	/**
	 * Copy handed in by the caller. It drives the first render and supplies the id for the detail
	 * request.
	 */
	ProjectBean projectBean;
	private boolean isModify = false;
	double oppositeLat = 0,oppositeLng = 0;//对端的经纬度 或者地址
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_deatil);
		ViewUtils.inject(this);
		context = this;
		// A missing extra reads as false, which selects share mode.
		isModify = getIntent().getBooleanExtra("isModify", false);
		projectBean = (ProjectBean)getIntent().getSerializableExtra("project");
		tv_topTitle.setText("项目详情");
		btn_topRight.setVisibility(View.VISIBLE);
		
		new ImgLoader(context).showPic(Tools.getImgPath(projectBean.getLogoPath()), iv_ad,R.drawable.icon_default);
		tv_title.setText(projectBean.getProjectName());
		Log.d("debug","projectBean.getMemo()="+projectBean.getMemo());
		tv_content.setText(projectBean.getMemo());
		tv_price.setText("¥"+projectBean.getPrice());
		// The project time wins when present; otherwise time is used, e.g. projectTime "" and time
		// 45 shows "45分钟".
		if(projectBean.getProjectTime() ==null || projectBean.getProjectTime().equals("")){
			tv_time.setText(projectBean.getTime()+"分钟");
		}else{
			tv_time.setText(projectBean.getProjectTime()+"分钟");
		}
		
		tv_brand.setText(projectBean.getBrand());
		
		if(!isModify){
			btn_topRight.setText("分享");
			btn_topRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bean == null) return; // 项目详情尚未加载
					ShareDialog shareDialog = new ShareDialog(context);
					String memo = bean.getMemo();
					// Long memos are cut to their first 30 characters plus "...", so a
					// 40-character memo becomes 33 characters.
					if(memo.length()>30){
						memo = memo.subSequence(0, 30)+"...";
					}
					// The title is "name-projectName". The link appends coreId set to the project
					// id and type=1 to SHARE_URL.
					shareDialog.setShare("http://ww3.sinaimg.cn/large/005P4EtZgw1evxkju11s3j303c03cmx2.jpg", bean.getName()+"-"+bean.getProjectName(), Config.SHARE_URL + "?coreId="+bean.getProjectId()+"&type=1", memo, null);
					shareDialog.show();
				}
			});
		}else{
			btn_topRight.setText("修改");
			btn_topRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(bean!=null){
						Intent intent = new Intent();
						intent.setClass(ProjectDeatilActivity.this, AddProjectActivity.class);
						// Action 1 is passed along with the loaded bean to AddProjectActivity.
						intent.putExtra("projectBean", bean);
						intent.putExtra("action", 1);
						startActivity(intent);
					}
				}
			});
		}
		
	}
	
	private void uploadDateNet()
	{
		// Progress dialog stays up until one of the two callbacks dismisses it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0,0, false);
		
		RequestParams params = new RequestParams();
		// The id falls back to getId() when projectId is null, empty or the literal text "null".
		String id = projectBean.getProjectId();
		if(id==null || id.equals("") || id.equals("null"))
			id = projectBean.getId();
		
		params.addBodyParameter("id", id);
		Log.i("url", Config.PROJECT_DETAIL_URL + "?id="+id);
		HttpUtils http2 = new HttpUtils();
		http2.send(HttpRequest.HttpMethod.POST, 
				Config.PROJECT_DETAIL_URL,
				params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Dismissed before parsing, so a JSONException does not leave the dialog
						// open.
						dlg.dismiss();
						try {
							Log.i(TAG, "responseInfo.result:"+responseInfo.result);
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// A missing "data" key throws here and ends in the catch below,
							// leaving the views as they were.
							JSONObject jsonData = jsonObject.getJSONObject("data");
							if(!jsonData.equals(null)){
								// Status "10001" counts as success; any other status shows the
								// server's msg as a toast.
								if(jsonObject.getString("status").equals("10001"))
								{
									
										JSONObject jsObject = jsonData.getJSONObject("info");
										Gson gson = new Gson();
										// Overwrites any earlier bean before the views are redrawn
										// from it.
										bean = gson.fromJson(jsObject.toString(), ProjectBean.class);
										initdata();
										
								}
								else 
								{
									String message = jsonObject.getString("msg");
									Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, TAG+"_1:"+msg, Toast.LENGTH_SHORT).show();
						dlg.dismiss();
					}
				});
	}
	
	/**
	 * Repeats onCreate's text rules on the server copy. The image is loaded from Config.URL plus
	 * "/" plus the logo path, with the default icon while loading and on failure.
	 */
	private void initdata() {
		Log.i(TAG, "bean:"+bean.toString());
		tv_title.setText(bean.getProjectName());
		tv_content.setText(bean.getMemo());
		tv_price.setText("¥"+bean.getPrice());
		if(bean.getProjectTime() ==null || bean.getProjectTime().equals("")){
			tv_time.setText(bean.getTime()+"分钟");
		}else{
			tv_time.setText(bean.getProjectTime()+"分钟");
		}		
		
		tv_brand.setText(bean.getBrand());
		//展示图片
		BitmapUtils bitmapUtils = new BitmapUtils(context);
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadingDrawable(context.getResources().getDrawable(R.drawable.icon_default));
		config.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.icon_default));
 		bitmapUtils.display(iv_ad, Config.URL + "/"+bean.getLogoPath(),config);	}
	@Override
	protected void onResume() {
		// Runs on every resume, so the details are fetched again whenever the activity returns to
		// the foreground, including after the modify screen closes.
		this.uploadDateNet();
		super.onResume();
	}
	
}
