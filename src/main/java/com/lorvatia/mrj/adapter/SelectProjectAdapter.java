/*
 * Lists projects for the user to pick, grouped under a category header that is drawn only when a
 * row's category differs from the row before it. The category is the small-class name, or the
 * top-level name when the small-class name is empty. Header colour blocks alternate between two
 * colours. Tapping a row returns the chosen MyProject to the hosting SelectProjectActivity as its
 * result and closes that activity.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.SelectProjectActivity;
import com.lorvatia.mrj.bean.MyProject;

import java.util.List;

public class SelectProjectAdapter extends BaseAdapter {
	Context context;
	private List<MyProject> list;
	/**
	 * Header colour toggle; it flips each time a header row is bound, so colours follow the order
	 * in which rows are drawn, not their positions.
	 */
	int flag = 1;

	public SelectProjectAdapter(Context context, List<MyProject> list) {
		this.context = context;
		this.list = list;
	}

	public void setList(List<MyProject> list) {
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
					R.layout.item_list_select_project, null);
			viewHolder.layout_item = convertView.findViewById(R.id.layout_item);
			viewHolder.layout_title = convertView.findViewById(R.id.layout_title);
			viewHolder.v_itemColor = convertView.findViewById(R.id.v_itemColor);
			viewHolder.tv_itemName = (TextView) convertView.findViewById(R.id.tv_itemName);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_effect = (TextView) convertView.findViewById(R.id.tv_effect);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//判断 分类名是否相同 
		boolean isSame = false;
		// The first row always gets a header. TextUtils.equals compares the small-class names even
		// when one is null; when this row's small-class name is empty, the top-level names are
		// compared instead, and getFirstname must then not be null.
		if(position>0){
			isSame = TextUtils.equals(list.get(position).getOneName(), list.get(position-1).getOneName());
			if(TextUtils.isEmpty(list.get(position).getOneName())){
				isSame = list.get(position).getFirstname().equals(list.get(position-1).getFirstname());
			}
		}
		if(isSame){
			viewHolder.layout_title.setVisibility(View.GONE);
		}else{
			// 复用的行可能已隐藏标题
			viewHolder.layout_title.setVisibility(View.VISIBLE);
			//设置色块颜色
			if(flag==1){
				// Starting from flag 1, the first header drawn gets #FF4364, the next gets
				// #C87CF8, and then the two colours alternate.
				flag=2;
				viewHolder.v_itemColor.setBackgroundColor(Color.parseColor("#FF4364"));
			}else{
				flag=1;
				viewHolder.v_itemColor.setBackgroundColor(Color.parseColor("#C87CF8"));
			}
		}
		
		final MyProject bean = list.get(position);
		//项目类型大小类与搜索会有歧义
		if (bean.getOneName() != null&&!bean.getOneName().equals("")) {//1 小类
			viewHolder.tv_itemName.setText(bean.getOneName());
		}else{//2 搜索
			viewHolder.tv_itemName.setText(bean.getFirstname());
		}
		//项目名
		viewHolder.tv_name.setText(bean.getProjectName());
		//项目时间
		if (bean.getTime() != null&&!bean.getTime().equals("")) {
			// A non-empty time field is shown; otherwise projectTime is shown. Both get the
			// minutes suffix.
			viewHolder.tv_time.setText(bean.getTime()+"分钟");
		}else{
			viewHolder.tv_time.setText(bean.getProjectTime()+"分钟");
		}
		//项目功效
		if (bean.getSecondName() != null&&!bean.getSecondName().equals("")) {
			// secondName and secondname are separate getters; the first is used when it is
			// non-empty.
			viewHolder.tv_effect.setText(bean.getSecondName());
		}else{
			viewHolder.tv_effect.setText(bean.getSecondname());
		}
		//添加点击事件
		viewHolder.layout_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped project is returned as the activity result; the casts require the
				// context to be a SelectProjectActivity.
				Intent intent = new Intent();
				intent.putExtra("bean", bean);
				((SelectProjectActivity)context).setResult(SelectProjectActivity.RESULT_OK, intent);
				((SelectProjectActivity)context).finish();
			}
		});
		return convertView;
	}

	class ViewHolder {
		View layout_title,layout_item,v_itemColor;
		TextView tv_itemName,tv_name,tv_time,tv_effect;
	}
}
