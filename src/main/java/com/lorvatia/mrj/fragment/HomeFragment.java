/*
 * Home screen that chooses one of two layouts from the stored user's category and fills it from
 * the server. Guests and category "1" users get a search button, three shortcut images and an
 * auto-scrolling ad banner built from imageUrlList. Category "3" and "2" users get an order
 * calendar filled by myOrderNet, or for "2" by storeOrderNet for the day picked in rg_date, plus a
 * single ad image. Banner URLs and the single image path are static, so they outlive this instance
 * and getAdvertiseImg runs only when they are empty. Orders reload on every onResume and on
 * pull-to-refresh.
 */
package com.lorvatia.mrj.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.activity.AddOrderActivity;
import com.lorvatia.mrj.activity.DiscountCouponActivity;
import com.lorvatia.mrj.activity.NearbyActivity;
import com.lorvatia.mrj.activity.ReservationBeautyActivity;
import com.lorvatia.mrj.activity.SearchActivity;
import com.lorvatia.mrj.adapter.ImagePagerAdapter;
import com.lorvatia.mrj.bean.MyOrderTableBean;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.CalendarTableView;
import com.lorvatia.mrj.view.CircleFlowIndicator;
import com.lorvatia.mrj.view.ViewFlow;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning caused by inflating the layout with a null parent in onCreateView.
 */
@SuppressLint("InflateParams")
public class HomeFragment extends Fragment {
	/**
	 * Set in onActivityCreated; it is null before that and is used by every click handler and
	 * request callback.
	 */
	private Context					context;

	private ImagePagerAdapter		imgAdapter;

	private ViewFlow				mViewFlow;
	private CircleFlowIndicator		mFlowIndicator;
	private LinearLayout			ll_store;
	/**
	 * Assigned only for categories "3" and "2"; the order callbacks write into it, so order loads
	 * must stay limited to those categories.
	 */
	CalendarTableView				calendartableview;

	private Button					btn_addOrder;
	private RadioGroup				rg_date;

	/**
	 * Static, so the URLs survive re-creation of the fragment; onActivityCreated reuses a
	 * non-empty list instead of fetching again.
	 */
	public static ArrayList<String>	imageUrlList		= new ArrayList<String>();
	private UserBean				user;
	private View					layout_user;
	private View					layout_technician;
	PullToRefreshScrollView			prs_home;
	private ImageView				iv_ad;
	/**
	 * Static ad image path for users outside the customer case; a null or empty value triggers
	 * getAdvertiseImg.
	 */
	public static String			imgUrl;
	private ImageView				iv_topRight;
	String							TAG					= "HomeFragment";
	/**
	 * One list instance reused for every load: each response clears and refills it, then hands it
	 * to calendartableview.
	 */
	List<MyOrderTableBean>			myOrderTableBeans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so it exists before onResume, which runs after onCreate, starts the first
		// order request.
		myOrderTableBeans = new ArrayList<MyOrderTableBean>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All view lookups below rely on getView(), which is only available after onCreateView has
		// returned.
		context = getActivity();

		// 顶部标题栏
		getView().findViewById(R.id.iv_topLeft).setVisibility(View.GONE);
		((TextView) getView().findViewById(R.id.tv_topTitle)).setText("理师师");

