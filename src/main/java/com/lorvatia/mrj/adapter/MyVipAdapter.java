/*
 * Shows member groups: each row has a group header and a nested ListViewForScrollView of that
 * group's members, backed by a fresh MyVipItemContentAdapter on every bind. With keyword null, the
 * header shows the group name and tapping it collapses or expands the members. With any keyword
 * set, the header and divider are hidden. A non-empty keyword also filters each group's children
 * to those whose remark or phone contains it.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.MyVipBean;
import com.lorvatia.mrj.bean.MyVipList;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的会员适配器
 */
public class MyVipAdapter extends BaseAdapter {
	Context context;
	private String keyword = null;
	String TAG = "ProjectAdapter";
	List<MyVipList> list;
	public MyVipAdapter(Context context, List<MyVipList> list) {
		super();
		this.context = context;
		this.list = list;
	}
	/**
	 * 搜索
	 * @param keyword
	 */
	public void setKeyword(String keyword) {
		// Setting a keyword redraws every group; null returns to browse mode, while an empty
		// string hides the headers but keeps every member.
		this.keyword = keyword;
		notifyDataSetChanged();
	}

	public void setList(List<MyVipList> list) {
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.my_vip_item, null);
			viewHolder.iv_flag = (ImageView) convertView
					.findViewById(R.id.iv_flag);
			viewHolder.tv_itemName = (TextView) convertView
					.findViewById(R.id.tv_itemName);
			
			viewHolder.layout_group_name = convertView.findViewById(R.id.layout_group_name);
			viewHolder.layout_line = convertView.findViewById(R.id.layout_line);
			viewHolder.lv_itemContent = (ListViewForScrollView) convertView
					.findViewById(R.id.lv_itemContent);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MyVipList bean = list.get(position);
		//如果搜索的关键字为空，也即是普通查看模式
		if(keyword == null){
			viewHolder.tv_itemName.setText(bean.groupName);
			// A final copy of this row's holder, so the click listener toggles this row's own
			// views.
			final ViewHolder holder = viewHolder;
			viewHolder.layout_group_name.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation") 
				@Override
				public void onClick(View v) {
					// Visible members are hidden and the arrow points down; otherwise they are
					// shown and the arrow points up.
					if(holder.lv_itemContent.getVisibility() == View.VISIBLE){
						holder.lv_itemContent.setVisibility(View.GONE);
						holder.iv_flag.setImageDrawable(BitmapUtils.getBitmapDrawableResource(context,R.drawable.arrow_down));
					} else {
						holder.lv_itemContent.setVisibility(View.VISIBLE);
						holder.iv_flag.setImageDrawable(BitmapUtils.getBitmapDrawableResource(context,R.drawable.arrow_up));
					}
				}
			});
		}else {
			viewHolder.layout_group_name.setVisibility(View.GONE);
			viewHolder.layout_line.setVisibility(View.GONE);
		}
		//创建数组储存搜索到的内容
		List<MyVipBean> children = new ArrayList<MyVipBean>();
		//如果为搜索
		if(keyword != null && keyword.length()>0){
			// For example, with keyword "138" a member whose phone starts with 138 is kept even if
			// the remark does not match; getRemark and getPhone must not return null.
			for (int i = 0; i < bean.children.size(); i++) {
				if(bean.children.get(i).getRemark().contains(keyword) || bean.children.get(i).getPhone().contains(keyword)){
					children.add(bean.children.get(i));
				}
			}
		}else {
				// Without a filter, the group's own list is handed to the nested adapter as is.
				children = bean.children;
		}
		// The group's position goes along as the group index that member actions report back to
		// the activity.
		MyVipItemContentAdapter adapter = new MyVipItemContentAdapter(context,
				children, position);
		viewHolder.lv_itemContent.setAdapter(adapter);
		return convertView;
	}

	class ViewHolder {
		ImageView iv_flag;
		TextView tv_itemName;
		View layout_group_name;
		View layout_line;
		ListViewForScrollView lv_itemContent;
	}
}
