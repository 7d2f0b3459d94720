/*
 * Shows the same member list as MyVIPActivity, filtered by a keyword handed to the adapter, and
 * lets the user edit a member's remark. It starts with the keyword from the launching intent, and
 * each later change to the trimmed search text is passed to the adapter. It reads MyVIPActivity's
 * static list rather than loading its own. rename finds the member by user id within one group
 * before opening the remark dialog.
 */
package com.lorvatia.mrj.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.MyVipAdapter;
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

import java.util.List;

import org.json.JSONObject;

public class MyVIPSearchActivity extends BaseActivity {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.lv_my_vip)
	PullToRefreshListView lv_my_vip;
	/** 搜索框 */
	@ViewInject(R.id.et_keyword)
	EditText et_keyword;
	
	/**
	 * Takes the object that MyVIPActivity.list points to when this activity is created, so remark
	 * edits here change that same object.
	 */
	private List<MyVipList> list = MyVIPActivity.list;
	private MyVipAdapter adapter;
	private String keyword;
	
	private Context context;
	private Dialog remarkDialog;
	/**
	 * Set by rename and read again by the OK handler when it is clicked.
	 */
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_vip);
		ViewUtils.inject(this);

		keyword = getIntent().getStringExtra("keyword");
		
		context = this;
		init();
	}
	
	private void init() {
		tv_topTitle.setText("我的会员");
		adapter = new MyVipAdapter(context, list);
		lv_my_vip.setAdapter(adapter);
		adapter.setKeyword(keyword);
		// 禁止刷新
		lv_my_vip.setMode(PullToRefreshBase.Mode.DISABLED);
		
		// The text is set before the watcher is attached, so the initial keyword does not fire it.
		// setSelection needs a non-null keyword; MyVIPActivity always passes non-blank trimmed
		// text.
		et_keyword.setText(keyword);
		et_keyword.requestFocus();
		et_keyword.setSelection(keyword.length());
		et_keyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only a real change in the trimmed text reaches the adapter. For example, typing
				// a space after "abc" still trims to "abc", so nothing is updated.
				if (!keyword.equals(s.toString().trim())) {
					keyword = s.toString().trim();
					adapter.setKeyword(keyword);
				}
			}
		});
	}
	
	/**
	 * 修改备注
	 * 
	 * @param firstPosition
	 * @param useId
	 */
	public void rename(final int firstPosition, String useId){
		// firstPosition picks the group entry, and useId is matched against each child's user id
		// to find the member's index inside that group.
		View successView = LayoutInflater.from(context).inflate(R.layout.pop_add_group, null);
		remarkDialog = new Dialog(context, R.style.Dialog);
		remarkDialog.setCanceledOnTouchOutside(false);
		
		EditText et_group_name = (EditText) successView.findViewById(R.id.et_group_name);
		et_group_name.setEnabled(false);
		et_group_name.setBackgroundDrawable(null);
		
		position = -1;
		// Linear search that stops at the first match. If nothing matches, position stays -1 and
		// no dialog is shown.
		for (int i = 0; i < list.get(firstPosition).children.size(); i++) {
			if (list.get(firstPosition).children.get(i).getUserId().equals(useId)) {
				position = i;
				break;
			}
		}
		
		if (position != -1) {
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
					// A fresh progress dialog is created for each save, and the callbacks below
					// dismiss it.
					dlg = ShowDialogUtil.getShowDialog(MyVIPSearchActivity.this, R.layout.dialog_progressbar, 0, 0, false);
					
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
								// On status "10001" the shared list entry is updated in place and
								// the adapter is refreshed. Any other status shows the server's
								// "msg" text.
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
			// Same width rule as MyVIPActivity: the screen width less 48 dip as converted by
			// dip2px.
			lp.width = DensityUtil.getWidth(this) - DensityUtil.dip2px(context, 48);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			remarkDialog.show();
		}
	}
}
