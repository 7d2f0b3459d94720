/*
 * Shows a technician's profile with three tabs (service projects, photos, comments), either for
 * another account passed in as the "bean" extra or, when that extra is absent, for the logged-in
 * user, whose name, address, portrait and photos can then be edited. onCreate fills the header,
 * fires an info request and loads photos and comments; onResume reloads projects; the radio group
 * and pull-to-refresh also go through net(tab), which sends each response to the matching analysis
 * method. The fields tab, pages and the per-tab page counters are shared by all these paths, so
 * net uses whatever page was set just before it runs. A camera image is uploaded first, then
 * either saved as the portrait through uploadData or added to the gallery through addPhoto,
 * depending on isIcon. Checked projects are gathered by next and passed to OrderPayActivity.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.CommentAdapter;
import com.lorvatia.mrj.adapter.GvPhotoAdapter;
import com.lorvatia.mrj.adapter.ProjectAdapter;
import com.lorvatia.mrj.bean.CommentBean;
import com.lorvatia.mrj.bean.PhotoBean;
import com.lorvatia.mrj.bean.ProjectBean;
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
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianDetailActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;

	@ViewInject(R.id.btn_next)
	Button btn_next;

	@ViewInject(R.id.iv_ad)
	ImageView iv_ad;
	@ViewInject(R.id.et_storeName)
	MyEditText et_storeName;
	@ViewInject(R.id.tv_grade)
	TextView tv_grade;
	@ViewInject(R.id.tv_isDoor)
	TextView tv_isDoor;
	@ViewInject(R.id.et_addr)
	MyEditText et_addr;
	@ViewInject(R.id.ratingBar)
	RatingBar ratingBar;
	@ViewInject(R.id.btn_attention)
	Button btn_attention;
	@ViewInject(R.id.btn_add_project)
	Button btn_add_project;
	@ViewInject(R.id.rg_option)
	RadioGroup rg_option;
	@ViewInject(R.id.lv_content)
	ListViewForScrollView lv_content;
	@ViewInject(R.id.gv_photo)
	GirdViewForScrollView gv_photo;
	@ViewInject(R.id.prs_store)
	PullToRefreshScrollView prs_store;

	/**
	 * Backing list of commentAdapter; each comment page is appended to it, and only pull-down
	 * refresh clears it.
	 */
	List<CommentBean> comments;
	CommentAdapter commentAdapter;
	GvPhotoAdapter gvPhotoAdapter;
	ProjectAdapter projectAdapter;
	@ViewInject(R.id.tb_select)
	ToggleButton tb_select;
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.cb_isDoor)
	CheckBox cb_isDoor;
	@ViewInject(R.id.layout_next)
	View layout_next;
	@ViewInject(R.id.tv_num)
	TextView tv_num;
	@ViewInject(R.id.iv_portrait)
	ImageView iv_portrait;
	@ViewInject(R.id.isDoor)
	TextView isDoor;

	ShopOrTechnician bean;
	/**
	 * Rebuilt by next on each press from the checked rows, then sent to OrderPayActivity.
	 */
	List<ProjectBean> selectProjectBeanList;
	/**
	 * Backing list of projectAdapter; each project response empties it and fills it again.
	 */
	List<ProjectList> projectLists;
	/**
	 * Each photo response replaces this list rather than changing it, and the new list reaches the
	 * adapter through setList; on the own page it may end with an "addPhoto" marker entry.
	 */
	List<PhotoBean> photoBeans;
	/**
	 * Page number sent by the next net call; tab switches and pull-up copy a tab's own counter
	 * into it, and net forces it to 1 for projects and photos.
	 */
	int pages = 1;
	int pageSize = 10;
	Context context = this;
	/**
	 * Selected tab: 1 projects, 2 photos, 3 comments; it stays 0 until the radio group is first
	 * checked in onCreate, and pull-to-refresh does nothing while it is 0.
	 */
	int tab = 0;
	String TAG = "TechnicianDetailActivity";
	/**
	 * Next page to request for each tab; only projectPages and commentPages are advanced after a
	 * response, and commentPages is stepped back when a page comes back empty.
	 */
	int projectPages = 1;
	int photoPages = 1;
	int commentPages = 1;
	/**
	 * Count of checked project boxes, recomputed from zero by checkProject.
	 */
	int checkNum = 0;
	/**
	 * Tells onActivityResult whether the camera image is the portrait (true) or a new gallery
	 * photo (false); set just before each camera launch.
	 */
	private boolean isIcon = false;

	/**
	 * Opens the camera when the tapped cell is the trailing "addPhoto" marker; otherwise opens
	 * ImgLookActivity at the tapped index with the URLs of the real photos.
	 */
	public void clickPhoto(int position) {
		// The pre-decrement runs only when the last entry is the marker, so size then counts real
		// photos only: with 2 photos plus the marker, size becomes 2, position 2 opens the camera,
		// and positions 0 and 1 preview a two-URL array.
		int size = photoBeans.size();
		// 最后一项为添加按钮时不计入预览图片
		if (photoBeans.get(size - 1).logopath.equals("addPhoto") && (--size == position)) {
			// Marks the coming upload as a gallery photo rather than the portrait.
			isIcon = false;
			cameraUtil.toCameraPhoto(true);
		} else {
			String[] imageUrls = new String[size];
			for (int i = 0; i < imageUrls.length; i++) {
				imageUrls[i] = Tools.getImgPath(photoBeans.get(i).logopath);
			}
			Intent intent = new Intent(context, ImgLookActivity.class);
			// The tapped position is a valid index into imageUrls because the marker, when
			// present, is always the last entry.
			intent.putExtra("index", position);
			intent.putExtra("imageUrls", imageUrls);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.technician_detail);
		// Binds every @ViewInject field; no view below is touched before this call.
		ViewUtils.inject(this);

		// 等待
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		selectProjectBeanList = new ArrayList<ProjectBean>();

		// A passed bean means someone else's page; null means the own page, and the else branch
		// then depends on user being set.
		bean = (ShopOrTechnician) getIntent().getSerializableExtra("bean");
		if (bean != null) {
			et_storeName.setText(bean.getName() + "");
			et_addr.setText(bean.getAddress() + "");
			ratingBar.setRating(Float.parseFloat(bean.getStarLevel()));
			// 判断登陆账户是否已关注该机构或是技师
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", bean.getUid() + "");
			// mUserId lets the server say whether the viewer follows this account; a guest sends
			// an empty string.
			params.addBodyParameter("mUserId", null == user ? "" : user.uid);
			// Kept hidden until the response decides which label, if any, to show.
			btn_attention.setVisibility(View.INVISIBLE);
			Log.i("url"
					, Config.MY_INFO_URL + "?userId=" + bean.getUid()
					+ "&mUserId=" + (null == user ? "" : user.uid));
			HttpUtils http2 = new HttpUtils();
			http2.send(HttpRequest.HttpMethod.POST, Config.MY_INFO_URL, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								Log.i("json", responseInfo.result);
								// Only guests and accounts of category "1" get a follow button;
								// any other category hides it.
								if ((null == user) ||
										user.category.equals("1")) {
									String attention = new JSONObject(responseInfo.result).getJSONObject("data")
											.getJSONObject("info").getString("isAttention");//判断是否关注
									// isAttention "0" shows the "取消关注" label and "1" shows "关注";
									// attention() later reads this label to choose its endpoint.
									if (attention.equals("0")) {
										btn_attention.setText("取消关注");
										btn_attention.setVisibility(View.VISIBLE);
									} else if(attention.equals("1")) {
										btn_attention.setText("关注");
										btn_attention.setVisibility(View.VISIBLE);
									}
								} else {
									btn_attention.setVisibility(View.GONE);
								}
								// National level codes 1 to 5 map to grade titles; any other code
								// leaves tv_grade as it was.
								bean.setNationalLevel(new JSONObject(responseInfo.result)
										.getJSONObject("data").getJSONObject("info").getString("nationalLevel"));//等级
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
								bean.setIsCome(new JSONObject(responseInfo.result)
										.getJSONObject("data").getJSONObject("info").getString("isCome"));//是否上门
								// Here "0" clears the door-service label; the own-page branch
								// below only ever sets it.
								if(bean.getIsCome().equals("0")) {
									tv_isDoor.setText("");
								} else if(bean.getIsCome().equals("1")) {
									tv_isDoor.setText("可上门");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
			// The info request is asynchronous, so this logs the values carried in with the
			// intent, not those from the response.
			Log.i(TAG, bean.getNationalLevel() + "===" + bean.getIsCome());

			// The portrait shows the default icon while loading and again if loading fails.
			BitmapUtils bitmapUtils = new BitmapUtils(context);
			BitmapDisplayConfig config = new BitmapDisplayConfig();
			config.setLoadingDrawable(context.getResources().getDrawable(R.drawable.icon_default));
			config.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.icon_default));
			bitmapUtils.display(iv_portrait, Config.URL + "/" + bean.getLogoPath(), config);
			Log.i(TAG, Config.URL + "/" + bean.getLogoPath());
		} else {
			// On the own page the follow button is never shown, so attention() is reached only
			// with a bean.
			btn_attention.setVisibility(View.GONE);
			et_storeName.setText(user.name);
			et_storeName.setEnabled(true);
			// The name is saved when composing finishes, and only if the trimmed text differs from
			// the stored name; the other fields are resent unchanged because uploadData always
			// posts all four.
			et_storeName.setOnFinishComposingListener(new MyEditText.OnFinishComposingListener() {
				@Override
				public void finishComposing() {
					et_storeName.setBackgroundDrawable(null);
					et_storeName.clearFocus();
					String str = et_storeName.getText().toString().trim();
					if (!str.equals(user.name)) {
						uploadData(user.logoPath, str, user.sex, user.address);
					}
				}
			});
			et_addr.setText(user.address);
			et_addr.setEnabled(true);
			// Same save-on-finish rule as the name, applied to the address.
			et_addr.setOnFinishComposingListener(new MyEditText.OnFinishComposingListener() {
				@Override
				public void finishComposing() {
					et_addr.setBackgroundDrawable(null);
					et_addr.clearFocus();
					String str = et_addr.getText().toString().trim();
					if (!str.equals(user.address)) {
						uploadData(user.logoPath, user.name, user.sex, str);
					}
				}
			});

			// Uses the shared http instance; the response gives star level, grade and door service
			// for the own page.
			RequestParams	paramsStore = new RequestParams();
			paramsStore.addBodyParameter("userId", user.uid);
			http.send(HttpRequest.HttpMethod.POST, Config.MY_INFO_URL, paramsStore,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								Log.i("json", responseInfo.result);
								ratingBar.setRating(Float.parseFloat(new JSONObject(responseInfo.result)
								.getJSONObject("data").getJSONObject("info").getString("starLevel")));
								String nationalLevel = new JSONObject(responseInfo.result)
								.getJSONObject("data").getJSONObject("info").getString("nationalLevel");
								if (nationalLevel.equals("1")) {
									tv_grade.setText("初级");
								} else if (nationalLevel.equals("2")) {
									tv_grade.setText("中级");
								} else if (nationalLevel.equals("3")) {
									tv_grade.setText("高级");
								} else if (nationalLevel.equals("4")) {
									tv_grade.setText("技师");
								} else if (nationalLevel.equals("5")) {
									tv_grade.setText("高级技师");
								}
								String isCom = new JSONObject(responseInfo.result)
								.getJSONObject("data").getJSONObject("info").getString("isCome");
								if(isCom.equals("1")) {
									tv_isDoor.setText("可上门");
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
			new ImgLoader(context).showPic(Tools.getImgPath(user.logoPath), iv_portrait, R.drawable.icon_default);
			// cameraUtil is created only on the own page, where both camera launches (the portrait
			// tap and the photo marker) can happen.
			cameraUtil = new CameraUtil(context, this);
			iv_portrait.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the coming upload as the portrait.
					isIcon = true;
					cameraUtil.toCameraPhoto(true);
				}
			});
		}
		comments = new ArrayList<CommentBean>();
		photoBeans = new ArrayList<PhotoBean>();
		projectLists = new ArrayList<ProjectList>();

		commentAdapter = new CommentAdapter(context, comments);
		gvPhotoAdapter = new GvPhotoAdapter(context, photoBeans);
		// Photo deletion is offered only on the own page; the project adapter gets mode 0 for
		// another's page and 1 for the own page.
		gvPhotoAdapter.setDelable(bean == null);
		projectAdapter = new ProjectAdapter(context, projectLists, bean != null ? 0 : 1);

		// init must run before rg_option.check so that the radio listener is already registered
		// and sets tab to 1 with the project adapter.
		init();
		// net takes the tab as a parameter, so these loads don't depend on the tab field, which is
		// still 0 here.
		net(2);// 照片
		net(3);// 评论
		rg_option.check(R.id.rb_project);
		gv_photo.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Projects reload on every resume, including right after onCreate and after coming back
		// from another screen such as AddProjectActivity.
		pages = 1;
		net(1);// 项目
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 上传信息
	 * @param headPath
	 * @param nickName
	 * @param sex
	 * @param address
	 */
	private void uploadData(final String headPath, final String nickName,
			final String sex, final String address) {
		// Posts all four profile fields; on status "10001" it copies them into user, into the
		// static MyCenterFragment.user and into the database.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", user.uid);
		params.addBodyParameter("logoPath", headPath);
		params.addBodyParameter("name", nickName);
		params.addBodyParameter("sex", sex);
		params.addBodyParameter("address", address);
		Log.i("url", Config.UPDATE_USER_URL
				+ "?uid=" + user.uid
				+ "&logPath=" + headPath
				+ "&name=" + nickName
				+ "&sex=" + sex
				+ "&address=" + address);
		HttpUtils http = new HttpUtils();
		// A failure to show the dialog is caught so that the request is still sent.
		try {
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, Config.UPDATE_USER_URL,
				params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							dlg.dismiss();
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								user.logoPath = headPath;
								user.name = nickName;
								user.sex = sex;
								user.address = address;

								// 修改MyCenterFragment数据源
								MyCenterFragment.user.logoPath = headPath;
								MyCenterFragment.user.name = nickName;
								MyCenterFragment.user.sex = sex;
								MyCenterFragment.user.address = address;
								// MyCenterFragment already has the new values, so it is told not
								// to reload the user.
								MyCenterFragment.isReLoadUser = false;

								DbUtils db = DbUtils.create(context);
								try {
									// Deleting every row first leaves exactly one stored UserBean.
									db.deleteAll(UserBean.class);
									db.save(user);
								} catch (DbException e) {
									e.printStackTrace();
								}
							} else {
								// Any other status shows the server's msg text.
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_add_project:
				Intent intent = new Intent(context, AddProjectActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_attention:
				// A guest is sent to login instead of following.
				if (null == user) {
					intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
				} else {
					attention();
				}
				break;
			case R.id.btn_topRight:
				ShareDialog shareDialog = new ShareDialog(context);
				// Shares the viewed account's name, id and address, or the own ones when no bean
				// is set; the share link carries type=2.
				shareDialog.setShare(
						"http://ww3.sinaimg.cn/large/005P4EtZgw1evxkju11s3j303c03cmx2.jpg", "个人主页："
								+ (bean != null ? bean.getName() : user.name),
								Config.SHARE_URL + "?coreId=" + (bean != null ? bean.getUid() : user.uid) + "&type=2",
								(bean != null ? bean.getAddress() : user.address), null);
				shareDialog.show();
				break;
			case R.id.btn_next:
				next();
				break;
		}
	}

	/**
	 * Sets the title and which controls appear on the own page versus another's, and wires the
	 * listeners; it relies on the views already being injected.
	 */
	private void init() {
		if (null != bean) {
			tv_topTitle.setText("技师详情");
			// Selecting projects is offered on another's page to guests and category "1" accounts
			// only, the same rule as the follow button.
			if ((null == user) || user.category.equals("1")) {
				tb_select.setVisibility(View.VISIBLE);
			} else {
				tb_select.setVisibility(View.GONE);
			}
		} else {
			tv_topTitle.setText("我的详情");
			btn_add_project.setVisibility(View.VISIBLE);
			btn_add_project.setOnClickListener(this);
			tb_select.setVisibility(View.GONE);
		}
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("分享");
		btn_topRight.setOnClickListener(this);

		btn_attention.setOnClickListener(this);
		rg_option.setOnCheckedChangeListener(this);
		btn_next.setOnClickListener(this);
		// The mode starts as BOTH, but each tab switch changes it, and only the comments tab keeps
		// pull-up.
		prs_store.setMode(PullToRefreshBase.Mode.BOTH);
		prs_store.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近刷新:  " + Tools.getTimeNow());
				// Pull-down restarts the current tab at page 1; projects and comments are cleared
				// first, while photos are replaced as a whole by the response anyway.
				if (tab == 1) {// 项目
					projectLists.clear();
					projectPages = 1;
					pages = 1;
					net(tab);
				} else if (tab == 2) {// 照片
					photoPages = 1;
					pages = 1;
					net(tab);
				} else if (tab == 3) {// 评论
					comments.clear();
					commentPages = 1;
					pages = 1;
					net(tab);
				}
				// Finished at once rather than when the request returns; the dialog shown by net
				// covers the wait.
				refreshView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近刷新:  " + Tools.getTimeNow());
				// Pull-up asks for the tab's stored next page, but net forces page 1 for projects
				// and photos, so only comments move on; after page 1 of comments commentPages is
				// 2, so this requests page 2.
				if (tab == 1) {// 项目
					pages = projectPages;
					net(tab);
				} else if (tab == 2) {// 照片
					pages = photoPages;
					net(tab);
				} else if (tab == 3) {// 评论
					pages = commentPages;
					net(tab);
				}
				refreshView.onRefreshComplete();
			}
		});

		tb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A guest can't start selecting: unchecking the toggle fires this listener again
				// with false, which leaves selection mode, and login opens.
				if (isChecked && (null == user)) {
					tb_select.setChecked(false);
					Intent login = new Intent(context, LoginActivity.class);
					startActivity(login);
				} else {
					// Selection mode makes project rows checkable and shows the bar with the count
					// and next button.
					projectAdapter.setCheckable(isChecked);
					layout_next.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.rb_project:
				tab = 1;
				// Going back to projects restores that tab's page and shows the select toggle
				// under the same rule as init.
				pages = projectPages;
				lv_content.setVisibility(View.VISIBLE);
				gv_photo.setVisibility(View.GONE);
				lv_content.setAdapter(projectAdapter);
				if ((null != bean) && ((null == user) || user.category.equals("1"))) {
					tb_select.setVisibility(View.VISIBLE);
				}
				prs_store.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				// Unchecking fires the toggle listener, which turns off checkable rows and hides
				// the next bar.
				tb_select.setChecked(false);
				break;
			case R.id.rb_photo:
				tab = 2;
				// The photo tab hides the select toggle and the next bar, since selecting applies
				// to projects only.
				pages = photoPages;
				lv_content.setVisibility(View.GONE);
				gv_photo.setVisibility(View.VISIBLE);
				gv_photo.setAdapter(gvPhotoAdapter);
				tb_select.setVisibility(View.GONE);
				layout_next.setVisibility(View.GONE);
				prs_store.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				break;
			case R.id.rb_comment:
				tab = 3;
				lv_content.setVisibility(View.VISIBLE);
				gv_photo.setVisibility(View.GONE);
				lv_content.setAdapter(commentAdapter);
				// The comments tab resumes at its own stored page and keeps pull-up for paging.
				pages = commentPages;
				tb_select.setVisibility(View.GONE);
				layout_next.setVisibility(View.GONE);
				prs_store.setMode(PullToRefreshBase.Mode.BOTH);
				break;
		}
	}

	/**
	 * Posts a page request for the given tab and sends the response by the tab captured at call
	 * time, so a tab switch during the request doesn't send it to the wrong parser.
	 */
	public void net(final int tab) {
		UserBean userBean = KappApplication.getInstance().getUserBean(context);
		dlg.show();
		// Projects and photos are always requested from page 1; only comments use the stored page.
		if(tab < 3) {
			pages = 1;
		}
		RequestParams params = new RequestParams();
		HttpUtils http2 = new HttpUtils();
		String url = Config.SEARCH_MY_INFO_URL;
		// Tab 1 sends type 1, while tabs 2 and 3 send types 3 and 4.
		params.addBodyParameter("type", tab > 1 ? ((tab + 1) + "") : (tab + ""));
		params.addBodyParameter("page", pages + "");
		// A null bean means the own page, which needs user to be set.
		String id = bean != null ? bean.getUid() + "" : user.uid;
		params.addBodyParameter("userId", id);
		Log.i("url", url
				 + "?type=" + (tab > 1 ? ((tab + 1) + "") : (tab + ""))
				 + "&page=" + pages
				 + "&userId=" + id);
		http2.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i(TAG, msg);
						dlg.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("json", responseInfo.result);
						if (tab == 1) {
							// The counter is advanced on any reply, before parsing;
							// analysisComment steps it back if the page was empty.
							projectPages ++;
							analysisProject(responseInfo.result);
						} else if (tab == 3) {
							commentPages ++;
							analysisComment(responseInfo.result);
						} else if (tab == 2) {
							analysisPhoto(responseInfo.result);
						}
						dlg.dismiss();
					}
				});
	}
	/**
	 * 解析项目
	 * @param json
	 */
	private void analysisProject(String json) {
		// The list is emptied before the status check, so an error response leaves the project tab
		// empty.
		projectLists.clear();
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONArray mechlist = jsonObject.getJSONObject("data").getJSONArray("info");
				Gson gson = new Gson();
				List<ProjectList> projectListss = gson
						.fromJson(
								mechlist.toString(),
								new TypeToken<List<ProjectList>>() {
								}.getType());
				projectLists.addAll(projectListss);
				Log.d("debug","list.size()=" + projectListss.size());
				projectAdapter.notifyDataSetChanged();
				// A fresh list also resets selection: the toggle is unchecked, the count shows 0
				// and the next bar is hidden.
				tb_select.setChecked(false);
				tv_num.setText("0");
				layout_next.setVisibility(View.GONE);
			} else {
				String msg = jsonObject.getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Appends one page of comments; replies whose status is not "10001" are ignored without a
	 * message.
	 */
	private void analysisComment(String json) {
		try {

			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONArray mechlist = jsonObject.getJSONObject("data")
						.getJSONArray("info");
				if(mechlist.length() > 0) {
					List<CommentBean> comments = gson.fromJson(mechlist
							.toString(),
							new TypeToken<List<CommentBean>>() {}
							.getType());
					this.comments.addAll(comments);
					commentAdapter.notifyDataSetChanged();
				} else {
					// commentPages was already advanced: if page 1 comes back empty it is 2, so no
					// "无更多数据" toast appears and it drops back to 1; an empty page 2 leaves it at
					// 3, shows the toast and drops to 2, so the next pull-up asks for page 2
					// again.
					if (commentPages != 2) {
						Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					}
					commentPages --;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void analysisPhoto(String json) {
		try {

			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getString("status").equals("10001")) {
				JSONArray mechlist = jsonObject.getJSONObject("data")
						.getJSONArray("info");
				// The field now points at a new list, so setList below is what lets the adapter
				// see it, and clickPhoto reads this same list.
				photoBeans = gson.fromJson(mechlist.toString(),
						new TypeToken<List<PhotoBean>>() {}
						.getType());
				Log.d("debug","photoBeans.size=" + photoBeans.size());
				if (bean == null) { // 自己查看数据
					// On the own page an "addPhoto" marker is appended while fewer than three
					// photos came back, so the add button disappears once three are shown.
					if (photoBeans.size() < 3) {
						PhotoBean addPht = new PhotoBean();
						addPht.logopath = "addPhoto";
						photoBeans.add(addPht);
					}
				}
				Log.d("debug","photoBeans.size=" + photoBeans.size());
				gvPhotoAdapter.setList(photoBeans);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关注
	 */
	private void attention() {
		// Chooses follow or unfollow by the button's current label and flips the label on success;
		// the label is the only follow state this screen keeps.
		dlg.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", user.uid);
		// bean is set here because the follow button is shown only on another's page.
		params.addBodyParameter("merchantUserId", bean.getUid() + "");
		// A 60000 ms timeout is given for this request.
		HttpUtils http = new HttpUtils(60000);
		String url = Config.REMOVE_ATTENTION_URL;
		if(btn_attention.getText().toString().equals("关注")) {
			url = Config.ATTENTION_URL;
		}
		http.send(HttpRequest.HttpMethod.POST,
				url,
				params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								if(btn_attention.getText().toString().equals("关注")) {
									btn_attention.setText("取消关注");
									Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
								} else if(btn_attention.getText().toString().equals("取消关注")) {
									btn_attention.setText("关注");
									Toast.makeText(context, "取消关注成功", Toast.LENGTH_SHORT).show();
								}
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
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

	/**
	 * Recounts the checked boxes over the row views now in lv_content and their inner lists, and
	 * shows the total in tv_num.
	 */
	public void checkProject() { // 项目
		checkNum = 0;
		for (int i = 0; i < lv_content.getChildCount(); i++) {
			ListView listview = (ListView) lv_content.getChildAt(i)
					.findViewById(R.id.lv_itemContent);
			for (int j = 0; j < listview.getChildCount(); j++) {
				CheckBox cb_choose = (CheckBox) listview.getChildAt(j)
						.findViewById(R.id.cb_choose);
				if (cb_choose.isChecked()) {
					checkNum ++;
				}
			}
			// Written after each outer row, so the last write holds the full total.
			tv_num.setText(checkNum + "");
		}
	}

	/**
	 * Maps each checked box back to its ProjectBean by child index, which depends on child i of
	 * lv_content showing projectLists entry i and child j of its inner list showing entry j.
	 */
	private void next() {
		selectProjectBeanList.clear();
		for (int i = 0; i < lv_content.getChildCount(); i++) {
			ListView listview = (ListView) lv_content.getChildAt(i)
					.findViewById(R.id.lv_itemContent);
			for (int j = 0; j < listview.getChildCount(); j++) {
				CheckBox cb_choose = (CheckBox) listview.getChildAt(j)
						.findViewById(R.id.cb_choose);
				if (cb_choose.isChecked()) {
					// projectId is filled from id before the bean is passed on to
					// OrderPayActivity.
					projectLists.get(i).projectlist.get(j).setProjectId(
							projectLists.get(i).projectlist.get(j).getId());
					selectProjectBeanList.add(projectLists.get(i).projectlist.get(j));
				}
			}
		}
		// With nothing checked it only shows a prompt and stays on this screen.
		if(selectProjectBeanList.size() == 0) {
			Toast.makeText(context, "请选择项目", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(context, OrderPayActivity.class);
			// The cast holds because selectProjectBeanList is an ArrayList.
			intent.putExtra("shopOrTechnician", bean);
			intent.putExtra("projectBeans",
					(Serializable) selectProjectBeanList);
			startActivity(intent);
		}
	}

	private CameraUtil cameraUtil;
	/**
	 * Holds the local image path from the camera, then the server path once the upload succeeds.
	 */
	private String imgPath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getImgPath gives the local image path, or null when nothing usable came back.
		imgPath = cameraUtil.getImgPath(requestCode, resultCode, data);
		Log.i(TAG, "========requestCode" + requestCode + "===resultCode"
				+ resultCode);
		Log.d(TAG, "imgPath=" + (imgPath == null));
		if(imgPath != null) {
			RequestParams params = new RequestParams();
			// The image goes as a multipart file part named "file".
			params.addBodyParameter("file", new File(imgPath),
					"multipart/form-data");

			HttpUtils http2 = new HttpUtils();
			dlg.show();
			http2.send(HttpRequest.HttpMethod.POST, Config.UPLOADIMAGE_URL, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dlg.dismiss();
							Log.i(TAG, responseInfo.result);
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								if (jsonObject.getString("status").equals("10001")) {
									JSONObject data = jsonObject.getJSONObject("data");
									Log.d(TAG, "图片上传成功 ,isIcon=" + isIcon);
									if(isIcon){
										// The local file must be decoded before imgPath is
										// replaced with the server path on the next line.
										iv_portrait.setImageBitmap(BitmapFactory
												.decodeFile(imgPath));

										imgPath = data.getString("path");
										// The server path becomes the new logoPath; the name, sex
										// and address are resent unchanged.
										uploadData(imgPath, user.name, user.sex, user.address);
									} else {
										imgPath = data.getString("path");
										// A gallery image is uploaded first and then added to the
										// photo list through a second request.
										addPhoto(imgPath);
									}
								} else {
									String msg = jsonObject.getString("msg");
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Log.i("json", "onFailure");
							dlg.dismiss();
						}
					});
		} else {
			// Only a failed crop step gets a message; other empty results pass without one.
			if (CameraUtil.CROP == requestCode) {
				Toast.makeText(context, "对不起操作失败！请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 添加图片
	 * @param imgPath
	 */
	private void addPhoto(String imgPath) {
		// Adds an uploaded file's server path to the gallery (type "1") and, on success, reloads
		// the photo tab from page 1.
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		params.addBodyParameter("logPaths", imgPath);
		params.addBodyParameter("type", "1");
		HttpUtils http2 = new HttpUtils();
		dlg.show();
		http2.send(HttpRequest.HttpMethod.POST, Config.PHOTO_MNG_URL,
				params, new RequestCallBack<String>() {
					@Override public void onSuccess(ResponseInfo<String> responseInfo) {
						dlg.dismiss();
						try {
							Log.i("json", responseInfo.result);
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								Toast.makeText(context, "添加图片成功", Toast.LENGTH_SHORT).show();
								pages = 1;
								net(2);
							} else {
								String msg = jsonObject.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
					}
				});
	}

}
