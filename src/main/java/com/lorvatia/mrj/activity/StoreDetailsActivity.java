/*
 * Shows a store page with a header (name, address, star rating and logo), a follow button, and
 * four tabs: projects, technicians, photos and comments. The serializable "bean" extra picks the
 * mode. When it is present, a visitor views that store and data comes from STORE_URL along with
 * the device location. When it is absent, the signed-in user's own store is shown, and its name,
 * address, logo and photos can be edited, with data coming from SEARCH_MY_INFO_URL. net(tab) posts
 * a request and passes the reply to one analysis method, which fills the list behind that tab's
 * adapter; the refresh listener and tab switches coordinate through the shared tab and pages
 * fields and per-tab page counters. Images chosen through CameraUtil come back in
 * onActivityResult, are uploaded, and then either become the logo through uploadData or join the
 * photo set through addPhoto.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.CommentAdapter;
import com.lorvatia.mrj.adapter.GvPhotoAdapter;
import com.lorvatia.mrj.adapter.ProjectAdapter;
import com.lorvatia.mrj.adapter.TechnicianAdapter;
import com.lorvatia.mrj.bean.CommentBean;
import com.lorvatia.mrj.bean.PhotoBean;
import com.lorvatia.mrj.bean.ProjectList;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.tools.CameraUtil;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShareDialog;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.GirdViewForScrollView;
import com.lorvatia.mrj.view.ListViewForScrollView;
import com.lorvatia.mrj.view.MyEditText;
import com.lorvatia.mrj.view.MyEditText.OnFinishComposingListener;
import com.lorvatia.mrj.view.ShareWindow;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门店详情
 */
public class StoreDetailsActivity extends BaseActivity implements OnClickListener,OnCheckedChangeListener{
	String TAG = "StoreDetailsActivity";
	/**
	 * Kept as a field so the anonymous callbacks below can reach the activity, since inside them
	 * this refers to the callback.
	 */
	Context context = this;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;// 标题
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;// 分享
	
	@ViewInject(R.id.prs_store)
	PullToRefreshScrollView prs_store;
	@ViewInject(R.id.iv_ad)
	ImageView iv_ad;//顶部图片
	@ViewInject(R.id.iv_portrait)
	ImageView iv_portrait;// 头像
	@ViewInject(R.id.et_storeName)
	MyEditText et_storeName;// 门店名字
	/**
	 * Null means the page shows the user's own store; most branches in the class test this to
	 * choose parameters, response keys and which controls are editable.
	 */
	ShopOrTechnician bean;// 门店
	@ViewInject(R.id.et_addr)
	MyEditText et_addr;// 门店地址
	@ViewInject(R.id.ratingBar)
	RatingBar ratingBar;// 星级
	@ViewInject(R.id.btn_attention)
	Button btn_attention;//关注
	@ViewInject(R.id.btn_add_project)
	Button btn_add_project;// 添加项目
	@ViewInject(R.id.rg_option)
	RadioGroup rg_option;//选项组
	/**
	 * Holds the local path of the picked image until the upload replies, then is overwritten with
	 * the server path taken from the response "path" field.
	 */
	private String imgPath;

	
	@ViewInject(R.id.lv_content)
	ListViewForScrollView lv_content;
	@ViewInject(R.id.gv_photo)
	GirdViewForScrollView gv_photo;
	/**
	 * Each list is handed to its adapter at construction and is changed in place by the analysis
	 * methods. The exception is photoBeans, which analysisPhoto replaces and then passes to the
	 * adapter again through setList.
	 */
	List<ShopOrTechnician> shopOrTechnicians;
	TechnicianAdapter technicianAdapter;
	List<CommentBean> comments;
	CommentAdapter commentAdapter;
	List<PhotoBean> photoBeans;
	GvPhotoAdapter gvPhotoAdapter;
	List<ProjectList> projectLists;
	ProjectAdapter projectAdapter;
	
