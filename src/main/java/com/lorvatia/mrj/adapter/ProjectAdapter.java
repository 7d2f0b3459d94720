/*
 * Shows one row per first-level category: its name above a nested list of that category's
 * projects. Each bind builds a fresh projectItemContentAdapter from the row's projects, the mode
 * flag and the checkable setting. Changing the checkable setting therefore only needs a redraw of
 * this adapter.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.ProjectList;
import com.lorvatia.mrj.view.ListViewForScrollView;

import java.util.List;

/**
 * 按一级分类分组的项目列表，组内由projectItemContentAdapter显示
 */
public class ProjectAdapter extends BaseAdapter {
	Context context;
	List<ProjectList> list;
	/** 0 查看他人的项目，1 自己的项目(可删除)，2 门店的项目(可复制) */
	private int flag;
	/**
	 * Off by default; setCheckable redraws so that every nested list is rebuilt with the new
	 * value.
	 */
	private boolean isCheckable = false;

	public ProjectAdapter(Context context, List<ProjectList> list, int flag) {
		super();
		this.context = context;
		this.list = list;
		this.flag = flag;
	}

	/** 是否可勾选项目(预约时选择项目) */
	public void setCheckable(boolean isCheckable) {
		this.isCheckable = isCheckable;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_project, null);
			viewHolder.tv_itemName = (TextView) convertView.findViewById(R.id.tv_itemName);
			viewHolder.lv_itemContent = (ListViewForScrollView) convertView.findViewById(R.id.lv_itemContent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ProjectList bean = list.get(position);
		viewHolder.tv_itemName.setText(bean.firstname);
		// A new inner adapter on every bind, so a recycled row never keeps the previous category's
		// projects, and anything held in the old inner adapter is dropped.
		viewHolder.lv_itemContent.setAdapter(new projectItemContentAdapter(context, bean.projectlist, flag, isCheckable));
		return convertView;
	}

	class ViewHolder {
		TextView tv_itemName;
		ListViewForScrollView lv_itemContent;
	}
}
