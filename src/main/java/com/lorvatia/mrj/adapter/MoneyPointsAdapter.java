/*
 * Lists WalletDetail entries, one row each with a name, remark, time and signed amount, using a
 * ViewHolder cached on each recycled view. The type given at construction decides which of those
 * fields are hidden and which text serves as the row name.
 */
package com.lorvatia.mrj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.WalletDetail;

import java.util.List;

/**
 * 美容金、经验明细
 *
 */@SuppressLint("InflateParams") 
public class MoneyPointsAdapter extends BaseAdapter{
	
	private Context context;
	private List<WalletDetail> list;
	/**
	 * Type 3 hides the amount and the remark. Type 4 hides the remark and uses the remark text as
	 * the row name instead of the title. Other values show all four fields.
	 */
	private int type;
	
	public MoneyPointsAdapter(Context context, int type, List<WalletDetail> list){
		this.context = context;
		this.type = type;
		this.list = list;
	}
	
	public void setList(List<WalletDetail> list){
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
	
	class  ViewHolder{
		TextView tv_name;
		TextView tv_remark;
		TextView tv_time;
		TextView tv_number;
	}
	ViewHolder viewHolder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_money_or_points_detail, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Views are only ever hidden, never made visible again, but type is fixed for the
		// adapter's lifetime, so every row, recycled or not, gets the same visibility.
		if(type == 3){
			viewHolder.tv_number.setVisibility(View.GONE);
		}
		WalletDetail bean = list.get(position);
		if(type == 3 || type == 4){
			viewHolder.tv_remark.setVisibility(View.GONE);
		}else{
			// Shown with a 备注 label in front, for example 备注:  text.
			viewHolder.tv_remark.setText("备注:  "+bean.getRemark());
		}
		viewHolder.tv_time.setText(bean.getCreateTime());
		// An amount that already starts with + or - is shown as it is. Otherwise useType "1" or
		// "4" prefixes + and "2" or "3" prefixes -; for example "20" with useType "3" shows -20.
		// getAmount must be non-null, and so must getUseType when there is no sign.
		if(bean.getAmount().startsWith("+") || bean.getAmount().startsWith("-")){
			viewHolder.tv_number.setText(bean.getAmount());
		}else{
			if(bean.getUseType().equals("1") || bean.getUseType().equals("4")){
				viewHolder.tv_number.setText(bean.getAmount().startsWith("+") ? bean.getAmount() : "+"+bean.getAmount());
			}else if(bean.getUseType().equals("2") || bean.getUseType().equals("3")){
				viewHolder.tv_number.setText(bean.getAmount().startsWith("-") ? bean.getAmount():"-"+bean.getAmount());
			}else{
				// Any other useType shows the amount with no sign added.
				viewHolder.tv_number.setText(bean.getAmount());
			}
		}
		if(type == 4){
			viewHolder.tv_name.setText(bean.getRemark());
		}else{
			viewHolder.tv_name.setText(bean.getTitle());
		}
		return convertView;
	}

	

}
