/*
 * Shows the user's orders, with a row layout that depends on the category of the static
 * BaseActivity.user. Category "1" gets an action button driven by the order status: cancel, go to
 * comment, or finished. Every other category instead gets the customer, phone and memo fields and
 * no button. Cancelling runs a confirm dialog, then an UpdateTask call with the order id. If that
 * call returns status "10001", a second dialog appears whose OK removes the row locally. Going to
 * comment opens CommentActivity for a result through MainActivity, passing the order and its
 * position.
 */
package com.lorvatia.mrj.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.CommentActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.bean.OrderBean;
import com.lorvatia.mrj.interf.HttpTaskHandler;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.UpdateTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MyOrderAdapter extends BaseAdapter {

	/**
	 * The same object as context, cast in the constructor, which therefore throws
	 * ClassCastException for a non-Activity context. It is used to size the dialogs.
	 */
	Activity activity;
	Context context;
	private List<OrderBean> list;
	/**
	 * Both dialogs are rebuilt on each use; the fields hold the latest instances so their own
	 * button listeners can dismiss them.
	 */
	private Dialog cancelOrderDialog = null;
	private Dialog cancelOrderOKDialog = null;
	
	public MyOrderAdapter(Context context, List<OrderBean> list) {
		activity = (Activity)context;
		this.context = context;
		this.list = list;
	}
	
	public void setList(List<OrderBean> list) {
		this.list = list;
		notifyDataSetChanged();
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
		Log.d("debug", "position=" + position);
		// Local holder taken from the row's tag, or built on first inflation.
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.myorder_item, null);
			viewHolder.tv_type = (TextView)convertView.findViewById(R.id.tv_type);
			viewHolder.tv_project = (TextView)convertView.findViewById(R.id.tv_project);
			viewHolder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			viewHolder.tv_technician = (TextView)convertView.findViewById(R.id.tv_technician);
			viewHolder.tv_addr = (TextView)convertView.findViewById(R.id.tv_addr);
			viewHolder.tv_orderTime = (TextView)convertView.findViewById(R.id.tv_orderTime);
			viewHolder.btn_ok = (Button)convertView.findViewById(R.id.btn_ok);
			viewHolder.technician = (TextView)convertView.findViewById(R.id.technician);
			viewHolder.customer = (TextView)convertView.findViewById(R.id.customer);
			viewHolder.tv_customer = (TextView)convertView.findViewById(R.id.tv_customer);
			viewHolder.phone = (TextView)convertView.findViewById(R.id.phone);
			viewHolder.tv_phone = (TextView)convertView.findViewById(R.id.tv_phone);
			viewHolder.memo = (TextView)convertView.findViewById(R.id.memo);
			viewHolder.tv_memo = (TextView)convertView.findViewById(R.id.tv_memo);
			convertView.setTag(viewHolder);
		} else { // 取得标签
			viewHolder = (ViewHolder)convertView.getTag();
		}
		final OrderBean bean = list.get(position);
		viewHolder.tv_type.setText("服务类型: " + bean.getSecondname());
		viewHolder.tv_project.setText(bean.getProjectName());
		viewHolder.tv_time.setText(bean.getStartTime());
		viewHolder.tv_technician.setText(bean.getName());
		viewHolder.tv_addr.setText(bean.getServiceAddress());
		viewHolder.tv_orderTime.setText(bean.getCreateTime());
		// Restores the static user from the application when it is null; the branches below read
		// its category and assume it is set.
		if(BaseActivity.user == null)
			BaseActivity.user = KappApplication.getInstance().getUserBean(context);
		if(BaseActivity.user.category.equals("1")) { // 普通用户
			Log.d("debug", "bean.getStatu()=" + (bean.getStatu() == null));
			if(bean.getStatu().equals("1")) { // 已预约
				viewHolder.btn_ok.setText("取消预约");
				// Re-enabled explicitly because a recycled row may arrive disabled from status "3"
				// or "4".
				viewHolder.btn_ok.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_rob_bg));
				viewHolder.btn_ok.setEnabled(true);
				viewHolder.btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelOrder(position);
					}
				});
			} else if(bean.getStatu().equals("2")) {
				viewHolder.btn_ok.setText("去评价");
				viewHolder.btn_ok.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_to_friend_bg));
				viewHolder.btn_ok.setEnabled(true);
				viewHolder.btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { // 去评价
						Intent intent = new Intent(context, CommentActivity.class);
						// The row position travels with the order so the result for request code
						// 1000 can identify the row. The context must be a MainActivity for this
						// call.
						intent.putExtra("order", bean);
						intent.putExtra("position", position);
						((MainActivity)context).startActivityForResult(intent, 1000);
					}
				});
			} else if(bean.getStatu().equals("3")) {
				viewHolder.btn_ok.setText("已完成");
				viewHolder.btn_ok.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_gray_bg));
				viewHolder.btn_ok.setEnabled(false);
			} else if(bean.getStatu().equals("4")) {
				// Status "4" shows the raw status text on a disabled button and leaves the
				// background unchanged.
				viewHolder.btn_ok.setText("4");
				viewHolder.btn_ok.setEnabled(false);
			}
		} else { // 商户
			// Only ever set to visible here; the category is the same for every row in a given
			// session of this adapter.
			viewHolder.customer.setVisibility(View.VISIBLE);
			viewHolder.tv_customer.setVisibility(View.VISIBLE);
			viewHolder.phone.setVisibility(View.VISIBLE);
			viewHolder.tv_phone.setVisibility(View.VISIBLE);
			viewHolder.memo.setVisibility(View.VISIBLE);
			viewHolder.tv_memo.setVisibility(View.VISIBLE);
			// A missing secondname falls back to the category name, overwriting the text set above
			// for every category.
			if(bean.getSecondname() != null && !bean.getSecondname().equals(""))
				viewHolder.tv_type.setText("服务类型: " + bean.getSecondname());
			else
				viewHolder.tv_type.setText("服务类型: " + bean.getCategoryName());
			viewHolder.tv_customer.setText(bean.getName());
			viewHolder.tv_phone.setText(bean.getPhone());
			viewHolder.tv_memo.setText(bean.getMemo());
			viewHolder.btn_ok.setVisibility(View.GONE);
			// Category "3" hides the technician label and value; other merchant categories show
			// jName in that field.
			if(BaseActivity.user.category.equals("3")) { // 个人
				viewHolder.technician.setVisibility(View.GONE);
				viewHolder.tv_technician.setVisibility(View.GONE);
			} else { // 商家
				viewHolder.tv_technician.setText(bean.getjName());
			}
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_type, tv_project, tv_time, tv_technician, tv_addr,
				tv_orderTime, technician, customer, tv_customer, phone, tv_phone, memo, tv_memo;
		Button btn_ok;
	}
	
	/** 取消预约 **/
	private void cancelOrder(final int position) {
		// A fresh confirm dialog is built on every call, replacing the previous instance in the
		// field.
		cancelOrderDialog = new Dialog(context, R.style.Dialog);
		cancelOrderDialog.setCanceledOnTouchOutside(false);
		View deleteView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm, null);		
		((TextView)deleteView.findViewById(R.id.tv_title)).setText("是否确认取消预约？");
		deleteView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelOrderDialog.dismiss();
			}
		});
		deleteView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelOrderDialog.dismiss();
				// The handler must be set before execute, because the callbacks are delivered
				// through it.
				UpdateTask task = new UpdateTask(null);
                task.setTaskHandler(new HttpTaskHandler() {
                    @Override
                    public void taskSuccessful(String json) {
                        Log.i(getClass().getName(), json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Any status other than "10001" shows msg and stops. A JSONException
                            // is only printed, after which the flow still goes on to show the
                            // success dialog.
                            if(!jsonObject.getString("status").equals("10001")) {
                                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cancelOrderOKDialog = new Dialog(context, R.style.Dialog);
                        cancelOrderOKDialog.setCanceledOnTouchOutside(false);
                        View deleteView = LayoutInflater.from(context).inflate(R.layout.pop_get_success, null);		
                        ((TextView)deleteView.findViewById(R.id.tv_title)).setText("您支付的金额将于3个工作日内退还");
                        deleteView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                            	cancelOrderOKDialog.dismiss();
                            	// The row leaves the list only when the success dialog's OK is
                            	// tapped, using the position captured when the cancel began;
                            	// setList then triggers the redraw.
                            	list.remove(position);
                        		setList(list);
                            }
                        });
                        cancelOrderOKDialog.setContentView(deleteView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            			Window dialogWindow = cancelOrderOKDialog.getWindow();
            			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            			// Same sizing as the confirm dialog: the DensityUtil.getWidth value less
            			// the 48 converted by dip2px.
            			lp.width = DensityUtil.getWidth(activity) - DensityUtil.dip2px(context, 48);
            			lp.height = LayoutParams.WRAP_CONTENT;
            			dialogWindow.setAttributes(lp);
                        cancelOrderOKDialog.show();
                    }

                    @Override
                    public void taskFailed() {
                        Toast.makeText(context, "对不起操作失败！请重试", Toast.LENGTH_SHORT).show();
                    }
                });
                // The order id goes in the query string and is read from list when OK is tapped,
                // not when the row was bound.
                String url = Config.REMOVE_APPOINTMENT_URL + "?orderid=" + list.get(position).getOrderId();
                Log.i(getClass().getName(), url);
                task.execute(url);
			}
		});
		cancelOrderDialog.setContentView(deleteView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		Window dialogWindow = cancelOrderDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = DensityUtil.getWidth(activity) - DensityUtil.dip2px(context, 48);
		lp.height = LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		cancelOrderDialog.show();
	}
}
