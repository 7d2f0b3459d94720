/*
 * Shows a pull-to-refresh list, loaded one page at a time, that holds either the user's followed
 * items or nearby shops, chosen by the "flag" intent extra. The refresh listener sets pages (back
 * to 1 on pull-down, up by one on pull-up) and calls getData. getData builds the request URL and
 * runs an UpdateTask, whose success callback hands the JSON to parserJson, which replaces or
 * extends list and passes it to the adapter. pages is shared state: a failed load or an empty
 * later page steps it back, so the next pull-up asks for the same page again.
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
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.MyAttentionAdapter;
import com.lorvatia.mrj.bean.MyAttention;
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
 * 我的关注
 * 
 */
public class MyAttentionActivity extends BaseActivity {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_my_attention)
	PullToRefreshListView lv_my_attention;
	private Context context;
	private List<MyAttention> list = new ArrayList<MyAttention>();
	private MyAttentionAdapter adapter;
	/**
	 * The number of the page last requested, starting at 1.
	 */
	public int pages = 1;
	private int pageSize = 10;
	private String flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_attention);
		flag = getIntent().getStringExtra("flag");
		context = this;
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		// A null flag selects the followed list and "1" selects nearby shops; getData and
		// parserJson branch the same way.
		if (flag==null) {
			tv_topTitle.setText("我的关注");
		} else if(flag.equals("1")) {
			tv_topTitle.setText("门店");
		}
		
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar,
				0, 0, false);
		adapter = new MyAttentionAdapter(context, list, dlg);
		lv_my_attention.setAdapter(adapter);
		// Only pull-down works until a non-empty page arrives; parserJson then switches to BOTH so
		// pull-up can load the next page.
		lv_my_attention.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		lv_my_attention.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近更新:  " + Tools.getTimeNow()); // 在刷新时在新建label上显示时间，便于区分每个listview

				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages++;
				}
				getData();
			}
		});
		getData();
	}

	/**
	 * 获取数据
	 */
	public void getData() {
		UpdateTask task = new UpdateTask(lv_my_attention);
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
				// For example, if a pull-up for page 3 fails, pages goes back to 2, so the next
				// pull-up asks for page 3 again.
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});

		String url = "";
		if (flag == null) {
			// The followed list sends pages and pageSize; the nearby-shop URL sends page plus the
			// application's stored coordinates and no page size.
			url = Config.ATTENTION_LIST_URL + "?pages=" + pages + "&pageSize="
					+ pageSize + "&uid=" + user.uid;
		} else if (flag.equals("1")) {
			url = Config.MY_SHOP_NEARBY_URL
					+ "?page="
					+ pages
					+ "&lat="
					+ ((KappApplication) getApplication()).latitude
					+ "&lng="
					+ ((KappApplication) getApplication()).longitude
					+ "&userId="
					+ user.uid;

		} 
		Log.i("url", url);
		task.execute(url);
	}

	/**
	 * 解析列表数据
	 * 
	 * @param json
	 */
	private void parserJson(String json) {
		try {
			JSONObject resultJson = new JSONObject(json);

			String info = "info";
			if (flag == null) {
				info = "attentionlist";
			}
			// The array key depends on the mode: "attentionlist" for followed items and "info" for
			// nearby shops.
			JSONArray storeArray = resultJson.getJSONObject("data")
					.getJSONArray(info);

			if (storeArray.length() == 0) {
				// An empty first page clears the list and shows the empty view with a message for
				// the mode; an empty later page undoes the increment and keeps the rows already
				// shown.
				if (pages == 1) {
					list.clear();
					tv_desc.setText(flag == null?"关注列表空空如也~":"附近没有门店~");
					lv_my_attention.setEmptyView(layout_no_data);
					lv_my_attention.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				lv_my_attention.setMode(PullToRefreshBase.Mode.BOTH);
				if (pages == 1) {
					// A first page replaces list with a new instance, which setList below then
					// passes to the adapter.
					list = new Gson()
							.fromJson(
									storeArray.toString(),
									new TypeToken<List<MyAttention>>() {
									}.getType());
				} else if (pages > 1) {
					List<MyAttention> more = new Gson().fromJson(storeArray.toString(),
							new TypeToken<List<MyAttention>>() {
							}.getType());
					list.addAll(more);
				}

			}
			// Runs after every successful parse, including both empty-page cases.
			adapter.setList(list);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
