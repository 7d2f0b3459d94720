/*
 * Shows the signed-in user's members as a grouped list and lets the user search them, edit a
 * member's remark, or move a member to another group. onResume clears the group cache and calls
 * getData, which posts the user id and loads the response into the static list that the adapter
 * shows. rename and moveGroup are public and take a group index plus a child index into that list.
 * Each opens a dialog that posts to the remark-update endpoint. After a remark edit only the local
 * entry is updated; after a group move the whole list is reloaded. Each non-blank keyword typed
 * into the search box opens MyVIPSearchActivity.
 */
package com.lorvatia.mrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.MyVipAdapter;
import com.lorvatia.mrj.bean.Group;
import com.lorvatia.mrj.bean.MyVipList;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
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
import org.json.JSONObject;

public class MyVIPActivity extends BaseActivity {

	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_my_vip)
	PullToRefreshListView lv_my_vip;
	@ViewInject(R.id.et_keyword)
	EditText et_keyword;

	/**
	 * Static, so MyVIPSearchActivity can read it. getData replaces it with a new object when
	 * members are returned, and clears it in place when none are.
	 */
	public static List<MyVipList> list = new ArrayList<MyVipList>();
	private MyVipAdapter adapter;
	private Context context;
	/**
	 * Cache of the user's groups. onResume clears it, and moveGroup fills it from the server when
	 * it is empty.
	 */
	public static List<Group> groupList = new ArrayList<Group>();
	/**
	 * Holds whichever dialog rename or moveGroup opened last, so the button handlers created
	 * inside them can dismiss it.
	 */
	private Dialog remarkDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_vip);
		ViewUtils.inject(this);

		context = this;
		init();
	}

	private void init() {
		tv_topTitle.setText("我的会员");
		tv_topTitle.requestFocus();
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("分组管理");
		/**
		 * 分组管理
		 */
		btn_topRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, GroupManagerActivity.class));
			}
		});
		
		adapter = new MyVipAdapter(context, list);
		lv_my_vip.setAdapter(adapter);
		lv_my_vip.setMode(PullToRefreshBase.Mode.DISABLED);

		/**
		 * 搜索
		 */
		et_keyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text is ignored. Any other edit starts a search screen
				// with the trimmed text, so each typed character can start one.
				if (s.toString().trim().length() > 0) {
					Intent intent = new Intent(context, MyVIPSearchActivity.class);
					intent.putExtra("keyword", s.toString().trim());
					startActivity(intent);
				}
			}
		});

		// Progress dialog that the request callbacks below dismiss.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Emptying the cache here makes the next moveGroup fetch the groups again. Setting the
		// keyword to "" does not open a search, because the watcher skips blank text.
		groupList.clear();
		et_keyword.setText("");
		/**
		 * 获取我的会员
		 */
		getData();
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		HttpUtils http = new HttpUtils();
		Log.i("url", Config.MY_VIP_LIST_URL + "?userId=" + user.uid);
		http.send(HttpRequest.HttpMethod.POST, Config.MY_VIP_LIST_URL, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dlg.dismiss();
				Log.i("json", responseInfo.result);
				try {
					System.out.println("--->" + responseInfo.result);
					// The response must be an object whose "data" object holds an "info" array. If
					// parsing fails, the exception is printed and list and adapter stay as they
					// were.
					JSONObject jsonObject = new JSONObject(responseInfo.result).getJSONObject("data");
					JSONArray storeArray = jsonObject.getJSONArray("info");
					// When there are no members, the existing list is cleared in place and the
					// empty view is shown. Otherwise Gson builds a new list, which replaces the
					// static field.
					if (storeArray.length() == 0) {
						list.clear();
						tv_desc.setText("您没有会员哦~");
						lv_my_vip.setEmptyView(layout_no_data);
					} else {
						list = new Gson().fromJson(storeArray.toString(), new TypeToken<List<MyVipList>>(){}.getType());
					}
					// Needed because the else branch replaces the list object, so the adapter must
					// be given the new one.
					adapter.setList(list);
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
	
	/**
	 * 修改备注
	 * 
	 * @param firstPosition
	 * @param position
	 */
	public void rename(final int firstPosition, final int position){
		// firstPosition selects an entry of list and position selects one of its children. The
		// add-group layout is reused here: the name field becomes a read-only label for the
		// nickname, the remark field is made visible, and the title and divider are hidden.
		View successView = LayoutInflater.from(context).inflate(R.layout.pop_add_group, null);
		remarkDialog = new Dialog(context, R.style.Dialog);
		remarkDialog.setCanceledOnTouchOutside(false);
		
		EditText et_group_name = (EditText) successView.findViewById(R.id.et_group_name);
		et_group_name.setEnabled(false);
		et_group_name.setBackgroundDrawable(null);
		et_group_name.setText("会员昵称:  " + list.get(firstPosition).children.get(position).getNickName());
		
		final EditText et_remark = (EditText) successView.findViewById(R.id.et_remark);
		et_remark.setVisibility(View.VISIBLE);
		et_remark.setText(list.get(firstPosition).children.get(position).getRemark());
		
		successView.findViewById(R.id.tv_title).setVisibility(View.GONE);
		successView.findViewById(R.id.layout_line).setVisibility(View.GONE);
		
		successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remarkDialog.dismiss();
			}
		});
		successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remarkDialog.dismiss();
				// Sends the child's id and the trimmed remark. An empty groupId goes with them,
				// and only the remark is changed here.
				dlg.show();
				final String remark = et_remark.getText().toString().trim();

				RequestParams params = new RequestParams();
				params.addBodyParameter("id", list.get(firstPosition).children.get(position).getId());
				params.addBodyParameter("remark", remark);
				params.addBodyParameter("groupId", "");
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, Config.UPDATE_REMARK_URL, params, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dlg.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// On status "10001" the change is applied to the local child and the
							// adapter is refreshed, with no reload. Any other status shows the
							// server's "msg" text.
							if (jsonObject.getString("status").equals("10001")) {
								Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
								list.get(firstPosition).children.get(position).setRemark(remark);
								adapter.setList(list);
							} else {
								String msg = jsonObject.getString("msg");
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
		remarkDialog.setContentView(successView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Window dialogWindow = remarkDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Dialog width is the screen width less 48 dip as converted by dip2px. For example, if
		// getWidth returns 1080 and dip2px returns 144, the width is 936.
		lp.width = DensityUtil.getWidth(this) - DensityUtil.dip2px(context, 48);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		remarkDialog.show();
	}
	
	/**
	 * 移动分组
	 */
	public void moveGroup(final int firstPosition, final int position){
		// The dialog is shown at once. If groupList is empty, the group ListView is only filled
		// once the group request comes back; otherwise it is filled straight from the cache.
		View successView = LayoutInflater.from(context).inflate(R.layout.pop_select_group, null);
		remarkDialog = new Dialog(context, R.style.Dialog);
		remarkDialog.setCanceledOnTouchOutside(false);
		final ListView lv_group = (ListView) successView.findViewById(R.id.lv_group);
		
		if (groupList.size() == 0) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", user.uid);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, Config.MY_GROUP_LIST_URL, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dlg.dismiss();
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result).getJSONObject("data");
						JSONArray storeArray = jsonObject.getJSONArray("info");
						groupList = new Gson().fromJson(storeArray.toString(), new TypeToken<List<Group>>(){}.getType());
						// Runs only after groupList has been replaced, so the names shown match
						// the ids used on click.
						selectGroup(lv_group, firstPosition, position);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					dlg.dismiss();
				}
			});
		}else{
			selectGroup(lv_group, firstPosition, position);
		}
		
		successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remarkDialog.dismiss();
			}
		});
		remarkDialog.setContentView(successView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Window dialogWindow = remarkDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = DensityUtil.getWidth(this) - DensityUtil.dip2px(context, 48);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		remarkDialog.show();
	}

	private void selectGroup(ListView lv_group, final int firstPosition, final int position) {
		// The names stay in groupList order, so a clicked row index is also the index of the
		// chosen group.
		String[] datas = new String[groupList.size()];
		for (int i = 0; i < datas.length; i++) {
			datas[i] = groupList.get(i).getName();
		}
		lv_group.setAdapter(new ArrayAdapter<String>(context, R.layout.item_list_single_string, datas));
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int selectPosition, long id) {
				RequestParams params = new RequestParams();
				// The child's current remark is sent with the new groupId so that moving a member
				// keeps its remark. This uses the same endpoint as rename.
				params.addBodyParameter("id", list.get(firstPosition).children.get(position).getId());
				params.addBodyParameter("remark", list.get(firstPosition).children.get(position).getRemark());
				params.addBodyParameter("groupId", groupList.get(selectPosition).getId() + "");
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, Config.UPDATE_REMARK_URL, params, new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						remarkDialog.dismiss();
						dlg.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {
								Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
								// The whole list is reloaded because the member now belongs under
								// a different group entry.
								getData();
							} else {
								String msg = jsonObject.getString("msg");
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
	}
}
