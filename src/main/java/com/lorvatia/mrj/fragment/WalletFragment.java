/*
 * Shows a paged, pull-to-refresh wallet list for the logged-in user, picking one of two list kinds
 * by the user's category: category "1" gets wallet items, any other category gets earnings records
 * plus two asset totals. onResume loads the user into the static field, opens the login screen
 * when there is none, sets up the matching adapter and calls getData. getData builds the request
 * URL from pages and user and passes the response to parserJson, which replaces the list on page
 * 1, appends on later pages, and steps pages back when a later page is empty. The static flags let
 * other code steer what the next onResume does.
 */
package com.lorvatia.mrj.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.activity.LoginActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.activity.WithdrawDepositApplActivity;
import com.lorvatia.mrj.adapter.MoneyPointsAdapter;
import com.lorvatia.mrj.adapter.WalletAdapter;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.bean.WalletDetail;
import com.lorvatia.mrj.bean.WalletItem;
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
 * Both inflate calls in this class pass a null parent, which this annotation keeps lint from
 * flagging.
 */
@SuppressLint("InflateParams")
public class WalletFragment extends Fragment {
	private Context context;
	private PullToRefreshListView lv_technician_or_shop;
	
	View layout_no_data;
	TextView tv_desc;
	private WalletAdapter adapter_1;
	private MoneyPointsAdapter adapter_2_3;
	private TextView tv_my_money;
	private TextView tv_my_money2;
	
	/**
	 * parserJson replaces these list objects on page 1 with new Gson lists, so adapters get the
	 * current list through setList rather than keeping the reference they were built with.
	 */
	private List<WalletItem> walletItemList = new LinkedList<WalletItem>();
	private List<WalletDetail> walletDetailList = new LinkedList<WalletDetail>();
	
	// 页数
	private int pages = 1;
	/**
	 * Sent only on the category "1" request; the earnings request passes just the page number.
	 */
	private int pageSize = 10;
	private String confirmedTotal;	// 待确认资产
	/**
	 * Static, so onResume can show the last fetched total again without a new request.
	 */
	public static String total;			// 我的资产

	/**
	 * Set in onResume; getData and parserJson read it without a null check, so they may only run
	 * after onResume has found a user.
	 */
	public static UserBean user;
	/**
	 * When false, the next onResume keeps the current user and resets this to true, so a skipped
	 * reload lasts for one resume only.
	 */
	public static boolean isReLoadUser = true;
	
	public static boolean isFirst = true;	// 是否第一次来到该页面
	public static boolean refresh = false;	// 是否刷新
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wallet, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		
		getView().findViewById(R.id.iv_topLeft).setVisibility(View.GONE);
		((TextView) getView().findViewById(R.id.tv_topTitle)).setText("我的钱包");

		layout_no_data = LayoutInflater.from(context).inflate(R.layout.layout_no_data, null);
		tv_desc = (TextView)layout_no_data.findViewById(R.id.tv_desc);
		tv_my_money = (TextView)getView().findViewById(R.id.tv_my_money);
		tv_my_money2 = (TextView)getView().findViewById(R.id.tv_my_money2);
		
		lv_technician_or_shop = (PullToRefreshListView) getView().findViewById(R.id.lv_technician_or_shop);
		// Only pull-down at first; parserJson switches to BOTH once a page has rows, which turns
		// on pull-up loading.
		lv_technician_or_shop.setMode(Mode.PULL_DOWN_TO_REFRESH);
	
		// With no user yet, no adapter is set here; onResume builds one later.
		if(KappApplication.getInstance().getUserBean(context) != null){
			if(!KappApplication.getInstance().getUserBean(context).category.equals("1")){
				adapter_2_3 = new MoneyPointsAdapter(context,4,walletDetailList);
				lv_technician_or_shop.setAdapter(adapter_2_3);
			}else{
				adapter_1 = new WalletAdapter(context,walletItemList);
				lv_technician_or_shop.setAdapter(adapter_1);
			}
		}
		
