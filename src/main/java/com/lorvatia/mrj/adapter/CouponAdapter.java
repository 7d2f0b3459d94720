/*
 * Lists the user's deduction coupons with value, project and expiry, and starts a booking when a
 * coupon's use button is pressed. The flow is chosen from the static MyWalletActivity.walletItem,
 * which must be set before any click. User type "1" only shows a notice, type "3" goes straight to
 * OrderPayActivity with the wallet's store and a single discounted project, and type "2" goes to
 * SelectTechnicianActivity. Any other type does nothing.
 */
package com.lorvatia.mrj.adapter;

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
import com.lorvatia.mrj.activity.MyWalletActivity;
import com.lorvatia.mrj.activity.OrderPayActivity;
import com.lorvatia.mrj.activity.SelectTechnicianActivity;
import com.lorvatia.mrj.bean.DeductionCoupon;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ShopOrTechnician;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
	Context context;
	private List<DeductionCoupon> list;
	public CouponAdapter(Context context, List<DeductionCoupon> list) {
		super();
		this.context = context;
		this.list = list;
	}
	/**
	 * A null list is accepted because getCount then reports 0 rows.
	 */
	public void setList(List<DeductionCoupon> list) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_coupon, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_remain_number = (TextView) convertView
					.findViewById(R.id.tv_remain_number);
			viewHolder.tv_values = (TextView) convertView
					.findViewById(R.id.tv_values);
			viewHolder.tv_for = (TextView) convertView
					.findViewById(R.id.tv_for);
			viewHolder.tv_end_date = (TextView) convertView
					.findViewById(R.id.tv_end_date);
			viewHolder.btn_use = (Button) convertView
					.findViewById(R.id.btn_use);
			viewHolder.layout_values=convertView
					.findViewById(R.id.layout_values);
			viewHolder.layout_for=convertView
					.findViewById(R.id.layout_for);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final DeductionCoupon coupon = list.get(position);
		viewHolder.tv_name.setText(coupon.getUnitPrice()+"元抵扣券");
		// The remaining-count and value rows are hidden on every bind, so tv_remain_number and
		// tv_values are never filled.
		convertView.findViewById(R.id.layout_remain).setVisibility(View.GONE);
		viewHolder.tv_end_date.setText(coupon.getDueTime());
		viewHolder.layout_values.setVisibility(View.GONE);
		viewHolder.tv_for.setText(coupon.getProjectName());
		// A fresh listener is set on each bind so a recycled button acts on this row's coupon, not
		// the one it showed before.
		viewHolder.btn_use.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("info", "userType="+MyWalletActivity.walletItem.getUserType());
				// walletItem is read at click time, so its type when the button is pressed decides
				// the flow, not its type when the row was drawn.
				if(MyWalletActivity.walletItem.getUserType().equals("1")){
					Toast.makeText(context, "该优惠券暂停使用，请联系派发人", Toast.LENGTH_SHORT).show();
				}else{
				
					if(MyWalletActivity.walletItem.getUserType().equals("3")){
						Intent intent=new Intent(context,OrderPayActivity.class);
						// The shop passed on is built only from the wallet item's store name and
						// merchant user id.
						ShopOrTechnician bean=new ShopOrTechnician();
						bean.setName(MyWalletActivity.walletItem.getStorename());
						bean.setUid(MyWalletActivity.walletItem.getMerchantUserId());
						intent.putExtra("shopOrTechnician", bean);
						// This local list shadows the adapter's list field and holds just the one
						// project being booked.
						ArrayList<ProjectBean> list=new ArrayList<ProjectBean>();
						ProjectBean proBean=new ProjectBean();
						proBean.setProjectName(coupon.getProjectName());
						proBean.setProjectId(coupon.getProjectId());
						proBean.setProjectTime(coupon.getProjectTime());
						proBean.setCouponId(coupon.getCouponId()+"");
						
						Log.d("debug", coupon.getProjectPrice()+","+coupon.getUnitPrice());
						// The price handed on is project price minus coupon value, e.g. "128" and
						// "30" give "98.0"; a non-numeric price makes parseFloat throw.
						proBean.setPrice(Float.parseFloat(coupon.getProjectPrice())-Float.parseFloat(coupon.getUnitPrice())+"");
						list.add(proBean);
						intent.putExtra("projectBeans", list);
						context.startActivity(intent);
					}else if(MyWalletActivity.walletItem.getUserType().equals("2")){
						Intent intent=new Intent(context,SelectTechnicianActivity.class);
						// Unlike type "3", no shop is built here; the whole wallet item goes along
						// with the coupon's project name and time, plus the same one-project list.
						intent.putExtra("bean", MyWalletActivity.walletItem);
						intent.putExtra("ticketName", coupon.getProjectName());
						intent.putExtra("projectTimes", coupon.getProjectTime());
						ArrayList<ProjectBean> list=new ArrayList<ProjectBean>();
						ProjectBean proBean=new ProjectBean();
						proBean.setProjectName(coupon.getProjectName());
						proBean.setProjectId(coupon.getProjectId());
						proBean.setCouponId(coupon.getCouponId()+"");
						proBean.setProjectTime(coupon.getProjectTime());
						Log.d("debug", coupon.getProjectPrice()+","+coupon.getUnitPrice());
						proBean.setPrice(Float.parseFloat(coupon.getProjectPrice())-Float.parseFloat(coupon.getUnitPrice())+"");
						list.add(proBean);
						intent.putExtra("projectBeans", list);
						context.startActivity(intent);
					}
					
				}
			}
		});
		return convertView;
	}

	class ViewHolder {

		TextView tv_name;

		TextView tv_remain_number;

		TextView tv_values;

		TextView tv_for;

		TextView tv_end_date;

		Button btn_use;
		
		View layout_values,layout_for;

	}
}
