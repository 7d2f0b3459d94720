/*
 * Lists coupons the user can claim, showing issuer, value, stock, expiry and distance, with a
 * claim button whose state follows stock and whether the user already holds one. A claim posts the
 * coupon id, user id and merchant id to the receive endpoint. On status "10001" the coupon is
 * updated in place, the list is redrawn and a success dialog appears. With no logged-in user the
 * button opens LoginActivity instead.
 */
package com.lorvatia.mrj.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.LoginActivity;
import com.lorvatia.mrj.bean.DiscountCoupon;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.tools.Config;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DiscountCouponAdapter extends BaseAdapter {
	Context context;
	private List<DiscountCoupon> list;
	/**
	 * Built on the first successful claim and reused for later ones.
	 */
	private Dialog getSuccessDialog;
	public DiscountCouponAdapter(Context context, List<DiscountCoupon> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public void setList(List<DiscountCoupon> list) {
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_discount_coupon, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_from = (TextView) convertView
					.findViewById(R.id.tv_from);
			viewHolder.tv_value = (TextView) convertView
					.findViewById(R.id.tv_value);
			viewHolder.tv_for = (TextView) convertView
					.findViewById(R.id.tv_for);
			viewHolder.tv_end_date = (TextView) convertView
					.findViewById(R.id.tv_end_date);
			viewHolder.tv_number = (TextView) convertView
					.findViewById(R.id.tv_number);
			viewHolder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);

			viewHolder.btn_get = (Button) convertView
					.findViewById(R.id.btn_get);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final DiscountCoupon coupon = list.get(position);
		viewHolder.tv_name.setText(coupon.getUnitPrice()+"元抵扣券");
		viewHolder.tv_from.setText(coupon.getName());
		viewHolder.tv_value.setText("¥" + coupon.getPrice());
		viewHolder.tv_for.setText(coupon.getProjectName());
		// Negative stock is shown as zero, e.g. -2 displays "0张".
		viewHolder.tv_number.setText((coupon.getSurplusAmount() > 0 ? coupon.getSurplusAmount() : 0) + "张");
		viewHolder.tv_end_date.setText(coupon.getDueTime());
		String dis="距离";
		// Values above 1000 switch to kilometres; exactly 1000 still takes the metre branch.
		if(coupon.getDistance()>1000){
			dis+=(coupon.getDistance()/1000)+"km";
		}else{
			dis+=coupon.getDistance()+"m";
		}
		viewHolder.tv_distance.setText(dis);
		// Stock at or below zero wins over the received flag, so a sold-out coupon shows 已抢光 even
		// if the user already holds one.
		if (coupon.getSurplusAmount() <= 0) {
			viewHolder.btn_get.setText("已抢光");
			viewHolder.btn_get.setBackgroundDrawable(BitmapUtils
					.getBitmapDrawableResource(context, R.drawable.btn_gray_bg));
			viewHolder.btn_get.setEnabled(false);
		} else {
			// The received flag is compared without case, so "y" and "Y" both count as already
			// claimed.
			if (coupon.getIsReceive().equalsIgnoreCase("Y")) {
				viewHolder.btn_get.setText("已领取");
				viewHolder.btn_get.setBackgroundDrawable(BitmapUtils
						.getBitmapDrawableResource(context,
								R.drawable.btn_gray_bg));
				viewHolder.btn_get.setEnabled(false);
			} else {
				viewHolder.btn_get.setText("我要抢");
				// Enabled state and background are set again because a recycled button may still
				// be gray and disabled from an earlier row; disabled buttons keep their old
				// listener but cannot fire it.
				viewHolder.btn_get.setEnabled(true);
				viewHolder.btn_get.setBackgroundDrawable(BitmapUtils
						.getBitmapDrawableResource(context, R.drawable.btn_rob_bg));
				viewHolder.btn_get.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The login check runs at click time, so logging in after the list was
						// drawn is enough to claim.
						if (BaseActivity.user != null) {
							RequestParams params = new RequestParams();
							params.addBodyParameter("cid", coupon.getId() + "");
							params.addBodyParameter("uid", BaseActivity.user.uid + "");
							params.addBodyParameter("merchantUserId", coupon.getUid()+"");
							Log.i("adapter", Config.RECEIVE_COUPON_URL+"?cid="+coupon.getId() + "&uid="
											+ BaseActivity.user.uid + "&merchantUserId="+ coupon.getUid());
							// Each click builds its own HttpUtils, so repeated taps before a reply
							// send separate requests.
							HttpUtils http = new HttpUtils();
							http.send(HttpRequest.HttpMethod.POST, Config.RECEIVE_COUPON_URL,
									params, new RequestCallBack<String>() {

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											Log.i("adapter", responseInfo.result);
											try {
												JSONObject resultJson = new JSONObject(
														responseInfo.result);
												if (resultJson.getString(
														"status").equals("10001")) {
													// The local update keeps the row in step without
													// reloading: stock 5 becomes 4, and the next bind
													// shows 已领取 with a disabled button.
													coupon.setIsReceive("Y");
													coupon.setSurplusAmount(coupon.getSurplusAmount()-1);
													notifyDataSetChanged();
													getSuccess();
												}else{
													String str="领取失败,原因未知";
													// An empty msg keeps the default text; a missing msg
													// key throws, is caught below, and no toast is
													// shown.
													if(resultJson.getString("msg").length()>0){
														str=resultJson.getString("msg");
													}
													Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
												}

											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailure(
												HttpException error, String msg) {
											// The coupon is left unchanged on a network failure,
											// so the button stays active and the user can try
											// again.
											Toast.makeText(context, "对不起操作失败！请重试", Toast.LENGTH_SHORT).show();
										}
									});
						} else {
							context.startActivity(new Intent(context,
									LoginActivity.class));
						}
					}
				});
			}
		}

		return convertView;
	}

	/**
	 * Builds the dialog lazily, only once, full width and not cancelable by touching outside; its
	 * ok button just dismisses it, so later claims show the same instance again.
	 */
	public void getSuccess(){
		if(getSuccessDialog==null){
			getSuccessDialog=new Dialog(context,R.style.Dialog);
			getSuccessDialog.setCanceledOnTouchOutside(false);
			View successView=LayoutInflater.from(context).inflate(R.layout.pop_get_success,null);
			successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getSuccessDialog.dismiss();
				}
			});
			getSuccessDialog.setContentView(successView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		getSuccessDialog.show();
	}
	
	class ViewHolder {

		TextView tv_name;

		TextView tv_from;

		TextView tv_value;

		TextView tv_for;

		TextView tv_end_date;

		TextView tv_number;

		TextView tv_distance;

		Button btn_get;

	}
}
