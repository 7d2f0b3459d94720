/*
 * Loads the list of technician join requests for the current user and shows it in a
 * pull-to-refresh list. There is no paging: the first load and every pull-down call getData, and
 * parserJson replaces the whole list with the response's "info" array.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.NewTechnicianAdapter;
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

public class NewTechnicianActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	@ViewInject(R.id.tv_topTitle) TextView tv_topTitle;
	
	@ViewInject(R.id.tv_no_data) TextView tv_no_data;
	
	@ViewInject(R.id.lv_technician) PullToRefreshListView lv_technician;
	/**
	 * The adapter is created in initView with the initial empty list. parserJson passes each new
	 * list through setList because the list field gets reassigned.
	 */
	private NewTechnicianAdapter adapter;
	private List<ShopOrTechnician> list = new LinkedList<ShopOrTechnician>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_technician);
		ViewUtils.inject(this);
		context = this;
		
		initView();
		
		// The dialog is built after initView but before getData, whose success callback dismisses
		// it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		getData();
	}
	
	private void getData(){
		UpdateTask task = new UpdateTask(lv_technician);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String result) {
				Log.i("json", result);
				dlg.dismiss();
				parserJson(result);
			}
			@Override
			public void taskFailed() {
				
			}
		});
		// user.uid is read without a null check, so this screen needs a logged-in user.
		String url =  Config.TECHNICIAN_JOIN_LIST_URL + "?userId=" + user.uid;
		Log.i("url", url);
		task.execute(url);
	}
	
	private void parserJson(String result){
		try {
			JSONObject json = new JSONObject(result);
			JSONArray storeArray = json.getJSONObject("data").getJSONArray("info");
			// An empty array clears the rows and shows the "no applicants yet" text as the empty
			// view.
			if(storeArray.length() == 0){
				list.clear();
				lv_technician.setEmptyView(tv_no_data);
			}else {
				// The field now points to a new list, so the adapter only sees it through the
				// setList call below.
				list = new Gson().fromJson(storeArray.toString(), new TypeToken<List<ShopOrTechnician>>(){}.getType());
			}
			adapter.setList(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initView(){
		tv_topTitle.setText("新技师");
		tv_no_data.setText("暂时没有技师申请加入哦~");
		
		adapter = new NewTechnicianAdapter(context, list);
		lv_technician.setAdapter(adapter);
		
		// Only pull-down is enabled. The mode is never changed, which fits the single unpaged
		// request.
		lv_technician.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_technician.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());
				getData();
			}
		});
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
