/*
 * Shows one of five detail lists for a wallet entry, chosen by the type extra. onCreate reads the
 * intent, initView shows the matching header and builds the adapter, and getData fetches one page.
 * Pull gestures reset or advance the shared pages counter before calling getData again. parserJson
 * then replaces the list for page 1, appends to it for later pages, or rolls the counter back when
 * a later page comes back empty. The header summary figures come from the WalletItem passed in,
 * not from the response.
 */
package com.lorvatia.mrj.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.lorvatia.mrj.adapter.MoneyPointsAdapter;
import com.lorvatia.mrj.bean.WalletDetail;
import com.lorvatia.mrj.bean.WalletItem;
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
 *   Description: 账户详情
 */
public class RemainDetailActivity extends BaseActivity {
	
	@ViewInject(R.id.tv_topTitle) TextView tv_topTitle;
	@ViewInject(R.id.tv_detail) TextView tv_detail;
	@ViewInject(R.id.layout_points) View layout_points;
	@ViewInject(R.id.layout_money) View layout_money;
	@ViewInject(R.id.layout_no_data) View layout_no_data;
	@ViewInject(R.id.tv_all_remain_money) TextView tv_all_remain_money;
	@ViewInject(R.id.tv_all_points) TextView tv_all_points;
	@ViewInject(R.id.tv_remain_points) TextView tv_remain_points;
	@ViewInject(R.id.lv_detail) PullToRefreshListView lv_detail;
	
	private int type;     // 1 为账户余额  2 为点数余额  3 项目券使用 4金额充值 5积分充值
	
	private List<WalletDetail> walletDetailList = new ArrayList<WalletDetail>();
	private MoneyPointsAdapter adapter;
	
	private int pages = 1;
	private int pageSize = 5;
	private WalletItem walletItem;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remain_detail);
		ViewUtils.inject(this);
		// Order matters: getValues fills type, walletItem and userId, which initView and getData
		// read, and dlg is built before getData because the success handler dismisses it.
		getValues();
		initView();
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();
	}

	private void getValues() {
		// A missing type extra falls back to 1. walletItem must be present for types 1 to 3,
		// because both the header and the request read it.
		type = getIntent().getIntExtra("type", 1);
		walletItem = (WalletItem) getIntent().getSerializableExtra("walletItem");
		userId = getIntent().getStringExtra("userId");
	}

	private void initView() {
		if (type == 1) {
			tv_topTitle.setText("余额详情");
			layout_points.setVisibility(View.GONE);
			tv_all_remain_money.setText("¥ " + walletItem.getSurplusMoney());
		} else if (type == 2) {
			tv_topTitle.setText("积分详情");
			layout_money.setVisibility(View.GONE);
			tv_all_points.setText(walletItem.getTotalIntegral()+"分");
			tv_remain_points.setText(walletItem.getSurplusIntegral()+"分");
		} else if (type == 3) {
			tv_topTitle.setText("项目券使用详情");
			layout_points.setVisibility(View.GONE);
			layout_money.setVisibility(View.GONE);
		} else if (type == 4) {
			tv_topTitle.setText("金额充值使用详情");
			tv_detail.setVisibility(View.GONE);
			layout_points.setVisibility(View.GONE);
			layout_money.setVisibility(View.GONE);
		} else if (type == 5) {
			tv_topTitle.setText("积分充值使用详情");
			tv_detail.setVisibility(View.GONE);
			layout_points.setVisibility(View.GONE);
			layout_money.setVisibility(View.GONE);
		}
		
		// The adapter mode keeps types 1–3 as they are and shifts 4 and 5 up by one, so type 4
		// gives mode 5 and type 5 gives mode 6.
		adapter = new MoneyPointsAdapter(this, type < 4 ? type : type + 1, walletDetailList);
		lv_detail.setAdapter(adapter);
		
		// The list starts with pull-down only; parserJson switches it to BOTH once a page returns
		// rows, which turns on pull-up loading.
		lv_detail.setMode(Mode.PULL_DOWN_TO_REFRESH);
        lv_detail.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:  " + Tools.getTimeNow());
                if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
                    pages = 1;
                }else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
                    pages++;
                }
                getData();
			}
		});
	}
	
	private void getData() {
		UpdateTask task = new UpdateTask(lv_detail);
		task.setTaskHandler(new HttpTaskHandler() {
			
			@Override
			public void taskSuccessful(String result) {
				Log.i(getClass().getName(), result);
				dlg.dismiss();
				parserJson(result);
			}
			
			@Override
			public void taskFailed() {

			}
		});
		
		String path = "";
		// Types 1–3 query wallet details with pages, pageSize and the logged-in uid. Types 4 and 5
		// query recharge use records with the intent's userId and the inherited user's uid,
		// sending no page size and a type of type-3, so 4 becomes 1 and 5 becomes 2.
		if (type >= 1 && type <= 3) {
			path = Config.WALLET_DETAIL_LIST_URL + "?pages=" + pages
					+ "&type=" + type
					+ "&merchantUserId=" + walletItem.getMerchantUserId()
					+ "&pageSize=" + pageSize + "&uid=" + KappApplication.getInstance().getUserBean(this).uid;
		} else if (type == 4 || type == 5) {
			path = Config.RECHARGE_USE_RECORD_URL + "?userId=" + userId
					+ "&merchantUserId=" + user.uid
					+ "&type=" + (type - 3)
					+ "&page=" + pages;
		}
		Log.i(getClass().getName(), path);
		task.execute(path);
	}
	
	private void parserJson(String json) {
		try {
			String field = "info";
			// Rows sit under data.recordslist for types 1–3 and under data.info for the recharge
			// types.
			if (type < 4) {
				field = "recordslist";
			}
			JSONObject object = new JSONObject(json);
			JSONArray storeArray = object.getJSONObject("data").getJSONArray(field);
			if (storeArray.length() == 0) {		// 无数据：首页显示空视图，否则页码回退
				if (pages == 1) {
					walletDetailList.clear();
					lv_detail.setEmptyView(layout_no_data);
					lv_detail.setMode(Mode.PULL_DOWN_TO_REFRESH);
				} else {
					pages--;
					Toast.makeText(this, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				lv_detail.setMode(Mode.BOTH);
				if (pages == 1) {
					// Page 1 replaces the list reference with Gson's result rather than filling
					// the old list; the adapter receives the new list through setList below.
					walletDetailList = new Gson().fromJson(storeArray.toString(), new TypeToken<List<WalletDetail>>() {}.getType());
				} else if (pages > 1) {
					walletDetailList.addAll(new Gson().fromJson(storeArray.toString(), new TypeToken<List<WalletDetail>>() {}.getType()));
				}
			}
			
			// This is reached on every parsed response, including the empty cases, so the adapter
			// always gets the current list.
			adapter.setList(walletDetailList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
