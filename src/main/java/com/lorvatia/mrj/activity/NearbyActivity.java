/*
 * Shows nearby technicians or shops in a pull-to-refresh list that the server pages. The two radio
 * buttons set type and call refreshData, which goes back to page one, empties the list and
 * requests again. Pull-down reloads page one and pull-up fetches the next page. Every request goes
 * through getData, whose success callback passes the response to parserJson; parserJson replaces
 * the list on page one and appends to it on later pages. The type and pages fields are shared by
 * all these paths, so a response is read with whatever type and page are current when it arrives.
 */
package com.lorvatia.mrj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.SearchShopOrTechnicianAdapter;
import com.lorvatia.mrj.bean.ShopOrTechnician;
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

@SuppressLint("ResourceAsColor")
public class NearbyActivity extends BaseActivity{
	
	/**
	 * pages starts at 1 and is sent together with pageSize 10. It is moved forward before a
	 * pull-up request and moved back when that request fails or returns nothing.
	 */
	private int type = 1,pages = 1,pageSize=10;//1-技师  2-店铺
	private Context context;
	@ViewInject(R.id.rb_technician) RadioButton rb_technician;//技师
	@ViewInject(R.id.rb_shop) RadioButton rb_shop;//店铺
	@ViewInject(R.id.iv_technician) ImageView iv_technician;
	@ViewInject(R.id.iv_shop) ImageView iv_shop;
	@ViewInject(R.id.layout_no_data) View layout_no_data;
	@ViewInject(R.id.lv_technician_or_shop) PullToRefreshListView lv_technician_or_shop;
	@ViewInject(R.id.tv_topTitle) TextView tv_topTitle;
	
	/**
	 * This list is replaced as a whole when page one is parsed, so the adapter is given the
	 * current reference through setList each time rather than keeping the one it got at
	 * construction.
	 */
	private List<ShopOrTechnician> shopOrTechnicianList = new LinkedList<>();
	private SearchShopOrTechnicianAdapter shopOrTechnicianAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		ViewUtils.inject(this);
		
		context = this;
		initView();

		// The dialog must exist before getData runs, because both task callbacks dismiss it. dlg,
		// user and gson are not declared here, so they come from BaseActivity.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		getData();
	}
	
	private void getData(){
		UpdateTask task = new UpdateTask(lv_technician_or_shop);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String result) {
				Log.i(getClass().getName(), result);
				dlg.dismiss();
				parserJson(result);
			}
			@Override
			public void taskFailed() {
				dlg.dismiss();
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});
		// When no user is logged in, the sex filter defaults to "2".
		String sex = "2";
		if(user != null) sex = user.sex;
		String url = Config.NEARBY_URL + "?type=" + type + "&lon="
				+ ((KappApplication)getApplication()).longitude + "&lat=" + ((KappApplication)getApplication()).latitude
				+ "&pages=" + pages + "&pageSize=" + pageSize+
				"&sex="+sex;
		Log.i(this.getClass().getName(), url);
		task.execute(url);
	}
	
	private void initView(){
		tv_topTitle.setText("周边");
		shopOrTechnicianAdapter =new SearchShopOrTechnicianAdapter(context, shopOrTechnicianList);
		shopOrTechnicianAdapter.setShopNameColor();
		lv_technician_or_shop.setAdapter(shopOrTechnicianAdapter);
		
		rb_technician.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				dlg.show();
				if(isChecked){
					type = 1;
					refreshData();
					rb_technician.setTextColor(getResources().getColor(R.color.red1));
					iv_technician.setVisibility(View.VISIBLE);
					
				}else {
					rb_technician.setTextColor(getResources().getColor(R.color.tell_text));
					iv_technician.setVisibility(View.INVISIBLE);
				}
			}
		});
		rb_shop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					type = 2;
					refreshData();
					rb_shop.setTextColor(getResources().getColor(R.color.red1));
					iv_shop.setVisibility(View.VISIBLE);
				}else {
					rb_shop.setTextColor(getResources().getColor(R.color.tell_text));
					iv_shop.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Pull-up starts out disabled. parserJson switches the list to BOTH once a page returns
		// items, so further pages can only be loaded after some data has arrived.
		lv_technician_or_shop.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_technician_or_shop.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());
				// Pull-down restarts from page one and pull-up asks for the next page. For
				// example, pages 2 becomes 3, and parserJson or taskFailed steps it back to 2 if
				// page 3 is empty or the request fails.
				if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
					pages = 1;
				}else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
					pages++;
				}
				getData();
			}
		});
	}
	
	private void refreshData(){
		pages = 1;
		// Clearing the list and pushing the empty list to the adapter first removes the previous
		// type's rows while the new request is pending.
		shopOrTechnicianList.clear();
		shopOrTechnicianAdapter.setList(shopOrTechnicianList);
		getData();
	}
	
	private void parserJson(String result){
		try {
			JSONObject json = new JSONObject(result);
			switch (type) {
			case 1:
			case 2:
				// Type 1 reads the "mechlist" array and type 2 reads the "storelist" array from
				// the data object.
				String listStr = "mechlist";
				if(type == 2) listStr = "storelist";
				JSONArray storeArray = json.getJSONObject("data").getJSONArray(listStr);
				if(storeArray.length() == 0){
					// On page one, an empty result means there is no data at all, so the empty
					// view is shown and pull-up is turned off again. On a later page it only means
					// the end has been reached.
					if(pages == 1){
						shopOrTechnicianList.clear();
						lv_technician_or_shop.setEmptyView(layout_no_data);
						lv_technician_or_shop.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
					}else {
						pages--;
						Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					}
				}else {
					lv_technician_or_shop.setMode(PullToRefreshBase.Mode.BOTH);
					if(pages == 1){
						// A new list object replaces the old one here, which is why setList below
						// is called on every branch.
						shopOrTechnicianList = gson.fromJson(storeArray.toString(), new TypeToken<List<ShopOrTechnician>>(){}.getType());
					}else if(pages > 1){
						shopOrTechnicianList.addAll(gson.fromJson(storeArray.toString(), new TypeToken<List<ShopOrTechnician>>(){}.getType()));
					}
				}
				shopOrTechnicianAdapter.setList(shopOrTechnicianList);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
