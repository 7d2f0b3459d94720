/*
 * Lists project search results as rows with logo, project name, store name and price, and opens
 * the project detail screen when a row is tapped. Rows are recycled through a ViewHolder in the
 * view tag. setList swaps in a new result list and redraws.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.ProjectDeatilActivity;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.Tools;

import java.util.List;

/**
 * 搜索到的项目，点击进入项目详情
 */
public class SearchProjectAdapter extends BaseAdapter {
	Context context;
	List<ProjectBean> list;

	public SearchProjectAdapter(Context context, List<ProjectBean> list) {
		super();
		this.context = context;
		this.list = list;
	}

	/**
	 * Keeps the passed reference without copying, so later changes to that list appear on the next
	 * redraw.
	 */
	public void setList(List<ProjectBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_search_project, null);
			viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_store = (TextView) convertView.findViewById(R.id.tv_store);
			viewHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ProjectBean bean = list.get(position);
		// The stored logo path goes through Tools.getImgPath before loading, with icon_default as
		// the placeholder.
		new ImgLoader(context).showPic(Tools.getImgPath(bean.getLogoPath()), viewHolder.iv_logo, R.drawable.icon_default);
		viewHolder.tv_name.setText(bean.getProjectName());
		viewHolder.tv_store.setText(bean.getName());
		// Example: price "88" shows as "¥88", and a null price shows as "¥null".
		viewHolder.tv_price.setText("¥" + bean.getPrice());
		// Set on every bind, so a recycled row opens the bean at its current position; bean is
		// final so the listener can capture it.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole bean goes in the "project" extra, which compiles only because
				// ProjectBean is Serializable or Parcelable.
				context.startActivity(new Intent(context, ProjectDeatilActivity.class).putExtra("project", bean));
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_store;
		TextView tv_price;
	}
}
