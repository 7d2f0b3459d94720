/*
 * Lists the signed-in user's appointments page by page in a pull-to-refresh list. onResume fetches
 * the user, opens login when there is none, and loads page 1 when the list is empty. Pulling from
 * the top reloads page 1 and pulling from the end requests the next page. getData picks the
 * endpoint by user.category, and parserJson replaces or extends orderList, stepping pages back
 * when a later page comes back empty. The static fields isFirst and okPosition are public, and
 * okPosition marks one loaded order to update on resume.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.MyOrderAdapter;
import com.lorvatia.mrj.bean.OrderBean;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.tools.UpdateTask;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单fragment
 * @category com.lorvatia.mrj.activity.MyOrderFragment
 */
public class MyOrderFragment extends Fragment {
	private Context context;
	PullToRefreshListView lv_my_order;
	private MyOrderAdapter adapter;
	private UserBean user;
	
	/**
	 * pages is the 1-based page last requested; pageSize is sent only on the category "1" request.
	 */
	private int pages = 1;
	private int pageSize = 1;
	private List<OrderBean> orderList = new LinkedList<OrderBean>();
	View layout_no_data;
	
	public static boolean isFirst = true;
	public static int okPosition = -1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_order, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		
		getView().findViewById(R.id.iv_topLeft).setVisibility(View.GONE);
		((TextView)getView().findViewById(R.id.tv_topTitle)).setText("我的预约");
		
		layout_no_data = getView().findViewById(R.id.layout_no_data);
		lv_my_order = (PullToRefreshListView) getView().findViewById(R.id.lv_my_order);
		adapter = new MyOrderAdapter(context, orderList);
		lv_my_order.setAdapter(adapter);
		
		// Starts with pull-down only; BOTH, which allows pulling from the end, is enabled only
		// after a page returns rows.
		lv_my_order.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_my_order.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近刷新:  " + Tools.getTimeNow());
				// A top pull resets to page 1; an end pull advances one page.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages++;
				}
				getData();
			}
		});
	}
	
	
	private void getData(){
		UpdateTask task = new UpdateTask(lv_my_order);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String json) {
				Log.i(getClass().getName(), json);
				parserJson(json);
			}
			@Override
			public void taskFailed() {
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});
		String url = "";
		// The category picks the endpoint and its query names: "1" sends pages, pageSize and uid,
		// while "2" and "3" send page and userId to separate URLs.
		if(user.category.equals("1")){
			url = Config.APPOINTMENT_DETAIL_LIST_URL + "?pages="+pages+"&pageSize="+pageSize+
			"&uid="+user.uid;
		}else if(user.category.equals("2")){
			url =Config.STORE_APPOINTMENT_DETAIL_URL + "?page="+pages+"&userId="+user.uid;
		}else if(user.category.equals("3")){
			url = Config.TECH_APPOINTMENT_DETAIL_URL + "?page="+pages+"&userId="+user.uid;
		
		}
		Log.i(getClass().getName(), url);
		task.execute(url);
	}
	
	/**
	 * 解析数据
	 * @param string
	 */
	private void parserJson(String string) {
		try {
			JSONObject resultJson = new JSONObject(string);
			String info ="info";
			if(user.category.equals("1")){
				// The array key is "userppointment" for category "1" and "info" otherwise.
				info = "userppointment";
			}
			JSONArray storeArray = resultJson.getJSONObject("data").getJSONArray(info);
			if (storeArray.length() == 0) {
				// An empty page 1 means no orders: the list is cleared, the empty view is shown
				// and only pull-down stays enabled. An empty later page steps pages back so the
				// next end pull asks for the same page again.
				if (pages == 1) {
					orderList.clear();
					lv_my_order.setEmptyView(layout_no_data);
					lv_my_order.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				lv_my_order.setMode(PullToRefreshBase.Mode.BOTH);
				if (pages == 1) {
					// Page 1 swaps in a new list object, which adapter.setList below hands to the
					// adapter; later pages append to the current list.
					orderList = new Gson().fromJson(storeArray.toString(), new TypeToken<List<OrderBean>>(){}.getType());
				} else if (pages > 1) {
					orderList.addAll(new Gson().fromJson(storeArray.toString(), new TypeToken<List<OrderBean>>(){}.getType()));
				} 
				
			}
			adapter.setList(orderList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("main","order onresume:");
		user = KappApplication.getInstance().getUserBean(context);
		// Consecutive resumes with no user alternate. The first clears the list and opens login;
		// the next one, for example back from login still signed out, flips isFirst back and
		// returns without opening login again.
		if(isFirst&&user==null){
			isFirst = false;
		}else if(!isFirst&&user==null){
			isFirst = true;
			Log.i("main","order onresume to home");
			return;
		}
		if (user == null) {
			orderList.clear();
			getActivity().startActivity(new Intent(context,LoginActivity.class));
		}else {
			// Loads only when empty, so returning to the fragment keeps the pages already loaded.
			if(orderList.size()==0){
				pages = 1;
				getData();
			}
			
			if (user.category.equals("1")) {
				// okPosition indexes orderList; after that order's status is set to "3" it resets
				// to -1, so the change is applied once.
				if (okPosition > -1) {
					orderList.get(okPosition).setStatu("3");
					adapter.setList(orderList);
					okPosition = -1;
				}
			}
		}
	}
	
}
