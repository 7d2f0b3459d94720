/*
 * Shows the current user's technicians in a paged pull-to-refresh list. Each resume and each pull
 * from the top reloads page 1, and each pull from the bottom asks for the next page; getData sends
 * a GET through UpdateTask, and parserJson replaces the list for page 1 or appends to it for later
 * pages. pages moves back one when a later page comes back empty or its request fails, so the next
 * pull asks for the same page again. The response's isJoin flag shows or hides a badge on the
 * top-right button, which opens the screen for adding a technician.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.MyTechnicianAdapter;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lorvatia.mrj.view.BadgeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTechnicianActivity extends BaseActivity implements View.OnClickListener {
	
	private Context context;
	@ViewInject(R.id.tv_no_data)
	TextView tv_no_data;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.lv_technician)
	PullToRefreshListView lv_technician;
	
	private MyTechnicianAdapter adapter;
	/**
	 * Page 1 replaces this reference with a freshly parsed list, so the adapter is given the
	 * current list through setList after every parse.
	 */
	private List<ShopOrTechnician> list = new LinkedList<ShopOrTechnician>();

	/** 当前请求的页码 */
	private int pages = 1;
	
	private BadgeView msg_bv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_technician);
		ViewUtils.inject(this);
		context = this;

		initView();
		// Created after initView but before onResume, so dlg exists by the time getData's
		// callbacks dismiss it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		pages = 1; // 回到本页时从第一页重新加载, 不再把当前页追加一遍
		getData();
	}
	
	private void getData() {
		UpdateTask task = new UpdateTask(lv_technician);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String json) {
				Log.i("json", json);
				dlg.dismiss();
				parserJson(json);
			}

			@Override
			public void taskFailed() {
				dlg.dismiss();
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});

		// The query goes in the URL; with pages at 3 it ends in ?type=2&page=3&userId= followed by
		// the user's uid.
		String url = Config.SEARCH_MY_INFO_URL + "?type=2&page=" + pages
				+ "&userId=" + user.uid;
		Log.i("url", url);
		task.execute(url);
	}

	private void parserJson(String json) {
		// 解析json
		try {
			JSONObject resultJson = new JSONObject(json);
			JSONArray storeArray = resultJson.getJSONObject("data")
					.getJSONArray("info");
			// An isJoin value of "1" shows the badge on the top-right button; any other value
			// hides it.
			if(resultJson.getJSONObject("data").getString("isJoin").equals("1")){
				msg_bv.show();
			}else {
				msg_bv.hide();
			}
			if (0 == storeArray.length()) {
				// An empty first page clears the list, shows the no-data text and turns pull-up
				// off, since there is nothing further to load.
				if(pages == 1){
					list.clear();
					lv_technician.setEmptyView(tv_no_data);
					lv_technician.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				}else{
					// An empty later page undoes the increment from the pull, so pulling up from
					// page 3 to an empty page 4 leaves pages at 3.
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any non-empty page turns pull-up on so the next page can be requested.
				lv_technician.setMode(PullToRefreshBase.Mode.BOTH);
				if (pages == 1)
					list = new Gson().fromJson(storeArray.toString(),
							new TypeToken<List<ShopOrTechnician>>() {
							}.getType());
				else if (pages > 1) {
					list.addAll(new Gson().fromJson(
							storeArray.toString(),
							new TypeToken<List<ShopOrTechnician>>() {
							}.getType()));
				}
			}
			// Runs for every parsed response, so the adapter is refreshed after a clear, a replace
			// or an append.
			adapter.setList(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {

		tv_topTitle.setText("我的技师");

		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("新技师");
		ViewGroup.LayoutParams lp = btn_topRight.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		btn_topRight.setLayoutParams(lp);
		btn_topRight.setOnClickListener(this);

		tv_no_data.setText("您还没有技师哦~");
		
		msg_bv = new BadgeView(this, btn_topRight);
		msg_bv.setBadgePosition(2);
		msg_bv.setBadgeBackgroundColor(Color.parseColor("#ff0000"));
		// The badge is sized to 1/48 of the display width, so on a 1080px-wide display it is 22px
		// square.
		msg_bv.setWidth(getWindowManager().getDefaultDisplay().getWidth()/48);
		msg_bv.setHeight(getWindowManager().getDefaultDisplay().getWidth()/48);
		msg_bv.setBadgeMargin(0, 0);

		adapter = new MyTechnicianAdapter(context, list);
		lv_technician.setAdapter(adapter);

		lv_technician.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

		lv_technician
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());

						// pages is changed before getData builds the URL, so the request uses the
						// new page.
						if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
							pages = 1;
						else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
							pages++;

						getData();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_topRight:
			startActivity(new Intent(context, NewTechnicianActivity.class));
			break;
		default:
			break;
		}
	}
}
