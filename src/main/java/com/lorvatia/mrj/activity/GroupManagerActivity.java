/*
 * Shows the user's member groups in a list and lets them add new ones. onCreate injects the views,
 * builds the adapter over groupList and loads the groups from the server. getDate swaps in the
 * parsed list, minus the default group, and hands it to the adapter. The title-bar button opens a
 * dialog that is built once and reused; its OK button checks the name against the loaded list,
 * posts it, and on success reloads through getDate. The progress dialog dlg is created in onCreate
 * and used by both requests.
 */
package com.lorvatia.mrj.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.GroupAdapter;
import com.lorvatia.mrj.bean.Group;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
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

/**
 * 分组管理页面
 */
@SuppressLint("ResourceAsColor")
public class GroupManagerActivity extends BaseActivity {

	@ViewInject(R.id.lv_group)
	ListView lv_group;

	@ViewInject(R.id.btn_topRight)
	Button btn_topRight;
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;

	private Context context;
	private GroupAdapter adapter;
	/**
	 * getDate replaces this list as a whole, so the adapter only sees new data through setList.
	 * isSame also reads it, so duplicate checks use the last loaded list.
	 */
	private List<Group> groupList = new ArrayList<Group>();
	/**
	 * Built lazily on the first addGroup call and kept afterwards, so its listeners and the
	 * EditText they capture are created only once.
	 */
	private Dialog addGroupDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manager);
		ViewUtils.inject(this);
		context = this;
		initView();
		// dlg must exist before getDate runs, because both of its callbacks dismiss it.
		dlg = ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);

		getDate();
	}

	/**
	 * Posts userId to the group-list URL and expects data.info to be a JSON array of groups. A
	 * parse failure, including a missing key, is only printed, and the previous list stays in the
	 * adapter.
	 */
	private void getDate() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", user.uid);
		Log.i("url", Config.MY_GROUP_LIST_URL + "?" + "userId="
				+ user.uid);
		http.send(HttpRequest.HttpMethod.POST, Config.MY_GROUP_LIST_URL,
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dlg.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							JSONArray storeArray = jsonObject.getJSONObject("data")
									.getJSONArray("info");
							groupList = new Gson().fromJson(storeArray.toString(),
									new TypeToken<List<Group>>() {
									}.getType());
							// 默认分组不在列表中显示
							for (int i = 0; i < groupList.size(); i++) {
								if (groupList.get(i).getName().equals("我的会员")) {
									groupList.remove(i);
									break;
								}
							}

							// groupList now points to a new list, so the adapter has to be given
							// it again.
							adapter.setList(groupList);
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

	private void initView() {
		tv_topTitle.setText("分组管理");
		btn_topRight.setVisibility(View.VISIBLE);
		btn_topRight.setText("添加分组");
		btn_topRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addGroup();
			}
		});

		// Built over the initial empty list; getDate later passes the loaded list in through
		// setList.
		adapter = new GroupAdapter(context, this, groupList);
		lv_group.setAdapter(adapter);
	}

	/**
	 * 添加分组
	 */
	public void addGroup() {
		View successView = LayoutInflater.from(context).inflate(
				R.layout.pop_add_group, null);
		// The view, its listeners and the window size are set up only on the first call; later
		// calls just show the same dialog again.
		if (addGroupDialog == null) {
			addGroupDialog = new Dialog(context, R.style.Dialog);
			addGroupDialog.setCanceledOnTouchOutside(false);
			final EditText et_group_name = (EditText) successView
					.findViewById(R.id.et_group_name);
			successView.findViewById(R.id.btn_cancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clearing the text before dismissing means the reused dialog reopens
							// empty.
							et_group_name.setText("");
							addGroupDialog.dismiss();
						}
					});
			successView.findViewById(R.id.btn_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							final String name = et_group_name.getText().toString()
									.trim();
							// The checks run in order: empty, already loaded, default name. The
							// default name needs its own test because getDate strips that group,
							// so isSame cannot find it.
							if (name.length() == 0) {
								Toast.makeText(context, "请输入分组名", Toast.LENGTH_SHORT)
										.show();
								return;
							} else if (isSame(name)) {
								Toast.makeText(context, "已存在相同分组名的分组",
										Toast.LENGTH_SHORT).show();
								return;
							} else if (name.equals("我的会员")) {
								Toast.makeText(context, "该分组名是默认分组名，不可使用，请重新输入",
										Toast.LENGTH_SHORT).show();
								return;
							}
							dlg.show();
							RequestParams params = new RequestParams();
							params.addBodyParameter("userId", user.uid);
							params.addBodyParameter("name", name);
							http.send(HttpRequest.HttpMethod.POST,
									Config.ADD_GROUP_URL, params,
									new RequestCallBack<String>() {
										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											dlg.dismiss();
											try {
												JSONObject jsonObject = new JSONObject(
														responseInfo.result);
												// Status "10001" is treated as success. Any other
												// status shows the server's msg and leaves the
												// dialog open so the name can be edited.
												if (jsonObject.getString("status")
														.equals("10001")) {
													Toast.makeText(context, "添加分组成功",
															Toast.LENGTH_SHORT).show();
													et_group_name.setText("");
													// 刷新列表
													getDate();
													addGroupDialog.dismiss();
												} else {
													Toast.makeText(
															context,
															jsonObject.getString("msg"),
															Toast.LENGTH_SHORT)
															.show();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailure(HttpException error,
												String msg) {
											dlg.dismiss();

										}
									});
						}
					});

			addGroupDialog.setContentView(successView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = addGroupDialog.getWindow();

			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// The width is DensityUtil.getWidth(this) minus dip2px(context, 48), a fixed margin
			// off that width. The height wraps the content.
			lp.width = DensityUtil.getWidth(this) - DensityUtil.dip2px(context, 48);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			dialogWindow.setAttributes(lp);
		}
		addGroupDialog.show();
	}

	/**
	 * 验证分组名是否在存在
	 */
	private boolean isSame(String name) {
		// Exact, case-sensitive match against the names in the last loaded list; the caller passes
		// in the trimmed name.
		for (Group g : groupList) {
			if (g.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
