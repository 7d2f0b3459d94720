/*
 * Lists the user's appointment records page by page with pull-to-refresh, and deletes a record
 * after the user confirms. pages holds the current page: a pull from the start resets it to 1, a
 * pull from the end raises it, and a failed load or an empty later page lowers it again. getData
 * fetches the page through UpdateTask and parserJson either replaces or extends list. A successful
 * delete reloads from page 1.
 */
package com.lorvatia.mrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.AddorderrecordItemAdpter;
import com.lorvatia.mrj.bean.AddOrderRecord;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOrderRecordActivity extends BaseActivity {
	@ViewInject(R.id.lv_addorderrecord)
	PullToRefreshListView lv_addorderrecord;
	/**
	 * Replaced by a new list when page 1 arrives and appended to for later pages, so it is handed
	 * to the adapter again after each parse.
	 */
	private List<AddOrderRecord> list = new ArrayList<AddOrderRecord>();
	private AddorderrecordItemAdpter adapter;
	private Context context;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	private Dialog deleteDialog;
	// 当前要删除的记录位置，对话框只创建一次，每次调用时更新
	private int deletePosition;

	/**
	 * 1-based page number sent to the server.
	 */
	private int pages = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addorderrecord);
		context = this;
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		tv_topTitle.setText("添加记录");
		// Only pull-down is allowed until a non-empty page arrives, which enables loading more
		// from the end.
		lv_addorderrecord.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		adapter = new AddorderrecordItemAdpter(context, list);
		lv_addorderrecord.setAdapter(adapter);
		lv_addorderrecord.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages++;
				}
				getData();
			}
		});
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();
	}

	/**
	 * The confirm dialog is built on first use and then reused. Its OK button reads deletePosition
	 * when clicked, so it deletes the row chosen by the latest call.
	 */
	public void delete(final int position) {
		deletePosition = position;
		if (deleteDialog == null) {
			deleteDialog = new Dialog(context, R.style.Dialog);
			deleteDialog.setCanceledOnTouchOutside(false);
			View successView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm, null);
			TextView tv_title = (TextView) successView.findViewById(R.id.tv_title);
			tv_title.setText("是否确认删除该添加记录？");
			successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteDialog.dismiss();
				}
			});
			successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.show();
					deleteDialog.dismiss();
					RequestParams params = new RequestParams();
					// The id is sent as the "ids" parameter.
					params.addBodyParameter("ids", list.get(deletePosition).getId());
					Log.i("url", Config.DELETE_MY_APPOINTMENT_URL + "?ids=" + list.get(deletePosition).getId());
					HttpUtils http = new HttpUtils();
					http.send(HttpRequest.HttpMethod.POST, Config.DELETE_MY_APPOINTMENT_URL, params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dlg.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								if (jsonObject.getString("status").equals("10001")) {
									Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
									// After a delete the list reloads from page 1, so rows from
									// later pages are dropped until the user pulls up again.
									pages = 1;
									getData();
								} else {
									String msg = jsonObject.getString("msg");
									if (msg.length() > 0)
										Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							dlg.dismiss();
						}
					});

				}
			});
			deleteDialog.setContentView(successView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = deleteDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();

			// Sets the width to DensityUtil.getWidth's value minus DensityUtil.dip2px(context,
			// 48); the cast works because context is this activity.
			lp.width = DensityUtil.getWidth((AddOrderRecordActivity) context) - DensityUtil.dip2px(context, 48);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);

		}
		deleteDialog.show();
	}

	private void getData() {

		// UpdateTask gets the list view, and the handler below receives its result.
		UpdateTask task = new UpdateTask(lv_addorderrecord);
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
				// Rolling back lets the next pull-up ask for the same page again, for example a
				// failed page 3 leaves pages at 2.
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});
		// Sent as a query string using the user held in BaseActivity.
		String url = Config.SEARCH_MY_APPOINTMENT_URL + "?page=" + pages + "&userId=" + user.uid;
		Log.i(getClass().getName(), url);
		task.execute(url);
	}

	private void parserJson(String json) {
		try {
			JSONArray storeArray = new JSONObject(json).getJSONObject("data").getJSONArray("info");

			// An empty first page means no records at all and shows the empty view; an empty later
			// page means the end was passed, so the page is rolled back and "no more data" is
			// shown.
			if (storeArray.length() == 0) {
				if (pages == 1) {
					list.clear();
					tv_desc.setText("您还没有添加过预约哦~");
					lv_addorderrecord.setEmptyView(layout_no_data);
					lv_addorderrecord.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				} else {
					// For example, pulling up from page 1 sets pages to 2; an empty reply brings
					// it back to 1, so the next pull-up asks for page 2 again.
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any non-empty page turns on pulling from both ends so more pages can be loaded.
				lv_addorderrecord.setMode(PullToRefreshBase.Mode.BOTH);
				if (pages == 1) {
					list = new Gson().fromJson(storeArray.toString(), new TypeToken<List<AddOrderRecord>>() {
					}.getType());
				} else if (pages > 1) {
					list.addAll(new Gson().fromJson(storeArray.toString(), new TypeToken<List<AddOrderRecord>>() {
					}.getType()));
				}
			}
			// Runs in every branch that does not throw, so the adapter always gets the current
			// list object, including a cleared list or a newly parsed one.
			adapter.setList(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
