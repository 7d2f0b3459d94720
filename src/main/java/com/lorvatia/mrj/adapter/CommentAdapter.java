/*
 * Shows comments as rows of user name, time and text, reusing recycled rows through a ViewHolder
 * stored in each view's tag. The list is fixed at construction, with no setter. To refresh it,
 * change that same list and call notifyDataSetChanged, or build a new adapter.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.CommentBean;

import java.util.List;

/**
 * 评价列表
 */
public class CommentAdapter extends BaseAdapter {
	Context context;
	List<CommentBean> list;

	public CommentAdapter(Context context, List<CommentBean> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list view asks getItem and getView only for positions below this count, so a null
		// list never reaches them.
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
			// Only new rows are inflated; a recycled view already carries its holder in the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_comment, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CommentBean bean = list.get(position);
		// Bean fields are shown as they are; TextView shows nothing for a null value.
		viewHolder.tv_name.setText(bean.username);
		viewHolder.tv_time.setText(bean.createtime);
		viewHolder.tv_comment.setText(bean.comment);
		return convertView;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_time;
		TextView tv_comment;
	}
}
