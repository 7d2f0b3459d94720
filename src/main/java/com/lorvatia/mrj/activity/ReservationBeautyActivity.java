/*
 * Lists nearby shops or technicians for booking, sorted by one of three criteria chosen with radio
 * buttons. Each sort change calls refreshData, which resets to page 1, empties the shown list and
 * fetches again. Pull-down and pull-up reuse getData, with the pages counter reset or advanced
 * first. parserJson replaces the list on page 1, appends on later pages, and rolls the counter
 * back when a later page is empty. Each request also sends the application's stored longitude and
 * latitude and the user's sex.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

/**
 *   Description: 预约美容
 */
public class ReservationBeautyActivity extends BaseActivity {
	
	@ViewInject(R.id.tv_topTitle) TextView tv_topTitle;
	@ViewInject(R.id.btn_topRight) Button btn_topRight;
	@ViewInject(R.id.lv_reservation_beauty) PullToRefreshListView lv_reservation_beauty;
	@ViewInject(R.id.rb_distance) RadioButton rb_distance;
	@ViewInject(R.id.rb_hot) RadioButton rb_hot;
	@ViewInject(R.id.rb_grade) RadioButton rb_grade;
	@ViewInject(R.id.iv_distance) ImageView iv_distance;
	@ViewInject(R.id.iv_hot) ImageView iv_hot;
	@ViewInject(R.id.iv_grade) ImageView iv_grade;
	@ViewInject(R.id.layout_no_data) View layout_no_data;
	
	private SearchShopOrTechnicianAdapter shopOrTechnicianAdapter;
	private Context context;
	private int type = 1;    		// 1 为距离 2 为热度 3 为等级
	private int pages = 1;
	private int pageSize = 10;
	private List<ShopOrTechnician> shopOrTechnicianList = new LinkedList<ShopOrTechnician>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservation_beauty);
		ViewUtils.inject(this);
		// context holds the activity for the click listener and the adapter. dlg is created before
		// the first getData because both the success and failure handlers dismiss it.
		context = this;
		initView();
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		getData();
	}

	private void initView() {
		tv_topTitle.setText("预约美容");
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("使用项目券");
		// With no inherited user, the button opens LoginActivity and this screen stays open.
		// Otherwise it sets MainActivity's static doOnResume and flag fields and finishes,
		// returning control to MainActivity.
		btn_topRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user == null) {
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
				} else {
					MainActivity.doOnResume = true;
					MainActivity.flag = 2;
					finish();
				}
			}
		});
		shopOrTechnicianAdapter = new SearchShopOrTechnicianAdapter(context, shopOrTechnicianList);
		shopOrTechnicianAdapter.setShopNameColor();
		lv_reservation_beauty.setAdapter(shopOrTechnicianAdapter);
		
		// All three sort buttons follow the same pattern. When a button becomes checked, it stores
		// its sort code in type, reloads from page 1, and highlights its text and indicator. When
		// it becomes unchecked, it restores the normal colour and hides the indicator.
		rb_distance.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					type = 1;
					refreshData();
					rb_distance.setTextColor(getResources().getColor(R.color.red1));
					iv_distance.setVisibility(View.VISIBLE);
				} else {
					rb_distance.setTextColor(getResources().getColor(R.color.tell_text));
					iv_distance.setVisibility(View.INVISIBLE);
				}
			}
		});
		rb_hot.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					type = 2;
					refreshData();
					rb_hot.setTextColor(getResources().getColor(R.color.red1));
					iv_hot.setVisibility(View.VISIBLE);
				} else {
					rb_hot.setTextColor(getResources().getColor(R.color.tell_text));
					iv_hot.setVisibility(View.INVISIBLE);
				}
			}
		});
		rb_grade.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					type = 3;
					refreshData();
					rb_grade.setTextColor(getResources().getColor(R.color.red1));
					iv_grade.setVisibility(View.VISIBLE);
				} else {
					rb_grade.setTextColor(getResources().getColor(R.color.tell_text));
					iv_grade.setVisibility(View.INVISIBLE);
				}
			}
		});
		// This uses the same paging scheme as the sort reload: a pull from the start sets pages to
		// 1 and a pull from the end advances it. Pull-up only becomes available after parserJson
		// sets Mode.BOTH.
		lv_reservation_beauty.setMode(Mode.PULL_DOWN_TO_REFRESH);
		lv_reservation_beauty.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近刷新:  " + Tools.getTimeNow());
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages++;
				}
				getData();
			}
		});
	}
	
	private void refreshData() {
		// Shows the progress dialog and pushes the cleared list to the adapter, so old results
		// vanish before the new sort's first page arrives.
		dlg.show();
		pages = 1;
		shopOrTechnicianList.clear();
		shopOrTechnicianAdapter.setList(shopOrTechnicianList);
		
		getData();
	}
	
	private void getData() {
		UpdateTask task = new UpdateTask(lv_reservation_beauty);
		task.setTaskHandler(new HttpTaskHandler() {
			
			@Override
			public void taskSuccessful(String result) {
				Log.i(getClass().getName(), result);
				dlg.dismiss();
				parserJson(result);
			}
			
			@Override
			public void taskFailed() {
				// Dismissing here keeps the dialog from staying up after a failed request.
				dlg.dismiss();
				if (pages > 1) pages--; // 加载下一页失败, 页码退回
			}
		});
		
		// sex is sent as "2" unless a user bean exists, in which case the bean's sex value is
		// used.
		String sex = "2";
		if (KappApplication.getInstance().getUserBean(context) != null) {
			sex = KappApplication.getInstance().getUserBean(context).sex;
		}
		// Coordinates are read from fields on the application object at request time, so a sort
		// change or refresh sends whatever values are stored then.
		String path = Config.APPOINTMENT_LIST_URL + "?type=" + type
				+ "&lon=" + ((KappApplication)getApplication()).longitude
				+ "&lat=" + ((KappApplication)getApplication()).latitude
				+ "&pages=" + pages
				+ "&pageSize=" + pageSize
				+ "&sex=" + sex;
		Log.i(getClass().getName(), path);
		task.execute(path);
	}
	
	private void parserJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// Rows are read from data.mechlist. A missing key or malformed body throws
			// JSONException, which is only printed, and the list and adapter are left unchanged.
			JSONArray storeArray = object.getJSONObject("data").getJSONArray("mechlist");
			
			if (storeArray.length() == 0) {		// 无数据：首页显示空视图，否则页码回退
				if (pages == 1) {
					shopOrTechnicianList.clear();
					lv_reservation_beauty.setEmptyView(layout_no_data);
					lv_reservation_beauty.setMode(Mode.PULL_DOWN_TO_REFRESH);
				} else {
					pages--;
					Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				// A non-empty page enables pull-up loading; an empty first page drops back to
				// pull-down only and shows layout_no_data.
				lv_reservation_beauty.setMode(Mode.BOTH);
				if (pages == 1) {
					// Page 1 swaps in Gson's list as the new reference, replacing the LinkedList
					// created at startup, so a later refreshData clear acts on this list.
					shopOrTechnicianList = gson.fromJson(storeArray.toString(), new TypeToken<List<ShopOrTechnician>>() {}.getType());
				} else if (pages > 1) {
					shopOrTechnicianList.addAll(gson.fromJson(storeArray.toString(), new TypeToken<List<ShopOrTechnician>>() {}.getType()));
				}
			}
			// This runs after every parsed response, including the empty ones, so the adapter
			// always receives the current list.
			shopOrTechnicianAdapter.setList(shopOrTechnicianList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
