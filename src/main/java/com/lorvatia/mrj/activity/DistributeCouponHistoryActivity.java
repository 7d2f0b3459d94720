/*
 * Lists the coupons the current merchant has issued, reusing the select-project layout with a
 * pull-to-refresh list. init sets up the adapter and the refresh listener, shows a progress dialog
 * and loads page 1. getData requests one page by page number and user id. parserJson replaces the
 * list for page 1 or appends to it for later pages, then passes it to the adapter. The page
 * counter is stepped back when a later page fails or comes back empty, so the next pull-up asks
 * for the same page again.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.DistributeCouponHistoryAdapter;
import com.lorvatia.mrj.bean.DiscountCoupon;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributeCouponHistoryActivity extends BaseActivity {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_projecct)
	PullToRefreshListView lv_projecct;

	private DistributeCouponHistoryAdapter adapter;
	private List<DiscountCoupon> list = new ArrayList<DiscountCoupon>();

	private Context context;

	/**
	 * Current page number, starting at 1; onRefresh sets or increments it before each request.
	 */
	private int pages = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_project);
		context = this;
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		tv_topTitle.setText("历史记录");
		adapter = new DistributeCouponHistoryAdapter(context, list);
		lv_projecct.setAdapter(adapter);

		// Only pull-down at first; parserJson enables pull-up once a non-empty page arrives.
		lv_projecct.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_projecct.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages += 1;
				}
				getData();
			}
		});

		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();

	}

	private void getData() {
		UpdateTask task = new UpdateTask(lv_projecct);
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

		// No page size is sent, so the page length is whatever the server returns, and user.uid is
		// read here, so user must be non-null when the screen opens.
		String url = Config.DISTRIBUTION_COUPON_HISTROY_URL + "?page=" + pages + "&userId=" + user.uid;

		Log.i(getClass().getName(), url);
		task.execute(url);
	}

	private void parserJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray storeArray = jsonObject.getJSONObject("data").getJSONArray("info");

			if (storeArray.length() == 0) {
				if (pages == 1) {
					list.clear();
					// Empty first page: the rows are cleared, the message for the no-data view is
					// set and pull-up stays off.
					tv_desc.setText("您没有派发过任何优惠券哦~");
					lv_projecct.setEmptyView(layout_no_data);
					lv_projecct.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				lv_projecct.setMode(PullToRefreshBase.Mode.BOTH);
				if (pages == 1) {
					// Page 1 replaces the list reference with a fresh parse, which is why
					// adapter.setList is called after both branches.
					list = new Gson().fromJson(storeArray.toString(), new TypeToken<List<DiscountCoupon>>() {
					}.getType());
				} else {
					list.addAll(gson.fromJson(storeArray.toString(), new TypeToken<List<DiscountCoupon>>() {
					}.getType()));
				}
			}
			adapter.setList(list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
