/*
 * Lets the user pick a technician for a wallet ticket and then opens the order payment screen with
 * that choice. onCreate reads the intent extras and binds the adapter. It then shows a progress
 * dialog and requests the first page of technicians by ticket name and the wallet item's merchant
 * user id. parserJson turns the "mechlist" array into technicianList, copies each name into the
 * row list the adapter shows, and installs the click handler that builds the payment intent.
 * getValues must run before getData, because the request URL reads ticketName and walletItem.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.WalletAdapter;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.bean.WalletItem;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择技师页面
 */
public class SelectTechnicianActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_technician)
	PullToRefreshListView lv_technician;
	@ViewInject(R.id.tv_no_data)
	TextView tv_no_data;

	private WalletAdapter adapter;
	private String ticketName;
	private WalletItem walletItem;
	/**
	 * Display rows that match technicianList index for index; parserJson clears and rebuilds this
	 * same instance, which the adapter also holds.
	 */
	private List<WalletItem> list = new LinkedList<WalletItem>();
	private String ticketId, projectIds, projectTimes;// （数量）票据ids，购买的项目Id，服务时长
	private List<ShopOrTechnician> technicianList = new LinkedList<ShopOrTechnician>();
	/**
	 * One-based page number sent with the request; parserJson treats 1 as a fresh load and higher
	 * values as appends, and steps it back when a later page comes back empty.
	 */
	private int pages = 1;
	private int pageSize = 10;
	private ArrayList<ProjectBean> projectBeansList = null;// 项目的list

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_technician);
		ViewUtils.inject(this);
		context = this;
		getValues();
		initView();
		// The dialog must exist before getData, since both task callbacks dismiss it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();
	}

	/***
	 * 网络请求
	 */
	private void getData() {
		UpdateTask task = new UpdateTask(lv_technician);
		task.setTaskHandler(new HttpTaskHandler() {

			@Override
			public void taskSuccessful(String json) {
				Log.i(this.getClass().getName(), json);
				dlg.dismiss();
				parserJson(json);
			}

			@Override
			public void taskFailed() {
				dlg.dismiss();
			}
		});
		// Only ticketName is URL-encoded, as it can hold non-ASCII text; the numbers and merchant
		// user id are appended as they are, e.g. "?pages=1&...&pageSize=10&uid=...".
		String url = Config.SEARCH_MECHANIC_BY_TICKET_URL + "?pages=" + pages
				+ "&ticketName=" + Uri.encode(ticketName) + "&pageSize=" + pageSize + "&uid=" + walletItem.getMerchantUserId();
		Log.i(this.getClass().getName(), url);
		task.execute(url);
	}

	/***
	 * 解析数据
	 * 
	 * @param json
	 */
	private void parserJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// A missing "data" or "mechlist" throws JSONException, which is caught below, leaving
			// the rows and the click handler as they were.
			JSONArray storeArray = object.getJSONObject("data").getJSONArray("mechlist");
			if (storeArray.length() == 0) {
				// An empty first page clears both lists and shows the no-data view; an empty later
				// page moves the counter back so the same page number is asked for next time.
				if (pages == 1) {
					technicianList.clear();
					list.clear();
					lv_technician.setEmptyView(tv_no_data);
					lv_technician.setMode(PullToRefreshBase.Mode.DISABLED);
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}

			} else {
				// Pull-to-refresh is disabled after any non-empty result as well.
				lv_technician.setMode(PullToRefreshBase.Mode.DISABLED);

				if (pages == 1) {
					// Page 1 replaces the list with a freshly parsed one; later pages append to
					// it.
					technicianList = new Gson().fromJson(storeArray.toString(),
							new TypeToken<List<ShopOrTechnician>>() {
							}.getType());
				} else if (pages > 1) {

					technicianList.addAll(new Gson().fromJson(storeArray.toString(),
							new TypeToken<List<ShopOrTechnician>>() {
							}.getType()));
				}
				// Rows are rebuilt from the whole technicianList, and each row carries only the
				// technician's name in its store-name field.
				list.clear();
				for (ShopOrTechnician s : technicianList) {

					WalletItem item = new WalletItem().setStorename(s.getName());
					list.add(item);
				}
			}
			// Runs in both branches, so an empty first page also clears the shown rows.
			adapter.setList(list);
			// The listener is replaced on every parse and reads technicianList when the row is
			// tapped.
			lv_technician.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(context, OrderPayActivity.class);
					// Only the name and uid are copied into a new bean for the next screen.
					ShopOrTechnician bean = new ShopOrTechnician();
					// 传递技师ID和技师名字
					bean.setName(technicianList.get(position - 1).getName());
					bean.setUid(technicianList.get(position - 1).getUid());
					intent.putExtra("shopOrTechnician", bean);
					// （1）技师的所属门店ID

					intent.putExtra("storeId", walletItem.getMerchantUserId());
					/* （2）项目List */
					if (projectBeansList != null && projectBeansList.size() != 0) {
						// A non-empty project list passed in by the caller is forwarded unchanged.
						intent.putExtra("projectBeans", projectBeansList);
					} else {
						// Otherwise a single project is built from the ticket extras, with its
						// price fixed at "0".
						ArrayList<ProjectBean> list = new ArrayList<ProjectBean>();
						ProjectBean proBean = new ProjectBean();
						proBean.setProjectName(ticketName);
						proBean.setProjectId(projectIds);
						proBean.setTicketIds(ticketId);
						proBean.setPrice("0");
						proBean.setProjectTime(projectTimes);
						list.add(proBean);
						intent.putExtra("projectBeans", list);
					}
					context.startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收Intent的内容
	 */
	private void getValues() {
		ticketName = getIntent().getStringExtra("ticketName");
		// Must not be null, since getData reads its merchant user id to build the URL.
		walletItem = (WalletItem) getIntent().getSerializableExtra("bean");
		ticketId = getIntent().getStringExtra("ticketId");
		projectIds = getIntent().getStringExtra("projectIds");
		projectTimes = getIntent().getStringExtra("projectTimes");
		// May be null; the click handler checks for that before using it.
		projectBeansList = (ArrayList<ProjectBean>) getIntent().getSerializableExtra("projectBeans");
	}

	private void initView() {
		tv_topTitle.setText("选择技师");
		adapter = new WalletAdapter(context, list);
		lv_technician.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
	}

}
