/*
 * Shows ProjectBean items and, depending on the constructor's flag and isCheckable, lets the user
 * open, check, delete or copy each project. getView binds the name, duration, secondary name and
 * price into a recycled project_item_content row. Flag 1 shows a delete button and opens details
 * in modify mode, and flag 2 shows a copy button. In checkable mode, tapping a row toggles its
 * box, checked positions are stored in a sparse array, and each change calls the hosting
 * TechnicianDetailActivity. copy and delete post to Config endpoints behind a progress dialog,
 * treat JSON status "10001" as success, and a successful delete makes the host reload via net(1).
 */
package com.lorvatia.mrj.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.ProjectDeatilActivity;
import com.lorvatia.mrj.activity.StoreDetailsActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.ProjectBean;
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

public class projectItemContentAdapter extends BaseAdapter{
	
	Context context;
	List<ProjectBean> list;
	/**
	 * 1 shows the delete button and opens details in modify mode, 2 shows the copy button; any
	 * other value shows neither.
	 */
	private int flag=0;
	/**
	 * Confirmation dialog from the latest delete call; its buttons dismiss it through this field.
	 */
	private Dialog deleteDialog;
	private boolean isCheckable=false ;
	/** The checked positions, so a reused row shows its own project's check. */
	private SparseBooleanArray checked = new SparseBooleanArray();
	public projectItemContentAdapter(Context context,List<ProjectBean> list,int flag,boolean isCheckable) {
		super();
		this.context = context;
		this.list=list;
		this.flag=flag;
		this.isCheckable=isCheckable;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder; 
		if (convertView==null) {
			viewHolder = new ViewHolder();  
			convertView=LayoutInflater.from(context).inflate(R.layout.project_item_content, null);
			viewHolder.tv_goods = (TextView) convertView.findViewById(R.id.tv_goods);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_effect = (TextView) convertView.findViewById(R.id.tv_effect);
			viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.cb_choose = (CheckBox) convertView.findViewById(R.id.cb_choose);
			viewHolder.layout_delete = convertView.findViewById(R.id.layout_delete);
			viewHolder.layout_copy = convertView.findViewById(R.id.layout_copy);
			viewHolder.layout_item = convertView.findViewById(R.id.layout_item);
			convertView.setTag(viewHolder); 
		}else{
			viewHolder = (ViewHolder) convertView.getTag();  
		}
		viewHolder.tv_goods.setText(list.get(position).getProjectName());
		// Duration falls back to getTime when getProjectTime is null; either value gets the minute
		// suffix.
		if(list.get(position).getProjectTime() == null){
			viewHolder.tv_time.setText( list.get(position).getTime()+"分钟");
		}else{
			viewHolder.tv_time.setText(list.get(position).getProjectTime()+"分钟");
		}
		
		viewHolder.tv_effect.setText(list.get(position).getSecondname());		
		viewHolder.tv_price.setText("¥"+list.get(position).getPrice());
		if(isCheckable){
			viewHolder.cb_choose.setVisibility(View.VISIBLE);
			// A reused row drops the previous project's listener before it takes this project's check.
			viewHolder.cb_choose.setOnCheckedChangeListener(null);
			viewHolder.cb_choose.setChecked(checked.get(position));
			viewHolder.cb_choose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Storing the check by position keeps it with the project when the row is
					// recycled, and TechnicianDetailActivity.checkProject is called after every
					// change.
					checked.put(position, isChecked);
					((TechnicianDetailActivity)context).checkProject();
				}
			});
		}else{
			viewHolder.cb_choose.setVisibility(View.GONE);
		}
		// Final copy so the click listener below can reach this row's checkbox.
		final ViewHolder holder = viewHolder;
		viewHolder.layout_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Outside checkable mode a tap opens ProjectDeatilActivity with the bean, and
				// isModify is true only for flag 1; in checkable mode the tap flips the box, which
				// fires the change listener and updates checked.
				if(!isCheckable){
					Intent intent = new Intent();
					intent.setClass(context, ProjectDeatilActivity.class);
					intent.putExtra("isModify", flag==1?true:false);
					intent.putExtra("project", list.get(position));
					Log.i("projectItemContentAdapter","=========w==============="+list.get(position).toString());
					context.startActivity(intent);
				}else{
					holder.cb_choose.setChecked(holder.cb_choose.isChecked()?false:true);
				}
			}
		});
		
		if (flag==1) {
			viewHolder.layout_delete.setVisibility(View.VISIBLE);
			viewHolder.layout_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					delete(position);
				}
			});
		}else if (flag==2) {
			viewHolder.layout_copy.setVisibility(View.VISIBLE);
			viewHolder.layout_copy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					copy(position);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Posts the logged-in user's uid, the project id and the project name to COPY_PROJECT_URL. The
	 * progress dialog closes on both success and failure. A status other than 10001 shows the
	 * server's msg, and an unparsable reply is only printed.
	 */
	public void copy(final int position){
		
		final AlertDialog dlg=ShowDialogUtil.getShowDialog((Activity) context,R.layout.dialog_progressbar,0,0,false);
		RequestParams params= new RequestParams();
		params.addBodyParameter("userId",BaseActivity.user.uid);
		// The id falls back to getId when projectId is null, empty or the literal string "null";
		// delete uses the same rule.
		String pid = list.get(position).getProjectId();
		if(pid == null||pid.equals("")||pid.equals("null")){
			pid = list.get(position).getId();
		}
		params.addBodyParameter("projectId", pid);
		params.addBodyParameter("projectName", list.get(position).getProjectName());
		Log.i("url", Config.COPY_PROJECT_URL+ "?userId=" + BaseActivity.user.uid+ "&projectId=" + pid+ "&projectName=" + list.get(position).getProjectName());
		
		HttpUtils  http = new HttpUtils(); 
		http.send(HttpRequest.HttpMethod.POST,Config.COPY_PROJECT_URL, params, new RequestCallBack<String>() {  
           
            @Override  
            public void onSuccess(ResponseInfo<String> responseInfo) { 
            	dlg.dismiss();
            	Log.i("json", responseInfo.result);
            	try {
            		JSONObject jsonObject = new JSONObject(responseInfo.result);
            		if(jsonObject.getString("status").equals("10001")){
            			Toast.makeText(context, "复制项目成功", Toast.LENGTH_SHORT).show();
            		}else{
            			String msg =jsonObject.getString("msg");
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
	
	
	/**
	 * Asks for confirmation in a custom dialog; only its OK button posts the project id to
	 * DELETE_PROJECT_URL, while cancel just closes it.
	 */
	public void delete(final int position){
		deleteDialog = new Dialog(context, R.style.Dialog);
		deleteDialog.setCanceledOnTouchOutside(false);
		View successView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm, null);
		((TextView)successView.findViewById(R.id.tv_title)).setText("是否确认删除该项目？") ;
		successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A progress dialog replaces the confirmation before the request is sent.
				final AlertDialog dlg=ShowDialogUtil.getShowDialog((Activity) context,R.layout.dialog_progressbar,0,0,false);
				deleteDialog.dismiss();
				RequestParams params= new RequestParams();
				String id = list.get(position).getProjectId();
				if(id == null||id.equals("")||id.equals("null")){
					id = list.get(position).getId();
				}
				params.addBodyParameter("id", id);
				HttpUtils  http = new HttpUtils(); 
				Log.i("url", Config.DELETE_PROJECT_URL+ "?id=" + id);
				http.send(HttpRequest.HttpMethod.POST,Config.DELETE_PROJECT_URL, params, new RequestCallBack<String>() {  
		           
		            @Override  
		            public void onSuccess(ResponseInfo<String> responseInfo) { 
		            	dlg.dismiss();
		            	try {
		            		JSONObject jsonObject = new JSONObject(responseInfo.result);
		            		if(jsonObject.getString("status").equals("10001")){
		            			Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
		            			// The host is tried as TechnicianDetailActivity first; if that
		            			// cast throws, it is treated as StoreDetailsActivity, so the list
		            			// reloads in either host.
		            			try {
		            				((TechnicianDetailActivity)context).net(1);
								} catch (Exception e) {
									((StoreDetailsActivity)context).net(1);
								}
		            		}else{
		            			String msg =jsonObject.getString("msg");
		            			// An empty server message shows no toast.
		            			if(msg.length()>0){
		            				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		            			}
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
		// The dialog spans the screen width reported by DensityUtil less 48dp converted by dip2px,
		// leaving a margin on each side.
		lp.width = DensityUtil.getWidth((Activity) context)-DensityUtil.dip2px(context, 48);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		deleteDialog.show();
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder{  
	    TextView tv_goods;
		TextView tv_time;
		TextView tv_effect;
		TextView tv_price;
		CheckBox cb_choose;
		View layout_delete;
		View layout_copy;
		View layout_item;
	} 
}
