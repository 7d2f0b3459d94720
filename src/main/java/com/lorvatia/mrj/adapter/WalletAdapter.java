/*
 * Binds wallet entries to rows of store name, remaining money and remaining points, using a
 * ViewHolder kept in the view tag. Tapping a row whose merchant id is not -1 opens the wallet
 * detail screen for that entry. Rows with -1 get no listener from this adapter.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.MyWalletActivity;
import com.lorvatia.mrj.bean.WalletItem;

import java.util.List;

/**
 * 钱包卡片(每个门店/技师一张)；选择技师页也用它只显示名字
 */
public class WalletAdapter extends BaseAdapter {
	Context context;
	List<WalletItem> list;

	public WalletAdapter(Context context, List<WalletItem> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public void setList(List<WalletItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_wallet, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			viewHolder.tv_points = (TextView) convertView.findViewById(R.id.tv_points);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// final so the click listener can pass this entry on as the "walletItem" extra.
		final WalletItem item = list.get(position);
		viewHolder.tv_name.setText(item.getStorename());
		// Money and points are shown exactly as the strings the bean holds, with no formatting.
		viewHolder.tv_money.setText(item.getSurplusMoney());
		viewHolder.tv_points.setText(item.getSurplusIntegral());
		// 选择技师页的条目没有merchantUserId(-1)，由列表自己的点击事件处理
		if (item.getMerchantUserId() != -1) {
			// The only place a listener is set; rows whose merchant id is -1 skip it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail screen receives the whole entry, so WalletItem has to fit in an
					// intent extra.
					context.startActivity(new Intent(context, MyWalletActivity.class).putExtra("walletItem", item));
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_money;
		TextView tv_points;
	}
}