		layout_user = getView().findViewById(R.id.layout_user);
		layout_technician = getView().findViewById(R.id.layout_technician);
		prs_home = (PullToRefreshScrollView) getView().findViewById(R.id.prs_home);
		// May be null when nothing is stored; the layout choice below handles that case.
		user = KappApplication.getInstance().getUserBean(context);
		// No user, a null or empty uid, or category "1" all select the customer layout.
		// getAdvertiseImg and its callback repeat this exact test, so all three must be changed
		// together.
		if (user == null || user.uid == null || user.uid.equals("") || user.category.equals("1")) {
			layout_user.setVisibility(View.VISIBLE);
			layout_technician.setVisibility(View.GONE);

			iv_topRight = (ImageView) getView().findViewById(R.id.iv_topRight);
			iv_topRight.setVisibility(View.VISIBLE);
			iv_topRight.setImageDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.search));
			iv_topRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, SearchActivity.class));
				}
			});
			mViewFlow = (ViewFlow) getView().findViewById(R.id.viewflow);
			mFlowIndicator = (CircleFlowIndicator) getView().findViewById(R.id.viewflowindic);

			// Cached URLs are reused directly. With three URLs the adapter loops forever, and with
			// one it does not loop. An empty list is fetched instead, and the callback builds the
			// adapter.
			if (imageUrlList != null && imageUrlList.size() != 0) {
				imgAdapter = new ImagePagerAdapter(context, imageUrlList).setInfiniteLoop(
						imageUrlList.size() > 1 ? true : false);
				initAdBanner();
			} else {
				getAdvertiseImg();
			}

			((ImageView) getView().findViewById(R.id.iv_reservation_beauty)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, ReservationBeautyActivity.class));
				}
			});
			((ImageView) getView().findViewById(R.id.iv_nearby)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, NearbyActivity.class));
				}
			});
			((ImageView) getView().findViewById(R.id.iv_discount_coupon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, DiscountCouponActivity.class));
				}
			});
		} else {
			// Categories other than "3" and "2" reach this branch and get only the ad image set up
			// below.
			if (user.category.equals("3")) {
				// 理疗师
				layout_user.setVisibility(View.GONE);
				layout_technician.setVisibility(View.VISIBLE);
				// This lookup goes through the activity's view tree, not getView(), and the same
				// holds for ll_store and rg_date.
				calendartableview = (CalendarTableView) getActivity().findViewById(R.id.calendartableview);

				btn_addOrder = (Button) getView().findViewById(R.id.btn_addOrder);
				btn_addOrder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(context, AddOrderActivity.class));
					}
				});

			} else if (user.category.equals("2")) {
				// 店长
				layout_user.setVisibility(View.GONE);
				layout_technician.setVisibility(View.VISIBLE);
				ll_store = (LinearLayout) getActivity().findViewById(R.id.ll_store);
				ll_store.setVisibility(View.VISIBLE);

				btn_addOrder = (Button) getView().findViewById(R.id.btn_addOrder);
				// The store layout reuses the technician layout without its add-order button.
				btn_addOrder.setVisibility(View.GONE);
				calendartableview = (CalendarTableView) getActivity().findViewById(R.id.calendartableview);

				rg_date = (RadioGroup) getActivity().findViewById(R.id.rg_date);
				// Today is checked before the listener is attached, so no request fires here; the
				// first store load comes from onResume.
				rg_date.check(R.id.rb_today);
				rg_date.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each button becomes a day offset for Tools.getDay: rb_today gives 0,
						// rb_tomorrow gives 1 and rb_acquired gives 2. selectedDay repeats this
						// mapping.
						switch (checkedId) {
						case R.id.rb_today:
							storeOrderNet(Tools.getDay(0));
							break;
						case R.id.rb_tomorrow:
							storeOrderNet(Tools.getDay(1));
							break;
						case R.id.rb_acquired:
							storeOrderNet(Tools.getDay(2));
							break;

						default:
							break;
						}
					}
				});
			}
			iv_ad = (ImageView) getView().findViewById(R.id.iv_ad);
			// The static path is fetched only once; later instances load the cached image
			// directly.
			if (imgUrl == null || imgUrl.equals("")) {
				getAdvertiseImg();
			} else {
				new ImgLoader(context).showPic(Tools.getImgPath(imgUrl), iv_ad);
			}
		}

		// Only pulling down from the top starts a refresh.
		prs_home.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		prs_home.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Guests and customers refresh nothing here, and neither do users whose category
				// is not "3" or "2".
				if (user != null) {
					if (user.category.equals("3")) {
						myOrderNet();
					} else if (user.category.equals("2")) {
						storeOrderNet(Tools.getDay(selectedDay()));
					}
				}

				// The pull indicator closes at once, while the request started above keeps running
				// behind its own progress dialog.
				prs_home.onRefreshComplete();
			}
		});

	}

	/** 获取首页的图片 */
	private void getAdvertiseImg() {
		RequestParams params = new RequestParams();
		// Sends type "1" for the customer case and "2" for all other users.
		if (user == null || user.uid == null || user.uid.equals("") || user.category.equals("1")) {
			// 用户
			params.addBodyParameter("type", "1");
		} else {
			// 理疗师
			params.addBodyParameter("type", "2");
		}
		HttpUtils http = new HttpUtils();
		Log.i(getClass().getName(), Config.ADVERT_LIST_URL + "?type=1");
		http.send(HttpRequest.HttpMethod.POST, Config.ADVERT_LIST_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						Log.i(getClass().getName(), responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							// Expects a body shaped like {"data":{"info":[{"path":...}]}}; a
							// missing key throws JSONException, which is only printed.
							JSONArray info = result.getJSONObject("data").getJSONArray("info");

							// The customer test runs again when the response arrives, using the
							// user field, to decide whether the result fills the banner or the
							// single image.
							if (user == null || user.uid == null || user.uid.equals("") || user.category.equals("1")) {
								// Clearing first makes a repeated fetch replace the banner URLs
								// rather than append to them.
								imageUrlList.clear();
								for (int i = 0; i < info.length(); i++) {
									String path = info.getJSONObject(i).getString("path");
									imageUrlList.add(Tools.getImgPath(path));
								}

								// 图片轮播
								imgAdapter = new ImagePagerAdapter(context, imageUrlList).setInfiniteLoop(imageUrlList
										.size() > 1 ? true : false);

								initAdBanner();
							} else {
								// Only the first entry's path is used; an empty info array makes
								// getJSONObject(0) throw, leaving imgUrl unchanged.
								imgUrl = info.getJSONObject(0).getString("path");
								new ImgLoader(context).showPic(Tools.getImgPath(imgUrl), iv_ad);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure is only logged; the banner or image stays empty until the next
						// fetch.
						Log.i(getClass().getName(), error.getExceptionCode() + ":" + msg);
					}
				});
	}

	/**
	 * Requires imgAdapter and mViewFlow to be set, so it is called only in the customer branch
	 * after the adapter is built.
	 */
	private void initAdBanner() {
		mViewFlow.setAdapter(imgAdapter);

		mViewFlow.setmSideBuffer(imageUrlList.size());
		mViewFlow.setFlowIndicator(mFlowIndicator);
		// Auto-scrolling needs more than one image: it sets a 5000 ms span, a start position of
		// size × 1000 (4000 for four images) and then starts the timer. A single image stays
		// still.
		if (imageUrlList.size() > 1) {
			mViewFlow.setTimeSpan(5000);
			mViewFlow.setSelection(imageUrlList.size() * 1000); // 设置初始位置
			mViewFlow.startAutoFlowTimer(); // 启动自动播放
		}
	}

	/** 理疗师的订单 */
	private void myOrderNet() {
		// Progress dialog that is dismissed after a success callback, whether or not parsing
		// worked, and after a failure.
		final AlertDialog alertDialog = ShowDialogUtil.getShowDialog(getActivity(), R.layout.dialog_progressbar, 0, 0,
				false);
		// The user is read again from the application, and its uid becomes the userId parameter.
		UserBean userBean = KappApplication.getInstance().getUserBean(getActivity());
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userBean.uid);
		HttpUtils http = new HttpUtils();
		Log.i("url", Config.MY_ORDER_URL + "?userId="
				+ userBean.uid);
		http.send(HttpRequest.HttpMethod.POST,
				Config.MY_ORDER_URL,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							// "10001" marks success; any other status shows the server's msg in a
							// toast and leaves the calendar unchanged.
							if (result.getString("status").equals("10001")) {

								Gson gson = new Gson();
								// Gson parses the info value, first read back as a JSON string,
								// into the bean list.
								List<MyOrderTableBean> list = gson.fromJson(result.getJSONObject("data").getString(
										"info"), new TypeToken<List<MyOrderTableBean>>() {
								}.getType());

								myOrderTableBeans.clear();
								myOrderTableBeans.addAll(list);
								// After refilling, the calendar gets the shared list and
								// setInitSite is called once the data is in place.
								calendartableview.setMyOrderTableBeans(myOrderTableBeans);
								calendartableview.setInitSite();

							} else {
								Toast.makeText(getActivity(), result.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						alertDialog.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						alertDialog.dismiss();
					}
				});

	}

	/** 店铺的订单 */
	private void storeOrderNet(final String time) {
		// The time parameter is the string Tools.getDay returns for offset 0, 1 or 2.
		final AlertDialog alertDialog = ShowDialogUtil.getShowDialog(getActivity(), R.layout.dialog_progressbar, 0, 0,
				false);
		UserBean userBean = KappApplication.getInstance().getUserBean(getActivity());
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userBean.uid);
		params.addBodyParameter("time", time);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Config.STORE_ORDER_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							if (result.getString("status").equals("10001")) {

								JSONObject data = result.getJSONObject("data");

								List<MyOrderTableBean> list = new ArrayList<MyOrderTableBean>();
								JSONArray info = data.getJSONArray("info");
								// Unlike myOrderNet, each entry is copied field by field, reading
								// id, name and point from every element of info.
								for (int i = 0; i < info.length(); i++) {
									MyOrderTableBean bean = new MyOrderTableBean();
									bean.setId(info.getJSONObject(i).getString("id"));
									// The entry's name value is stored in the bean's time field.
									bean.setTime(info.getJSONObject(i).getString("name"));
									bean.setPoint(info.getJSONObject(i).getString("point"));
									list.add(bean);
								}

								myOrderTableBeans.clear();
								myOrderTableBeans.addAll(list);
								calendartableview.setMyOrderTableBeans(myOrderTableBeans);
								calendartableview.setInitSite();

							} else {
								Toast.makeText(getActivity(), result.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						alertDialog.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						alertDialog.dismiss();
					}
				});

	}

	/** rg_date 选中的是第几天 */
	private int selectedDay() {
		// Returns 1 for rb_tomorrow, 2 for rb_acquired, and 0 for rb_today or no selection.
		// rg_date is only set for category "2", which is the only caller case.
		int id = rg_date.getCheckedRadioButtonId();
		return id == R.id.rb_tomorrow ? 1 : id == R.id.rb_acquired ? 2 : 0;
	}

	@Override
	public void onResume() {
		// Orders load before super.onResume, on every return to this screen and also right after
		// the first onActivityCreated.
		if(user!=null){
			if (user.category.equals("3")) {
				myOrderNet();
			} else if (user.category.equals("2")) {
				storeOrderNet(Tools.getDay(selectedDay()));
			}	
		}
		
		super.onResume();
		Log.i(TAG, "");
	}

}
