/*
 * Shows a pull-to-refresh list of coupons the user can claim, ten per page, with the query built
 * from the application's stored longitude and latitude. Every onResume reads the user again, shows
 * a progress dialog, resets to page 1 and calls getData. getData builds the URL and runs an
 * UpdateTask whose success handler hands the JSON to parserJson. parserJson replaces the list on
 * page 1, appends on later pages and passes the result to the adapter. The pages counter is shared
 * state: pull-down sets it to 1, pull-up increments it before the request, and it is stepped back
 * when a later page fails or comes back empty.
 */
package com.lorvatia.mrj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.DiscountCouponAdapter;
import com.lorvatia.mrj.bean.DiscountCoupon;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ResourceAsColor", "InflateParams" })
public class DiscountCouponActivity extends BaseActivity {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_discount_coupon)
	PullToRefreshListView lv_discount_coupon;
	@ViewInject(R.id.layout_no_data)
	View layout_no_data;

	private Context context;
	private UserBean user;

	private DiscountCouponAdapter adapter;

	private int pages = 1;
	private int pageSize = 10;

	// parserJson reassigns this reference on page 1 instead of clearing it, which is why
	// adapter.setList is called after every parse.
	private List<DiscountCoupon> discountCouponList = new LinkedList<DiscountCoupon>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_coupon);
		ViewUtils.inject(this);
		context = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each resume, so whether uid is added to the query follows the login state
		// at that moment.
		user = KappApplication.getInstance().getUserBean(context);
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		pages = 1; // 回到本页时从第一页重新加载, 不再把当前页追加一遍
		getData();
	}

	private void initView() {
		tv_topTitle.setText("抢优惠券");
		adapter = new DiscountCouponAdapter(context, discountCouponList);
		lv_discount_coupon.setAdapter(adapter);
		lv_discount_coupon.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_discount_coupon.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近刷新: " + Tools.getTimeNow());
				// Pull-up is available only after parserJson switches the mode to BOTH, which it
				// does after a non-empty page, so pages grows only while data keeps arriving.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages += 1;
				}
				getData();
			}
		});
	}

	private void getData() {
		UpdateTask task = new UpdateTask(lv_discount_coupon);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String json) {
				Log.i(getClass().getName(), json);
				dlg.dismiss();
				parserJson(json);
			}

			@Override
			public void taskFailed() {
				dlg.dismiss();
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});

		// Example: the second page sends pages=2&pageSize=10 after lon and lat; uid is appended
		// only when user is not null.
		String url = Config.COUPON_LIST_URL + "?&lon=" + ((KappApplication) getApplication()).longitude + "&lat="
				+ ((KappApplication) getApplication()).latitude + "&pages=" + pages + "&pageSize=" + pageSize;
				if (user != null) {
					url += "&uid=" + user.uid;
				}
		Log.i(getClass().getName(), url);
		task.execute(url);

	}

	private void parserJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray storeArray = jsonObject.getJSONObject("data").getJSONArray("couponlist");

			// An empty page 1 clears the list, shows layout_no_data as the empty view and keeps
			// pull-up off; an empty later page undoes the increment made in onRefresh and reports
			// that there is nothing more.
			if (storeArray.length() == 0) {
				if (pages == 1) {
					discountCouponList.clear();
					lv_discount_coupon.setEmptyView(layout_no_data);
					lv_discount_coupon.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any non-empty page turns pull-up on, even one shorter than pageSize, so the end
				// of the data is found only when one more request comes back empty.
				lv_discount_coupon.setMode(PullToRefreshBase.Mode.BOTH);
				if (pages == 1) {
					discountCouponList = gson.fromJson(storeArray.toString(), new TypeToken<List<DiscountCoupon>>() {
					}.getType());
				} else if (pages > 1) {
					discountCouponList.addAll(gson.fromJson(storeArray.toString(), new TypeToken<List<DiscountCoupon>>() {
					}.getType()));
				}
			}

			adapter.setList(discountCouponList);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
