/*
 * Draws one row per MyOrderTableBean: its time on the left and, on the right, a strip of 48 square
 * cells. Each cell is blue when its index appears in the bean's comma-separated point string and
 * gray otherwise. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.MyOrderTableBean;
import com.lorvatia.mrj.tools.Tools;

import java.util.Arrays;
import java.util.List;

public class CalendarTableItemAdapter extends BaseAdapter {
	String TAG="CalendarTableItemAdapter";
	List<MyOrderTableBean> myOrderTableBeans;
	Context context;
	/**
	 * Shared across calls and overwritten on every getView, so it only ever points at the holder
	 * of the row being bound.
	 */
	ViewHolder viewHolder;
	AbsListView.LayoutParams layoutParams;
	public CalendarTableItemAdapter(List<MyOrderTableBean> myOrderTableBeans,
			Context context) {
		super();
		this.myOrderTableBeans=myOrderTableBeans;
		this.context = context;
	}

	@Override
	public int getCount() {
		return myOrderTableBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return myOrderTableBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.calendar_table_item, null);
			viewHolder.tv_left=(TextView) convertView.findViewById(R.id.tv_left);
			viewHolder.tv_left.setTextSize(12);
			viewHolder.lv_content=(LinearLayout) convertView.findViewById(R.id.lv_content);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		viewHolder.tv_left.setText(myOrderTableBeans.get(position).getTime());
		// Matching is on exact strings: point "3,4,10" colours cells 3, 4 and 10, but " 4" with a
		// leading space matches no cell.
		String[] point=myOrderTableBeans.get(position).getPoint().split(",");
		List<String> points=Arrays.asList(point);
		layoutParams=new AbsListView.LayoutParams(Tools.dip2px(context,20), Tools.dip2px(context,20));
		
		// A recycled row still holds the previous row's 48 cells; without clearing, each rebind
		// would append another 48.
		viewHolder.lv_content.removeAllViews();
		for(int i=0;i<48;i++){
			View view=new View(context);
			if(points.contains(i+"")){
				view.setBackgroundResource(R.color.bluefont);
			}else{
				view.setBackgroundResource(R.color.gray);
			}
			viewHolder.lv_content.addView(view,layoutParams);
		}
		// Scrolls the strip by 8 × 40dp = 320dp, which at 20dp per cell puts cell 16 at the left
		// edge.
		viewHolder.lv_content.setScrollX(8*Tools.dip2px(context,40));
		
		return convertView;
	}

	class ViewHolder{
		TextView tv_left;
		LinearLayout lv_content;
	}
}
