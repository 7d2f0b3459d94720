/*
 * Binds appointment records to rows showing their time range and remark, reusing row views through
 * a ViewHolder kept in each view's tag. A row's delete control calls delete(position) on the
 * hosting AddOrderRecordActivity, so the context given here has to be that activity.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.AddOrderRecordActivity;
import com.lorvatia.mrj.bean.AddOrderRecord;

import java.util.List;

/**
 * 技师自己添加的预约记录，可删除
 */
public class AddorderrecordItemAdpter extends BaseAdapter {
	Context context;
	List<AddOrderRecord> list;

	public AddorderrecordItemAdpter(Context context, List<AddOrderRecord> list) {
		super();
		this.context = context;
		this.list = list;
	}

	/**
	 * Replaces the list reference and redraws; a null list shows zero rows.
	 */
	public void setList(List<AddOrderRecord> list) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with no parent, so layout_ attributes on the row's root are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_add_order_record, null);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
			viewHolder.tv_delete = convertView.findViewById(R.id.tv_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AddOrderRecord bean = list.get(position);
		// Example: "09:00" and "10:00" show as "09:00 - 10:00", and a null end shows as "null".
		viewHolder.tv_time.setText(bean.getStartTime() + " - " + bean.getEndTime());
		viewHolder.tv_remark.setText(bean.getRemark());
		// Set again on every bind, so a recycled row deletes its current position; the cast throws
		// ClassCastException for any other context.
		viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AddOrderRecordActivity) context).delete(position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tv_time;
		TextView tv_remark;
		View tv_delete;
	}
}
