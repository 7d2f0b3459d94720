/*
 * Lists the user's groups, one name per row. Tapping a name opens a rename dialog, and tapping the
 * row's delete area opens a delete dialog; both are built from the pop_add_group layout and sized
 * to screen width minus 48dp. On confirmation the group id, plus the new name for a rename, is
 * posted to a server endpoint through xUtils HttpUtils while a progress dialog is shown. A
 * response whose status is "10001" counts as success: the adapter edits its own list in place and
 * calls notifyDataSetChanged. Any other status toasts the server's msg. The dialogs, the name
 * field and the progress dialog are shared fields, replaced each time a dialog is opened.
 */
package com.lorvatia.mrj.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.Group;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * 我的分组
 *
 */@SuppressLint("InflateParams") 
 public class GroupAdapter extends BaseAdapter{
	
	/**
	 * Kept as fields so the button listeners created in deleteGroup and rename can dismiss them;
	 * each call replaces the previous instance.
	 */
	private android.app.Dialog renameGroupDialog = null;
	private android.app.Dialog deleteGroupDialog = null;
	/**
	 * Shared by both dialogs: deleteGroup hides it, rename fills it with the current name, and
	 * rename's OK handler reads its text when clicked.
	 */
	EditText et_group_name = null;
	private Context context;
	/**
	 * The list given in is not copied, so the removals and renames done on success also show in
	 * the caller's list.
	 */
	private List<Group> list;
	private Activity activity;
	
	public GroupAdapter(Context context,Activity activity,List<Group> list){
		this.context = context;
		this.activity = activity;
		this.list = list;
	}
	
	public void setList(List<Group> list){
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the Group, as the other list adapters here do.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class  ViewHolder{
		private TextView tv_name;
		private View layout_delete;
	}
	/**
	 * A single holder field overwritten on every bind; the click listeners capture only the
	 * position, not this holder.
	 */
	private ViewHolder viewHolder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_group, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.layout_delete = convertView.findViewById(R.id.layout_delete);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_name.setText(list.get(position).getName());
		// Listeners are reattached on every bind, so a recycled row calls rename or deleteGroup
		// with the position it currently shows, not the one it was first created for.
		viewHolder.tv_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rename(position);
			}
		});
		viewHolder.layout_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteGroup(position);
			}
		});
		return convertView;
	}

	/**
	 * 删除分组
	 */
	private void deleteGroup(final int position) {
			deleteGroupDialog = new android.app.Dialog(context,R.style.Dialog);
			deleteGroupDialog.setCanceledOnTouchOutside(false);
			View deleteView = LayoutInflater.from(context).inflate(R.layout.pop_add_group, null);
			et_group_name = (EditText)deleteView.findViewById(R.id.et_group_name);
			// The delete dialog reuses the add-group layout, hiding the name field and its divider
			// line so only the title text and the two buttons remain.
			et_group_name.setVisibility(View.GONE);
			deleteView.findViewById(R.id.layout_line).setVisibility(View.GONE);
			((TextView)deleteView.findViewById(R.id.tv_title)).setText("删除该分组后，分组内的会员将移到“我的会员”分组里。");
			deleteView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteGroupDialog.dismiss();
				}
			});
			deleteView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored in the dlg field so the asynchronous callbacks can dismiss it on both
					// success and failure.
					dlg = ShowDialogUtil.getShowDialog(activity, R.layout.dialog_progressbar, 0, 0, false);
					RequestParams params = new RequestParams();
					// The id goes in the POST body; the URL with ?id= below is only written to the
					// log.
					params.addBodyParameter("id",list.get(position).getId()+"");
					HttpUtils http = new HttpUtils();
					Log.i("url", Config.DELETE_GROUP_URL + "?id="+list.get(position).getId());
					http.send(HttpRequest.HttpMethod.POST,
							Config.DELETE_GROUP_URL,
							params,new RequestCallBack<String>() {
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									dlg.dismiss();
									try {
										JSONObject jsonObject = new JSONObject(responseInfo.result);
										// For example, status "10001" closes the dialog and
										// removes the row at the captured position, while any
										// other status toasts msg and leaves the confirm dialog
										// open for a retry or cancel.
										if(jsonObject.getString("status").equals("10001")){
											deleteGroupDialog.dismiss();
											list.remove(position);
											notifyDataSetChanged();
										}else{
											Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								@Override
								public void onFailure(HttpException error,String msg) {
									// On a network failure only the progress dialog closes; the
									// confirm dialog stays up so the user can try again.
									dlg.dismiss();
								}
					});
				}
			});
			deleteGroupDialog.setContentView(deleteView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = deleteGroupDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Width is the screen width minus 48dp converted to pixels, and height follows the
			// content.
			lp.width = DensityUtil.getWidth(activity) - DensityUtil.dip2px(context, 48);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			deleteGroupDialog.show();
	}

	AlertDialog dlg;

	/**
	 * 重命名
	 */
	private void rename(final int position) {
		View successView = LayoutInflater.from(context).inflate(R.layout.pop_add_group, null);
		renameGroupDialog = new android.app.Dialog(context,R.style.Dialog);
		renameGroupDialog.setCanceledOnTouchOutside(false);
		et_group_name = (EditText)successView.findViewById(R.id.et_group_name);
		et_group_name.setText(list.get(position).getName());
		// Puts the cursor after the last character of the prefilled name.
		et_group_name.setSelection(list.get(position).getName().length());
		((TextView)successView.findViewById(R.id.tv_title)).setText("更改分组名");
		successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameGroupDialog.dismiss();
			}
		});
		successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so input made only of spaces counts as empty, and surrounding spaces
				// are never sent.
				final String name = et_group_name.getText().toString().trim();
				if(name.length() == 0){
					Toast.makeText(context, "请输入分组名", Toast.LENGTH_SHORT).show();
				}else{
					// Checks run in order: empty, duplicate of another group's name, then the
					// reserved default name 我的会员; only a name that passes all three is sent.
					if(isSame(position,name)){
						Toast.makeText(context, "已存在相同分组名的分组", Toast.LENGTH_SHORT).show();
					}else if(name.equals("我的会员")){
						Toast.makeText(context, "该分组名是默认分组名，不可使用，请重新输入", Toast.LENGTH_SHORT).show();
					}else{
						dlg = ShowDialogUtil.getShowDialog(activity, R.layout.dialog_progressbar, 0, 0, false);
						RequestParams params = new RequestParams();
						params.addBodyParameter("id",list.get(position).getId()+"");
						params.addBodyParameter("name",name);
						HttpUtils http = new HttpUtils();
						Log.i("url", Config.UPDATE_GROUP_NAME_URL + "?id="+list.get(position).getId()+"&name="+name);
						http.send(HttpRequest.HttpMethod.POST,
								Config.UPDATE_GROUP_NAME_URL,
								params,new RequestCallBack<String>() {
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										Log.i("json", responseInfo.result);
										dlg.dismiss();
										try {
											JSONObject jsonObject = new JSONObject(responseInfo.result);
											// On success the new name is written into the local
											// Group and the list redrawn, without fetching the
											// groups again.
											if(jsonObject.getString("status").equals("10001")){
												Toast.makeText(context, "修改分组名成功", Toast.LENGTH_SHORT).show();
												renameGroupDialog.dismiss();
												list.get(position).setName(name);
												notifyDataSetChanged();
											}else{
												Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									@Override
									public void onFailure(HttpException error,String msg) {
										// On failure the progress dialog closes and the rename
										// dialog stays open with the typed name.
										dlg.dismiss();
										Log.i("json", "onFailure");
									}
						});
					}
				}
			}
		});
		renameGroupDialog.setContentView(successView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = renameGroupDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = DensityUtil.getWidth(activity) - DensityUtil.dip2px(context, 48);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		renameGroupDialog.show();
	}

	/**
	 * 判断是否存在相同分组名
	 * @param position
	 * @param name
	 * @return
	 */
	private boolean isSame(int position, String name) {
		// Scans every group for an exactly equal name that belongs to a different id, so keeping
		// the row's own unchanged name is not a duplicate. For example, renaming group 5 to its
		// current name returns false, but renaming it to group 7's name returns true.
		boolean isSame = false;
		for(Group g:list){
			if(g.getName().equals(name) && g.getId() != list.get(position).getId()){
				isSame = true;
				break;
			}
		}
		return isSame;
	}
}
