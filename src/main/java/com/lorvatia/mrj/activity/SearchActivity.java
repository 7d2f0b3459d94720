/*
 * Lets the user search by keyword for projects, shops or technicians and shows the paged results
 * in a pull-to-refresh list. A typed search, from the keyboard action or the search button, goes
 * through searchData. It maps the type label to a type code, resets to page 1 and posts the
 * request in refreshSearch. Pull gestures instead send a GET through UpdateTask, after moving the
 * page up or resetting it to 1. Both paths end in parserJson, which reads type and pages to pick
 * the result array and then replaces or extends the matching list and adapter. The popup menu only
 * changes the type label; the type code is read from that label when the next search runs.
 */
package com.lorvatia.mrj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.adapter.SearchProjectAdapter;
import com.lorvatia.mrj.adapter.SearchShopOrTechnicianAdapter;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.tools.UpdateTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页面
 * */
@SuppressLint("InflateParams")
public class SearchActivity extends BaseActivity{
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.layout_no_data)
	View layout_no_data;
	@ViewInject(R.id.lv_search_data)
	PullToRefreshListView lv_search_data;
	@ViewInject(R.id.iv_flag)
	ImageView iv_flag;
	@ViewInject(R.id.tv_type)
	TextView tv_type;
	@ViewInject(R.id.et_keyword)
	EditText et_keyword;

	private Context context;
	private int type=1;//1搜索项目，2搜索店铺，3搜索技师
	/**
	 * Trimmed keyword of the last submitted search; pull refreshes reuse it rather than reading
	 * the edit box again.
	 */
	private String searchName="";
	private int pages = 1;//第几页
	private int pageSize = 10;//默认大小
	/**
	 * Replaced by a freshly parsed list on page 1 and appended to on later pages; parserJson hands
	 * the current reference to projectAdapter each time.
	 */
	private List<ProjectBean> projectList = new LinkedList<ProjectBean>();
	/**
	 * Managed the same way as projectList, but for both shop and technician results.
	 */
	private List<ShopOrTechnician> shopOrTechnicianList = new LinkedList<ShopOrTechnician>();
	private SearchProjectAdapter projectAdapter;
	private SearchShopOrTechnicianAdapter shopOrTechnicianAdapter;

	/**
	 * Recreated by every selectType call, while popView is inflated once and reused.
	 */
	private PopupWindow popWin;
	private View popView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ViewUtils.inject(this);
		context=this;
		initView();
	}
	
	/**
	 * 初始化视图
	 * */
	private void initView() {
		tv_topTitle.setText("搜索");
		projectAdapter=new SearchProjectAdapter(context, projectList);
		shopOrTechnicianAdapter=new SearchShopOrTechnicianAdapter(context, shopOrTechnicianList);
		// Only pull-down is allowed until parserJson sees a non-empty page and switches to BOTH,
		// so pull-up paging is offered only when there are results.
		lv_search_data.setMode(Mode.PULL_DOWN_TO_REFRESH);
		lv_search_data.setOnRefreshListener(new OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近刷新:  " + Tools.getTimeNow());
				// Each refresh uses a new UpdateTask bound to the list view, and its result goes
				// to the same parserJson as a submitted search.
				UpdateTask task=new UpdateTask(lv_search_data);
				task.setTaskHandler(new HttpTaskHandler() {
					@Override
					public void taskSuccessful(String data) {
						parserJson(data);
					}
					// pages was already raised before the request, so a failed pull-up from page 3
					// to 4 brings it back to 3.
					@Override
					public void taskFailed() {
						if (pages > 1) pages--; // 加载下一页失败, 页码退回
					}
				});
				// The page is set before the URL is built: pulling down restarts at page 1, and
				// pulling up asks for the next page.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					pages = 1;
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					pages += 1;
				}
				// Without a logged-in user, the sex parameter defaults to "2".
				String sex="2";
				if (user!=null) {
					sex=user.sex;
				}
				// This path sends a GET with the keyword URI-encoded in the query string, unlike
				// the POST in refreshSearch.
				String url=Config.SEARCH_URL + "?searchname="+
				Uri.encode(searchName)+
				"&type="+
				type+
				"&lon="+
				((KappApplication)getApplication()).longitude+
				"&lat="+
				((KappApplication)getApplication()).latitude+
				"&pages="+
				pages+
				"&pageSize="+
				pageSize+
				"&sex="+
				sex;
				Log.i(getClass().getName(), url);
				task.execute(url);
			}
		});
		
		et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Fires on the IME search action or on an Enter key-down; the keyboard is hidden
				// first if the field is still attached to a window.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (et_keyword.getWindowToken() != null) {
						InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(et_keyword.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
					searchData();
					handled = true;
				}
				// Returning true marks the action as consumed; other actions are left to the
				// default handling.
				return handled;
			}
		});
	}
	
	@Override
	public void onTitleLeft(View v) {
		finish();
	}
	
	/**
	 * 选择搜索类型
	 * */
	@SuppressWarnings("deprecation")
	public void selectType(View v){
		// The arrow points up while the popup is open, and the dismiss listener sets it back.
		iv_flag.setImageResource(R.drawable.arrow_up);
		if (popView==null) {
			popView = LayoutInflater.from(context).inflate(R.layout.pop_search_type, null);
		}
		// The size is 70 by 112 dp, converted to pixels; the true flag makes the popup focusable.
		popWin=new PopupWindow(popView, DensityUtil.dip2px(context, 70), DensityUtil.dip2px(context, 112),true);
		// A background is set together with setOutsideTouchable so that a touch outside the popup
		// closes it.
		popWin.setBackgroundDrawable(new BitmapDrawable());
		popWin.setOutsideTouchable(true);
		popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				iv_flag.setImageResource(R.drawable.arrow_down);
			}
		});
		// The offsets shift the popup 2 dp left of tv_type and place it vertically at 4 px minus 4
		// dp.
		popWin.showAsDropDown(tv_type, 0-DensityUtil.dip2px(context, 2), 4-DensityUtil.dip2px(context, 4));
	}

	/**
	 * 点击项目
	 * */
	public void clickProject(View v){
		// Only a change of type hides the current results; the type field itself stays unchanged
		// until the next searchData.
		if (!tv_type.getText().toString().equals("项目")) {
			clearData();
		}
		tv_type.setText("项目");
		cancelPop();
	}

	private void clearData() {
		// Only hides the list; both result lists and pages stay as they are, and parserJson makes
		// the list visible again.
		lv_search_data.setVisibility(View.INVISIBLE);
	}

	/**
	 * 取消弹出菜单
	 * */
	private void cancelPop(){
		// popWin is assigned only in selectType, so this must run after the popup has been shown.
		popWin.dismiss();
	}
	
	/**
	 * 点击门店
	 * */
	public void clickShop(View v){
		if (!tv_type.getText().toString().equals("门店")) {
			clearData();
		}
		tv_type.setText("门店");
		cancelPop();
	}
	
	/**
	 * 点击技师
	 * */
	public void clickTechnician(View v){
		if (!tv_type.getText().toString().equals("技师")) {
			clearData();
		}
		tv_type.setText("技师");
		cancelPop();
	}
	
	/**
	 * 搜索按钮
	 * */
	public void search(View v){
		searchData();
	}
	
	/**
	 * 根据搜索类型，请求网络加载数据
	 * */
	public void searchData(){
		// Input made only of whitespace counts as empty and shows a hint instead of sending a
		// request.
		searchName=et_keyword.getText().toString().trim();
		if (searchName.length()>0) {
			// Both callbacks in refreshSearch dismiss this dialog.
			dlg=ShowDialogUtil.getShowDialog(this);
			// The type code comes from the label text: 项目 gives 1, 门店 gives 2 and 技师 gives 3; any
			// other label keeps the previous code.
			if (tv_type.getText().toString().equals("项目")) {
				type=1;
			}else if (tv_type.getText().toString().equals("门店")) {
				type=2;
			}else if (tv_type.getText().toString().equals("技师")) {
				type=3;
			}
			// A new search always starts from the first page, so parserJson replaces the list
			// rather than appending to it.
			pages=1;
			refreshSearch();
		}else {
			Toast.makeText(context, "请输入关键词", Toast.LENGTH_SHORT).show();
			clearData();
		}
	}
	
	private void refreshSearch() {
		// The request is a POST with the query as body parameters; the url string below is built
		// only for the log.
		RequestParams params=new RequestParams();
		params.addBodyParameter("searchname", searchName);
		params.addBodyParameter("type", type+"");
		params.addBodyParameter("lon", ((KappApplication)getApplication()).longitude+"");
		params.addBodyParameter("lat", ((KappApplication)getApplication()).latitude+"");
		params.addBodyParameter("pages", pages+"");
		params.addBodyParameter("pageSize", pageSize+"");
		String sex="2";
		if (user!=null) {
			sex=user.sex;
		}
		params.addBodyParameter("sex", sex);
		
		String url=Config.SEARCH_URL + "?searchname="+
		searchName+
		"&type="+
		type+
		"&lon="+
		((KappApplication)getApplication()).longitude+
		"&lat="+
		((KappApplication)getApplication()).latitude+
		"&pages="+
		pages+
		"&pageSize="+
		pageSize+
		"&sex="+
		sex;
		Log.i(getClass().getName(), url);
		http.send(HttpMethod.POST, Config.SEARCH_URL, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(getClass().getName(), responseInfo.result);
				dlg.dismiss();
				parserJson(responseInfo.result);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(getClass().getName(), error.getExceptionCode()+":"+msg);
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * Shared by submitted searches and pull refreshes, and relies on the current type and pages to
	 * pick the array and to decide between replacing and appending. For example, type 3 reads
	 * data.mechlist; an empty page 2 sets pages back to 1 and shows a toast, so the next pull-up
	 * asks for page 2 again.
	 */
	private void parserJson(String data) {
		try {
			// A JSONException is only printed, and the lists and adapters then stay as they were.
			JSONObject jb=new JSONObject(data);
			lv_search_data.setVisibility(View.VISIBLE);
			JSONArray ja=null;
			switch (type) {
			case 1:
				ja = jb.getJSONObject("data").getJSONArray("projectlist");
				if (ja.length()==0) {//当前集合无数据
					if (pages==1) {//当前第一页
						projectList.clear();
						lv_search_data.setEmptyView(layout_no_data);
						// An empty first page turns pull-up off, since there is nothing to page
						// through.
						lv_search_data.setMode(Mode.PULL_DOWN_TO_REFRESH);
					}else {
						pages--;
						Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					}
				}else{
					// Non-empty results enable pull-up for the next page.
					lv_search_data.setMode(Mode.BOTH);
					if (pages==1) {//首先加载第一页数据
						// Page 1 swaps in a new list object, which setList below passes to the
						// adapter.
						projectList=gson.fromJson(ja.toString(), new TypeToken<List<ProjectBean>>(){}.getType());
					}else if (pages>1) {//累加加载数据
						projectList.addAll(gson.fromJson(ja.toString(), new TypeToken<List<ProjectBean>>(){}.getType()));
					}
				}
				projectAdapter.setList(projectList);
				if (pages==1) lv_search_data.setAdapter(projectAdapter);//加载下一页时不重设, 列表不回到顶部
				break;
			case 2:
			case 3:
				// Shops and technicians share one list and adapter, and only the array key
				// differs: storelist for type 2 and mechlist for type 3.
				String dataname="storelist";
				if (type==3) {
					dataname="mechlist";
				}
				ja = jb.getJSONObject("data").getJSONArray(dataname);
				if (ja.length()==0) {//当前集合无数据
					if (pages==1) {//当前第一页
						shopOrTechnicianList.clear();
						lv_search_data.setEmptyView(layout_no_data);
						lv_search_data.setMode(Mode.PULL_DOWN_TO_REFRESH);
					}else {
						pages--;
						Toast.makeText(context, "无更多数据", Toast.LENGTH_SHORT).show();
					}
				}else{
					lv_search_data.setMode(Mode.BOTH);
					if (pages==1) {//首先加载第一页数据
						shopOrTechnicianList=gson.fromJson(ja.toString(), new TypeToken<List<ShopOrTechnician>>(){}.getType());
					}else if (pages>1) {//累加加载数据
						shopOrTechnicianList.addAll(gson.fromJson(ja.toString(), new TypeToken<List<ShopOrTechnician>>(){}.getType()));
					}
				}
				shopOrTechnicianAdapter.setList(shopOrTechnicianList);
				if (pages==1) lv_search_data.setAdapter(shopOrTechnicianAdapter);//加载下一页时不重设, 列表不回到顶部
				break;
			// type is only ever set to 1, 2 or 3 in this class, so this branch does nothing.
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
