/*
 * Lists technicians who asked to join the store; each row shows a join-request sentence with the
 * name plus reject and accept buttons. Both buttons call dealWith, which posts the technician's
 * uid, the store's uid and the chosen status to Config.MY_TECHNICIAN_MGR_URL while the shared
 * progress dialog dlg is shown. On success a toast names the decision and the request row is
 * removed. Tapping the row itself opens TechnicianDetailActivity with the record.
 */
package com.lorvatia.mrj.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

public class NewTechnicianAdapter extends BaseAdapter {
	Context context;
	ViewHolder viewHolder;
	private List<ShopOrTechnician> list;
	private AlertDialog dlg;

	/**
	 * The context must be an Activity, because it is cast to build the progress dialog.
	 */
	public NewTechnicianAdapter(Context context, List<ShopOrTechnician> list) {
		super();
		this.context = context;
		this.list = list;
		//初始化等待对话框
		dlg = ShowDialogUtil.getShowDialog((Activity)context, R.layout.dialog_progressbar, 0, 0, false);
		// Hidden straight away; dealWith shows it for each request and both callbacks dismiss it.
		dlg.dismiss();
	}
	public void setList(List<ShopOrTechnician> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_new_technician, null);
			viewHolder.tv_tip = (TextView) convertView
					.findViewById(R.id.tv_tip);
			viewHolder.btn_cancel = (Button) convertView
					.findViewById(R.id.btn_cancel);
			viewHolder.btn_ok = (Button) convertView
					.findViewById(R.id.btn_ok);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// bean只在getview方法中适用
		final ShopOrTechnician bean = list.get(position);
		
		viewHolder.tv_tip.setText(bean.getName() + "申请加入您的美容店");
		//拒绝
		viewHolder.btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dealWith(position,"1");
			}
		});
		//同意
		viewHolder.btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dealWith(position,"2");
			}
		});
		//查看详情
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TechnicianDetailActivity.class);
				intent.putExtra("bean", bean);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Sends the decision for the request at position; type is the status string, "1" from the
	 * reject button and "2" from the accept button.
	 */
	public void dealWith(final int position, final String type){
		dlg.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", list.get(position).getUid() + "");
		params.addBodyParameter("storeId", BaseActivity.user.uid);
		//拒绝 status=1,同意 status=2,移除 status=0
		params.addBodyParameter("status", type);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Config.MY_TECHNICIAN_MGR_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						dlg.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							//请求成功
					        if(jsonObject.getString("status").equals("10001")){
					        	// The message reads the name before the row is removed, since
					        	// after list.remove the same index would point to another request;
					        	// any type other than "2" is reported as a rejection.
					        	String result = "拒绝了" + list.get(position).getName() + "的加入申请";
					        	if(type.equals("2")){
					        		result = "同意了" + list.get(position).getName() + "的加入申请";
					        	}
							 	Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
								// The row is dropped only after the server reports success, using
								// the position captured when the button was bound.
								list.remove(position);
					        	notifyDataSetChanged();
							}else {
								// Otherwise the server's msg is shown when non-empty; a missing
								// msg or an unparsable body throws and is only printed.
								String msg = jsonObject.getString("msg");
								if(msg.length() > 0){
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					 @Override
	                    public void onFailure(HttpException error, String msg) {
						 // A failed request just closes the spinner and keeps the row, so the
						 // buttons can be used again.
						 dlg.dismiss();
	                    }
				});
	}

	class ViewHolder {
		TextView tv_tip;
		Button btn_cancel;
		Button btn_ok;
	}

}