	/**
	 * Page number sent by the next net call; the tab switch and pull-up handlers load it from the
	 * active tab's counter first.
	 */
	int pages = 1;
	int pageSize = 10;//每页项目数
	int tab = 1;//项目：1；技师：2；照片：3；评价：4;
	/**
	 * Next page to request for each tab. A successful reply increments the counter, and an empty
	 * page past the first rolls it back. Example: comments start at 1 and become 2 after the first
	 * load; a pull-up asks for page 2 and success makes the counter 3; if that page was empty, 3 >
	 * 2, so the counter drops back to 2 and the next pull-up asks for page 2 again.
	 */
	int projectPages = 1;
	int technicianPages = 1;
	int photoPages = 1;
	int commentPages = 1;
	private CameraUtil cameraUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_details);
		ViewUtils.inject(this);
		dlg = ShowDialogUtil.getShowDialog(this,
				R.layout.dialog_progressbar, 0, 0, false);
		
		bean = (ShopOrTechnician) getIntent().getSerializableExtra("bean");// 获取门店
		if (bean != null) {//其他人
			et_storeName.setText(bean.getName() + "");
			et_addr.setText(bean.getAddress() + "");
			// starLevel must be a numeric string, since Float.parseFloat throws on anything else,
			// including null.
			ratingBar.setRating(Float.parseFloat(bean.getStarLevel()));
			new ImgLoader(context).showPic(Config.URL + "/"+bean.getLogoPath(), iv_portrait, R.drawable.icon_default);
			
			Log.i(TAG, Config.URL + "/"+bean.getLogoPath());
			// Visitors get no click handler on the logo; only the own-store branch attaches the
			// camera picker.
			iv_portrait.setOnClickListener(null);
			
			RequestParams params = new RequestParams();
			//********************************判断是否已关注
			params.addBodyParameter("userId", bean.getUid() + "");//userId 	商店userId
			params.addBodyParameter("mUserId", user==null?"":user.uid );//mUserId 	当前用户id
			// The button stays hidden until the reply reports a follow state. It remains hidden if
			// the request fails, if isAttention is neither "0" nor "1", or if the condition below
			// skips the request.
			btn_attention.setVisibility(View.INVISIBLE);
			// The null check comes first so category is only read for a signed-in user.
			if (user == null || user.category.equals("1")) {//判断依据:isAttention=0表示已关注 isAttention=1表示取消关注
				Log.i("url", Config.MY_INFO_URL + "?"
						+ "userId=" + bean.getUid() + "&mUserId="
						+ (user == null ? "" : user.uid));
				HttpUtils http2 = new HttpUtils();
				http2.send(HttpMethod.POST,
						Config.MY_INFO_URL,
						params, new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								Log.i("json", "--->enter success");
								try {
									Log.i("json", "--->"+responseInfo.result);
									// Reads data.info.isAttention. "0" makes the button offer
									// unfollow and "1" offers follow; attention() later relies on
									// this label to pick its endpoint.
									String attention = new JSONObject(responseInfo.result).getJSONObject("data").getJSONObject("info").getString("isAttention");
									if (attention.equals("0")) {
										btn_attention.setText("取消关注");
										btn_attention.setVisibility(View.VISIBLE);
									}else if (attention.equals("1")) {
										btn_attention.setText("关注");
										btn_attention.setVisibility(View.VISIBLE);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Log.i("json", "--->enter Failure");

							}
						});
			}
		} else {//我的门店
			///用户数据
			et_storeName.setText(user.name);
			et_storeName.setEnabled(true);
			// When composing ends, the field drops its background and focus, and a changed name is
			// sent through uploadData with the other profile values unchanged. The address field
			// below follows the same pattern.
			et_storeName.setOnFinishComposingListener(new OnFinishComposingListener() {
				
				@Override
				public void finishComposing() {
					et_storeName.setBackgroundDrawable(null);
					et_storeName.clearFocus();
					String storeName = et_storeName.getText().toString().trim();
					// Comparing against user.name avoids a request when nothing changed; user.name
					// is replaced only after the server accepts the update in uploadData.
					if (!storeName.equals(user.name)) {
						uploadData(user.logoPath, storeName, user.sex, user.address);
					}
				}
			});
			et_addr.setText(user.address);
			et_addr.setEnabled(true);
			et_addr.setOnFinishComposingListener(new OnFinishComposingListener() {
				
				@Override
				public void finishComposing() {
					et_addr.setBackgroundDrawable(null);
					et_addr.clearFocus();
					String address = et_addr.getText().toString().trim();
					if (!address.equals(user.address)) {
						uploadData(user.logoPath, user.name, user.sex, address);
					}
				}
			});
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", user.uid);
			// With no bean to supply starLevel, the own store's rating is fetched separately from
			// MY_INFO_URL.
			http.send(
				HttpMethod.POST,
				Config.MY_INFO_URL,
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							Log.i("json", responseInfo.result);
							ratingBar.setRating(Float.parseFloat(new JSONObject(
									responseInfo.result).getJSONObject("data")
									.getJSONObject("info").getString("starLevel")));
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
			new ImgLoader(context).showPic(Tools.getImgPath(user.logoPath), iv_portrait, R.drawable.icon_default);
			
			cameraUtil = new CameraUtil(context, StoreDetailsActivity.this);
			
			iv_portrait.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the coming upload as a logo, so onActivityResult routes it to
					// uploadData instead of addPhoto.
					isIcon = true;
					cameraUtil.toCameraPhoto(true);
				}
			});
		}
		
		shopOrTechnicians = new ArrayList<ShopOrTechnician>();
		comments = new ArrayList<CommentBean>();
		photoBeans = new ArrayList<PhotoBean>();
		projectLists = new ArrayList<ProjectList>();
		technicianAdapter = new TechnicianAdapter(context, shopOrTechnicians);
		commentAdapter = new CommentAdapter(context, comments);
		gvPhotoAdapter = new GvPhotoAdapter(context, photoBeans);
		// Photos can be deleted only on the own store; ProjectAdapter likewise receives 1 for the
		// own store and 0 for a visitor.
		gvPhotoAdapter.setDelable(bean==null);
		projectAdapter = new ProjectAdapter(context, projectLists,bean==null?1:0);

		// init wires the listeners before any load. Tabs 2–4 load once here, while projects load
		// in onResume, which runs after onCreate and again on every return, for example from
		// AddProjectActivity.
		init();
		net(2);
		net(3);
		net(4);
		// Changing the check fires onCheckedChanged, which sets tab 1, binds projectAdapter and
		// switches to pull-down-only, replacing the BOTH mode set in init.
		rg_option.check(R.id.rb_project);
		gv_photo.setVisibility(View.GONE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting to page 1 reloads the first project page; analysisProject clears the list
		// before filling it, so projects show one page at a time.
		pages=1;
		net(1);
	}
	private void init() {
		if (bean != null) {
			tv_topTitle.setText("门店详情");
		} else {
			tv_topTitle.setText("我的门店详情");
			btn_attention.setVisibility(View.GONE);
			btn_add_project.setVisibility(View.VISIBLE);
			btn_add_project.setOnClickListener(this);
		}
		// 分享
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("分享");
		btn_topRight.setOnClickListener(this);
		btn_attention.setOnClickListener(this);
		
		rg_option.setOnCheckedChangeListener(this);
		
		prs_store.setMode(Mode.BOTH);
		prs_store.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近刷新:  " + Tools.getTimeNow());
				// Pull-down clears the active tab's list and resets its counter and pages to 1
				// before reloading. Photos are not cleared because analysisPhoto replaces the
				// whole list.
				if (tab==1) {
					projectLists.clear();
					projectPages=1;
					pages=1;
					net(tab);
				}else if(tab==2){
					shopOrTechnicians.clear();
					technicianPages=1;
					pages=1;
					net(tab);
				}else if(tab==3){
					photoPages=1;
					pages=1;
					net(tab);
				}else if(tab==4){
					comments.clear();
					commentPages=1;
					pages=1;
					net(tab);
				}
				
				// Called right after the request starts, so the pull indicator closes before data
				// arrives; the progress dialog opened by net covers the wait.
				refreshView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近刷新:  " + Tools.getTimeNow());
				// Pull-up resumes from the tab's counter, which already points one past the last
				// page received.
				if (tab==1) {
					pages=projectPages;
					net(tab);
				}else if(tab==2){
					pages=technicianPages;
					net(tab);
				}else if(tab==3){
					pages=photoPages;
					net(tab);
				}else if(tab==4){
					pages=commentPages;
					net(tab);
				}
				
				refreshView.onRefreshComplete();
			}
		});
		
	}
	//跳转看大图界面
	public void clickPhoto(int position){//点击相片
		// If the last item is the "addPhoto" placeholder and the tap is on it, the camera opens
		// instead. The pre-decrement also drops the placeholder from the URL array when another
		// photo is tapped. Example: 3 photos plus the placeholder gives size 4, then 3; tapping
		// position 3 opens the camera, while tapping 1 builds 3 URLs and opens the viewer at index
		// 1. Because of short-circuiting, size stays unchanged when there is no placeholder.
		// get(size-1) needs a non-empty list.
		int size = photoBeans.size();
			if (photoBeans.get(size-1).logopath.equals("addPhoto") && --size == position) {
				// Marks the coming upload as a store photo, so onActivityResult routes it to
				// addPhoto.
				isIcon = false;
				cameraUtil.toCameraPhoto(true);
				return;
			}
			String[] imageUrls = new String[size];
			for (int i = 0; i < imageUrls.length; i++) {
				imageUrls[i] = Tools.getImgPath(photoBeans.get(i).logopath);
			}
			Intent intent = new Intent(context,ImgLookActivity.class);
			intent.putExtra("index", position);
			intent.putExtra("imageUrls", imageUrls);
			startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topRight:
			// Shares the store's own values, or the user's when viewing the own store; the link
			// carries the uid as coreId with type=2.
			ShareDialog shareDialog = new ShareDialog(context);
			shareDialog.setShare("http://ww3.sinaimg.cn/large/005P4EtZgw1evxkju11s3j303c03cmx2.jpg", bean!=null?bean.getName():user.name,
					Config.SHARE_URL + "?coreId="+(bean!=null?bean.getUid():user.uid)+"&type=2", bean!=null?bean.getAddress():user.address, null);
			shareDialog.show();
			break;
		case R.id.btn_add_project:
			Intent intent = new Intent(this, AddProjectActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_attention:// 关注
			// Without a signed-in user, the login screen opens instead of toggling the follow
			// state.
			if (user == null) {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				return;
			}
			attention();
			break;
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab restores pages from its own counter, shows the list or grid, binds its adapter
		// and sets the refresh mode. Projects and photos allow pull-down only, because they reload
		// a whole set; technicians and comments also allow pull-up paging.
		switch (checkedId) {
		case R.id.rb_project:
			tab = 1;
			pages=projectPages;
			lv_content.setVisibility(View.VISIBLE);
			gv_photo.setVisibility(View.GONE);
			lv_content.setAdapter(projectAdapter);
			prs_store.setMode(Mode.PULL_DOWN_TO_REFRESH);
			break;
		case R.id.rb_technician:
			tab = 2;
			pages=technicianPages;
			lv_content.setVisibility(View.VISIBLE);
			gv_photo.setVisibility(View.GONE);
			lv_content.setAdapter(technicianAdapter);
			prs_store.setMode(Mode.BOTH);
			break;
		case R.id.rb_photo:
			tab = 3;
			pages=photoPages;
			lv_content.setVisibility(View.GONE);
			gv_photo.setVisibility(View.VISIBLE);
			gv_photo.setAdapter(gvPhotoAdapter);
			prs_store.setMode(Mode.PULL_DOWN_TO_REFRESH);
			break;
		case R.id.rb_comment:
			tab = 4;
			pages=commentPages;
			lv_content.setVisibility(View.VISIBLE);
			gv_photo.setVisibility(View.GONE);
			lv_content.setAdapter(commentAdapter);
			prs_store.setMode(Mode.BOTH);
			break;
		case R.id.btn_topRight:
		    ShareWindow shareWindow = new ShareWindow(context);
		    shareWindow.showAtLocation(getParent().getCurrentFocus(),
		        Gravity.BOTTOM, 0, 0);
			break;
		}
	}
	
	//数据**************************
	public void net(final int tab) {
		// The stored user bean only supplies sex; "2" is sent when there is none.
		UserBean userBean = KappApplication.getInstance().getUserBean(context);
		dlg.show();
		String sex = userBean == null?"2":userBean.sex + "";
		RequestParams params = new RequestParams();
		// Creates a client with a 60000 ms timeout for this request.
		HttpUtils http = new HttpUtils(60000);
		String url = Config.STORE_URL;
		Log.d("debug", "(bean == null)?" + (bean == null));
		// Own-store requests send type, page and userId. The page stays 1 for projects and photos,
		// so only technicians and comments use pages. Visitor requests instead send uid, sex,
		// pages, pageSize and the application's longitude and latitude.
		if (bean == null) {
			url = Config.SEARCH_MY_INFO_URL;
			params.addBodyParameter("type", tab+"");//1表示项目 2 技师 3 照片 4 评论
			int page=1;
			if (tab==2||tab==4) {
				page=pages;
			}
			params.addBodyParameter("page", page+"");
			params.addBodyParameter("userId", user.uid);
			Log.i("url", url + "?" + "type=" + tab + "&page=" + page + "&userId=" + user.uid);
		} else {
			params.addBodyParameter("uid", bean.getUid() + "");
			params.addBodyParameter("sex", sex);
			params.addBodyParameter("type", tab + "");
			params.addBodyParameter("pages", pages + "");
			params.addBodyParameter("pageSize", pageSize + "");
			
			//用户位置
			params.addBodyParameter("lon", ((KappApplication)getApplication()).longitude+"");//经度
			params.addBodyParameter("lat", ((KappApplication)getApplication()).latitude+"");//纬度
		}

		http.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("json", responseInfo.result);
						if (tab==1) {
							projectPages++;
							analysisProject(responseInfo.result);
						}else if (tab==2) {
							technicianPages++;
							analysisTechnician(responseInfo.result);
						}else if (tab==4) {
							commentPages++;
							analysisComment(responseInfo.result);
						}else if (tab==3) {
							photoPages++;
							analysisPhoto(responseInfo.result);
						}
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
	 * Clears the list before parsing, so the screen empties even when parsing fails. The array key
	 * is "info" for the own store and "project" for a visitor. An empty page counts as "no more
	 * data" only when projectPages > 2, and then the counter is rolled back.
	 */
	private void analysisProject(String json) {
		projectLists.clear();
		projectAdapter.notifyDataSetChanged();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// A status other than "10001" shows the server's msg text instead of data.
			if (jsonObject.getString("status").equals("10001")) {
				JSONObject data = jsonObject.getJSONObject("data");
				JSONArray project = data.getJSONArray(bean==null?"info":"project");
				List<ProjectList> list = gson.fromJson(project.toString(), new TypeToken<List<ProjectList>>() {}.getType());
				Log.i("json", "projectPages="+projectPages);
				if ((list == null || list.size() ==0) && projectPages>2) {
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					projectPages--;
					projectAdapter.notifyDataSetChanged();// 列表已清空
					return;
				}
				projectLists.addAll(list);
				projectAdapter.notifyDataSetChanged();
			} else {
				String msg = jsonObject.getString("msg");
				Toast.makeText(context, msg + "", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends to the existing list so pull-up pages accumulate; pull-down is what clears it. An
	 * empty reply past the first page rolls technicianPages back without touching the list.
	 */
	private void analysisTechnician(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONObject data = jsonObject.getJSONObject("data");
				JSONArray mechlist = data.getJSONArray(bean==null?"info":"mechlist");
				Log.d("debug", "技师：" + mechlist.toString());
				List<ShopOrTechnician> list = gson.fromJson(mechlist.toString(), new TypeToken<List<ShopOrTechnician>>() {}.getType());
				if ((list == null || list.size() ==0) && technicianPages>2) {
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					technicianPages--;
					return;
				}
				shopOrTechnicians.addAll(list);
				technicianAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same append-and-rollback rules as technicians, reading "commentlist" for a visitor.
	 */
	private void analysisComment(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONObject data = jsonObject.getJSONObject("data");
				JSONArray mechlist = data.getJSONArray(bean==null?"info":"commentlist");
				List<CommentBean> list = gson.fromJson(mechlist.toString(), new TypeToken<List<CommentBean>>() {}.getType());
				if ((list == null || list.size() ==0) && commentPages>2) {
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					commentPages--;
					return;
				}
				comments.addAll(list);
				commentAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces photoBeans with a new list and hands it to the adapter through setList. For the own
	 * store, a result with fewer than 6 photos gets a trailing placeholder whose logopath is
	 * "addPhoto", which clickPhoto recognizes. Example: 4 photos become 5 items with the last one
	 * opening the camera; 6 photos get no placeholder.
	 */
	private void analysisPhoto(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONObject data = jsonObject.getJSONObject("data");
				JSONArray mechlist = data.getJSONArray(bean==null?"info":"photolist");
				photoBeans = gson.fromJson(mechlist.toString(), new TypeToken<List<PhotoBean>>() {}.getType());
				if (bean==null) {
					if (photoBeans.size()<6) {
						PhotoBean addPht = new PhotoBean();
						addPht.logopath = "addPhoto";
						photoBeans.add(addPht);
					}
				}
				
				Log.d("debug", "photoBeans.size="+photoBeans.size());
				gvPhotoAdapter.setList(photoBeans);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The endpoint depends on the button label: "关注" posts to ATTENTION_URL and anything else to
	 * REMOVE_ATTENTION_URL. Success flips the label, so the label is the page's only record of
	 * follow state. The method uses bean, and the button is hidden on the own store.
	 */
	@SuppressWarnings("deprecation")
	private void attention() {
		
		dlg.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", user.uid);
		params.addBodyParameter("merchantUserId", bean.getUid() + "");// 店家ID
		HttpUtils http = new HttpUtils(60000);
		String url = Config.REMOVE_ATTENTION_URL;
		if (btn_attention.getText().toString().equals("关注")) {
			url = Config.ATTENTION_URL;
		}
		http.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								if (btn_attention.getText().toString().equals("关注")) {
									btn_attention.setText("取消关注");
									Toast.makeText(context, "关注成功",
											Toast.LENGTH_SHORT).show();
								}else if (btn_attention.getText().toString().equals("取消关注")) {
									btn_attention.setText("关注");
									Toast.makeText(context, "取消关注成功",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg + "",
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
						Log.i(TAG, msg);
					}
				});
	}
	// 拍照上传
	
	private boolean isIcon = false;
	/**
	 * CameraUtil turns the request and result codes into an image path. When one is available, the
	 * file is uploaded as multipart to UPLOADIMAGE_URL and the reply is handled according to
	 * isIcon.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "========requestCode"+requestCode+"==="+"resultCode"+resultCode);
		imgPath = cameraUtil.getImgPath(requestCode, resultCode, data);
        if (imgPath != null) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("file", new File(imgPath),
					"multipart/form-data");
			HttpUtils http2 = new HttpUtils();
			http2.send(HttpMethod.POST,
					Config.UPLOADIMAGE_URL, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								if (jsonObject.getString("status").equals(
										"10001")) {
									JSONObject data = jsonObject
											.getJSONObject("data");
									Log.i(TAG, "========="+1+"======"+imgPath);
									// The logo branch shows the local bitmap at once, then saves
									// the server path as the logo through uploadData while keeping
									// name, sex and address unchanged.
									if (isIcon) {
										Log.i(TAG, "======="+2+"========"+imgPath);
										iv_portrait.setImageBitmap(BitmapFactory.decodeFile(imgPath));//拍完照暂时直接展示拍的照片，不用等待网络。
										imgPath = data
												.getString("path");
										String nickName = user.name;
										String sex = user.sex;
										String address = user.address;
										uploadData(imgPath, nickName, sex, address);
									}else {
										imgPath = data
												.getString("path");
										addPhoto(imgPath);
									}

								} else {
									String msg = jsonObject
											.getString("msg");
									Toast.makeText(context,
											msg + "",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
						}
					});
		} else if (CameraUtil.CROP == requestCode) {
        	Toast.makeText(context, "对不起操作失败！请重试", Toast.LENGTH_SHORT).show();
		}
	}
	//添加照片
	private void addPhoto(String imgPath){
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		params.addBodyParameter("logPaths", imgPath);
		params.addBodyParameter("type", "1");//添加
		
		http.send(
				HttpMethod.POST,
				Config.PHOTO_MNG_URL,
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							Log.i("json", responseInfo.result);
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								Toast.makeText(context, "添加图片成功", Toast.LENGTH_SHORT).show();
								net(3);
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context,
										msg + "", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(HttpException error,
							String msg) {
					}
				});
	}
	// 数据同步*****************************************************************************
	// 用户数据**************************************************
	private void uploadData(final String headPath, final String nickName,
			final String sex, final String address) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", user.uid);
		params.addBodyParameter("logoPath", headPath);
		params.addBodyParameter("name", nickName);
		params.addBodyParameter("sex", sex);
		params.addBodyParameter("address", address);
		Log.i("url", Config.UPDATE_USER_URL + "?uid="
				+ user.uid + "&logPath=" + headPath + "&name=" + nickName
				+ "&sex=" + sex + "&address=" + address);
		HttpUtils http = new HttpUtils();
		try {
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		http.send(HttpMethod.POST, Config.UPDATE_USER_URL,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// Dismissed before parsing so the dialog closes even if the reply is
							// malformed.
							dlg.dismiss();
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								user.logoPath = headPath;
								user.name = nickName;
								user.sex = sex;
								user.address = address;

								MyCenterFragment.user.logoPath = headPath;
								MyCenterFragment.user.name = nickName;
								MyCenterFragment.user.sex = sex;
								MyCenterFragment.user.address = address;
								MyCenterFragment.isReLoadUser = false;
								DbUtils db = DbUtils.create(StoreDetailsActivity.this);
								try {
									// deleteAll followed by save leaves the table holding this
									// single user row.
									db.deleteAll(UserBean.class);
									db.save(user);
								} catch (DbException e) {
									e.printStackTrace();
								}
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(StoreDetailsActivity.this,
										msg + "", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						// Closes the dialog and shows the error message; the local profile keeps
						// its old values.
						StoreDetailsActivity.this.dlg.dismiss();
						Toast.makeText(StoreDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}
}
