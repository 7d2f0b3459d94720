/*
 * Shows a paged, pull-to-refresh list of orders for the user id passed in the launching intent.
 * getData requests the current page; parserJson replaces the list on page one and appends to it on
 * later pages. It then writes the intent's jName onto every order before passing the list to the
 * adapter. Pull-down resets to page one, and pull-up asks for the next page but is only available
 * after a page has returned rows.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.MyOrderAdapter;
import com.lorvatia.mrj.bean.OrderBean;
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

public class OrderDetailActivity extends BaseActivity{
	private MyOrderAdapter adapter;
	
	private Context context;
	/**
	 * Both values come from intent extras and are null if the caller did not supply them. A null
	 * userId then goes into the URL as the text "null".
	 */
	private String jName,userId;
	
	/**
	 * The page number starts at 1 and is sent as the "page" query parameter.
	 */
	private int pages=1;
	
	private List<OrderBean> orderList = new LinkedList<OrderBean>();
	@ViewInject(R.id.layout_no_data) View layout_no_data;
	@ViewInject(R.id.lv_my_order) PullToRefreshListView lv_my_order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_my_order);
		ViewUtils.inject(this);
		
		jName = getIntent().getStringExtra("jName");
		userId = getIntent().getStringExtra("userId");
		context = this;
		((TextView)findViewById(R.id.tv_topTitle)).setText("订单详情");
		

		adapter = new MyOrderAdapter(context, orderList);
		lv_my_order.setAdapter(adapter);
		lv_my_order.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_my_order.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近刷新:  " + Tools.getTimeNow());
				// For example, a pull-up from page 2 requests page 3; if page 3 comes back empty,
				// parserJson steps pages back to 2.
				if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
					pages = 1;
				}else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
					pages++;
				}
				getData();
			}
		});
		
		// The dialog is created before the first getData call so that the success callback can
		// dismiss it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();
	}
	
	
	private void getData(){
		UpdateTask task = new UpdateTask(lv_my_order);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String result) {
				Log.i(this.getClass().getName(), result);
				dlg.dismiss();
				parserJson(result);
			}
			@Override
			public void taskFailed() {
				
			}
		});
		String url =  Config.TECH_APPOINTMENT_DETAIL_URL + "?page=" + pages +
				"&userId=" + userId;
		Log.i("url", url);
		task.execute(url);
	}
	
	private void parserJson(String result){
		try {
			JSONObject json = new JSONObject(result);
			JSONArray array = json.getJSONObject("data").getJSONArray("info");
			// An empty page one means there are no orders, so the empty view is shown and pull-up
			// is disabled. An empty later page means the end has been reached.
			if(array.length() == 0){
				if(pages == 1){
					orderList.clear();
					lv_my_order.setEmptyView(layout_no_data);
					lv_my_order.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				}else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			}else {
				// Enabling both modes is what makes pull-up paging possible after the first rows
				// arrive.
				lv_my_order.setMode(PullToRefreshBase.Mode.BOTH);
				if(pages == 1){
					// The list object is replaced here, so the adapter receives it through setList
					// below.
					orderList = new Gson().fromJson(array.toString(), new TypeToken<List<OrderBean>>(){}.getType());
				}else {
					if(pages>1)orderList.addAll(new Gson().fromJson(array.toString(), new TypeToken<List<OrderBean>>(){}.getType()));
				}
			}
			// This loop runs over every loaded order, not just the new page, so all rows carry the
			// jName from the intent.
			for(int i=0;i<orderList.size();i++){
				orderList.get(i).setjName(jName);
			}
			adapter.setList(orderList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