		lv_technician_or_shop.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新 上拉加载更多
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());
				// Pulling from the top goes back to page 1; pulling from the bottom advances, for
				// example from 2 to 3, and a failed or empty result undoes that step.
				if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
					pages = 1;
				}else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
					pages++;
				}
				getData();
			}
		});
	}
	
	/**
	 * 获取数据
	 */
	private void getData() {
		UpdateTask taskBranch = new UpdateTask(lv_technician_or_shop);
		taskBranch.setTaskHandler(new HttpTaskHandler() {

			@Override
			public void taskSuccessful(String result) {
				Log.i(getClass().getName(), result);
				parserJson(result);
			}

			@Override
			public void taskFailed() {
				// Undoes the pull-up increment so the next pull-up asks for the same page again;
				// page 1 is never lowered.
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});

		String url = "";
		// The two endpoints use different parameter names: pages, pageSize and uid versus page and
		// userId.
		if(user.category.equals("1")){ 
			 url = Config.WALLET_LIST_URL + "?pages=" + pages + "&pageSize=" + pageSize + "&uid=" + user.uid;
		}else{ 	// 2 3: 收益记录
			url = Config.WALLET_RECORD_LIST_URL + "?page=" + pages + "&userId=" + user.uid; 
		}
		
		Log.i(getClass().getName(), url);
		taskBranch.execute(url);
	}

	/**
	 * 解析json
	 * 
	 * @param jsonResult
	 */
	private void parserJson(String jsonResult) {
		try {
			JSONObject jsonObject;
			// The array key in the response depends on the category.
			String dataName = "info";
			if (user.category.equals("1"))
				dataName = "asstslist";
	
			jsonObject = new JSONObject(jsonResult);// 先转成jsonObject对象
			// A missing "data" object or array throws JSONException, which the catch at the end
			// swallows, leaving lists and adapters unchanged.
			JSONArray storeArray = jsonObject.getJSONObject("data").getJSONArray(dataName);

			// 收益记录
			if(!user.category.equals("1")){
				JSONObject data = jsonObject.getJSONObject("data");
				if(data == null) return;
				total = data.getString("total");	// 我的资产
				// An empty value is shown as ¥0.
				if(total == null || total.equals("")) 
					total = "0";
				confirmedTotal = data.getString("confirmedTotal");	// 待确认资产
				if(confirmedTotal == null || confirmedTotal.equals(""))
					confirmedTotal = "0";
				
				tv_my_money.setText("我的资产: ¥" + total);	// 我的资产
				tv_my_money2.setText("待确认资产: ¥" + confirmedTotal);	// 待确认资产
			}
			
			// 没有更多数据
			if (storeArray.length() == 0) {
				// An empty first page clears both lists and shows the no-data view; an empty later
				// page steps pages back, e.g. 3 to 2, and shows a toast.
				if (pages == 1) {
					walletItemList.clear();
					walletDetailList.clear();
					lv_technician_or_shop.setEmptyView(layout_no_data);
					lv_technician_or_shop.setMode(Mode.PULL_DOWN_TO_REFRESH);	// 解决空页面不能刷新
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {		// 获取数据成功
				lv_technician_or_shop.setMode(Mode.BOTH);
				
				// Page 1 replaces the list wholesale; later pages are appended to what is already
				// loaded.
				if (pages == 1) {
					if (user.category.equals("1")){
						walletItemList = new Gson().fromJson(storeArray.toString(), new TypeToken<List<WalletItem>>() {}.getType());
					}else{	//  2 3: 收益记录
						walletDetailList = new Gson().fromJson(storeArray.toString(), new TypeToken<List<WalletDetail>>() {}.getType());
					}
						
				} else {
					if (pages > 1) {
						if (user.category.equals("1"))
							walletItemList.addAll(new Gson().fromJson(storeArray.toString(), new TypeToken<List<WalletItem>>() {}.getType()));
						else
							walletDetailList.addAll(new Gson().fromJson(storeArray.toString(), new TypeToken<List<WalletDetail>>() {}.getType()));
					}
				}
			}
			
			// Runs on every parsed response, including an empty first page, so the cleared list
			// also reaches the adapter.
			if (user.category.equals("1"))	// 钱包
				adapter_1.setList(walletItemList);
			else
				adapter_2_3.setList(walletDetailList);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();
		if(isReLoadUser) {
			user = KappApplication.getInstance().getUserBean(context);
		} else {
			isReLoadUser = true;
		}
		
		// 第一次进入@登陆页面
		if(isFirst && user == null)	isFirst = false;
		// 从登陆页面回来 user = null
		else if(!isFirst && user == null) {
			isFirst = true;
			return;
		}
			
		if (user == null) {
			// 清空数据
			walletItemList.clear();
			walletDetailList.clear();
			getActivity().startActivity(new Intent(context, LoginActivity.class));
		} else if (user.category.equals("1")) {
			tv_desc.setText("您的钱包空空如也~"); 
			MainActivity.doOnResume = false;
			// Reloads only while on page 1, so resuming after more pages were loaded keeps them.
			if(pages == 1) {
				adapter_1 = new WalletAdapter(context,walletItemList);
				lv_technician_or_shop.setAdapter(adapter_1);
				getData();
			}	
		} else if (user.category.equals("2") || user.category.equals("3")){
			tv_desc.setText("您还没有任何收益记录哦~");
			MainActivity.doOnResume = false;
			getView().findViewById(R.id.tv_my_money).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.tv_my_money2).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_topRight).setVisibility(View.VISIBLE);
			((Button) getView().findViewById(R.id.btn_topRight)).setText("提现");
			((Button) getView().findViewById(R.id.btn_topRight)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Users whose userType is "1" get a toast instead of the withdrawal screen.
					if(user.userType.equals("1"))	// 普通员工
						Toast.makeText(context, "您没有此权限", Toast.LENGTH_SHORT).show();
					else
						startActivity(new Intent(context, WithdrawDepositApplActivity.class));
				}
			});
			
			// 如果是刷新 或 第一次进来数据集合为0
			if(refresh || walletDetailList.size() == 0){
				adapter_2_3 = new MoneyPointsAdapter(context,4,walletDetailList);
				lv_technician_or_shop.setAdapter(adapter_2_3);
				pages = 1;
				getData();
				refresh = false;
			}else{
				((TextView)getView().findViewById(R.id.tv_my_money)).setText("我的资产: ¥" + total);	// 我的资产
				((TextView)getView().findViewById(R.id.tv_my_money2)).setText("待确认资产: ¥" + confirmedTotal);	// 待确认资产
			}
		}
	}
}
