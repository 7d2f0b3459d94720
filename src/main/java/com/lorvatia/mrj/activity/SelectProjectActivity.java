/*
 * Loads the current user's selectable projects from SEARCH_MY_INFO_URL and shows them in one list.
 * initView creates the progress dialog and starts the first load. getData sends a GET for the
 * current page and user through UpdateTask. parserJson then flattens the projectlist arrays of
 * every returned entry into the shared list held by the adapter.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.SelectProjectAdapter;
import com.lorvatia.mrj.bean.MyProject;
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

/**
 * 选择项目
 * */
public class SelectProjectActivity extends BaseActivity{
	private Context context;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_projecct)
	PullToRefreshListView lv_projecct;
	
	/**
	 * This is the same object the adapter was created with; parserJson clears and refills it in
	 * place rather than replacing it.
	 */
	private List<MyProject> list=new ArrayList<MyProject>();
	private SelectProjectAdapter adapter;
	private int pages=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_project);
		ViewUtils.inject(this);
		context=this;
		initView();
	}
	
	/**
	 * 初始化视图
	 * */
	private void initView() {
		tv_topTitle.setText("选择项目");
		
		adapter=new SelectProjectAdapter(context, list);
		lv_projecct.setAdapter(adapter);
		// Pull gestures are disabled here and again after every parse, so loading starts from the
		// direct getData call below.
		lv_projecct.setMode(Mode.DISABLED);
		lv_projecct.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近更新:  " + Tools.getTimeNow());
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages += 1;
				}
				getData();
			}
		});
		
		// Created before the first getData; both task callbacks dismiss it.
		dlg=ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();
	}
	
	/**
	 * 从网络获取数据
	 * */
	private void getData(){
		UpdateTask task=new UpdateTask(lv_projecct);
		task.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(String data) {
				Log.i(getClass().getName(), data);
				dlg.dismiss();
				parserJson(data);
			}
			@Override
			public void taskFailed() {
				dlg.dismiss();
			}
		});
		// Needs a logged-in user, since user.uid is read directly.
		String url=Config.SEARCH_MY_INFO_URL + "?type=1&page="+pages+"&userId="+user.uid;
		Log.i(getClass().getName(), url);
		task.execute(url);
	}
	
	/**
	 * 解析所有返回数据
	 * */
	private void parserJson(String data) {
		try {
			JSONObject jb=new JSONObject(data);
			JSONArray storesA=jb.getJSONObject("data").getJSONArray("info");
			// An empty first page shows the no-data view; an empty later page steps pages back,
			// e.g. from 2 to 1, and shows a toast.
			if (storesA.length()==0) {
				if (pages==1) {//当前第一页
					list.clear();
					tv_desc.setText("您没有任何可选项目哦~");
					lv_projecct.setEmptyView(layout_no_data);
					lv_projecct.setMode(Mode.DISABLED);
				}else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			}else{
				lv_projecct.setMode(Mode.DISABLED);//禁用下拉上拉
				if (pages==1) {
					list.clear();
				}
				// Each entry of info carries its own projectlist, and all are appended in order,
				// so entries with 3 and 2 projects give 5 rows.
				for (int i = 0; i < storesA.length(); i++) {
					list.addAll(gson.fromJson(storesA.getJSONObject(i).getJSONArray("projectlist").toString(), new TypeToken<List<MyProject>>(){}.getType()));
				}
			}
			adapter.setList(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
