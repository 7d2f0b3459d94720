/*
 * Feeds a list with one row per DiscountCoupon. Each recycled row view is inflated from
 * item_list_discount_coupon_history once, and its five text views are cached in a ViewHolder
 * stored as the view's tag. Each row shows the unit price behind a yuan sign, the total amount
 * followed by 张, the project name, the due time and the create time. setList swaps the backing
 * list and redraws; a null list gives zero rows.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.DiscountCoupon;

import java.util.List;

/**
 *分发的代金券
 */
public class DistributeCouponHistoryAdapter extends BaseAdapter {
	
	Context context;
	private List<DiscountCoupon> list;
	int flag = 1;
	
	public DistributeCouponHistoryAdapter(Context context,List<DiscountCoupon> list){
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
		// Returns the position boxed as an Integer, not the coupon, so callers must index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder{
		TextView tv_money;
		TextView tv_number;
		TextView tv_project;
		TextView tv_end_date;
		TextView tv_create_date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A fresh view is inflated and its holder attached only when the list cannot recycle one;
		// otherwise the cached holder is read back from the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_discount_coupon_history, null);
			viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			viewHolder.tv_project = (TextView) convertView.findViewById(R.id.tv_project);
			viewHolder.tv_end_date = (TextView) convertView.findViewById(R.id.tv_end_date);
			viewHolder.tv_create_date = (TextView) convertView.findViewById(R.id.tv_create_date);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Rows are only requested for positions below getCount, so the list is non-null here.
		DiscountCoupon bean = list.get(position);
		// For example, a unit price of 50 shows as ¥50 and a total of 3 shows as 3张.
		viewHolder.tv_money.setText("¥"+bean.getUnitPrice());
		viewHolder.tv_number.setText(bean.getTotalAmount()+"张");
		viewHolder.tv_project.setText(bean.getProjectName());
		viewHolder.tv_end_date.setText(bean.getDueTime());
		viewHolder.tv_create_date.setText(bean.getCreateTime());
		return convertView;
	}

	

}
