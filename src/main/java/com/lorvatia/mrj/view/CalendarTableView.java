/*
 * Builds a day timeline table: a horizontally scrolling header of 24 hour labels sits above a list
 * of rows. An adapter fills the rows from order beans, and each row holds a horizontally
 * scrollable content strip. Touching the header copies its scroll offset to every visible row's
 * strip so the columns stay under their hour labels, and it does so again 500 ms after the finger
 * lifts. setMyOrderTableBeans refills the list the adapter reads, and setInitSite jumps the header
 * to 8:00. Only the attribute-set constructor installs this scroll syncing.
 */
package com.lorvatia.mrj.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.CalendarTableItemAdapter;
import com.lorvatia.mrj.bean.MyOrderTableBean;
import com.lorvatia.mrj.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class CalendarTableView extends LinearLayout{

	//自定义表格选项
	CalendarTableItemAdapter calendarTableItemAdapter;
	
	//基础参数
	int scrollX;
	HorizontalScrollView hs_top;
	
	//X轴
	LinearLayout ll_top;
	/**
	 * addTop gives each hour label a 40dp column, so label i starts at i*40dp in the header.
	 */
	String[] xKey={"0:00","1:00","2:00","3:00","4:00","5:00","6:00","7:00",
					"8:00","9:00","10:00","11:00","12:00",
					"13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00",
					"21:00","22:00","23:00"
					};

	//Y轴
	ListViewForScrollView lv_table;

	String TAG="CalendarTableView";
	ImageButton ib_Right;
	List<MyOrderTableBean> myOrderTableBeans;
	
	View view;
	/**
	 * Builds the same layout as the attribute-set constructor but registers no header touch
	 * listener, so rows created through it are never scroll-synced.
	 */
	public CalendarTableView(Context context) {
		super(context);	
		view=LayoutInflater.from(context).inflate(R.layout.calendar_table, null);
		hs_top=(HorizontalScrollView)view.findViewById(R.id.hs_top);
		ll_top=(LinearLayout)view.findViewById(R.id.ll_top);
		lv_table=(ListViewForScrollView)view.findViewById(R.id.lv_table);
		myOrderTableBeans=new ArrayList<MyOrderTableBean>();
		// The adapter keeps this list instance, which is why setMyOrderTableBeans clears and
		// refills it instead of replacing the field.
		calendarTableItemAdapter=new CalendarTableItemAdapter(myOrderTableBeans, getContext());
		lv_table.setAdapter(calendarTableItemAdapter);
		
		addTop();
		addView(view);
	
	}

	public CalendarTableView(Context context,AttributeSet attrs) {
		super(context,attrs);
		view=LayoutInflater.from(context).inflate(R.layout.calendar_table, null);
		hs_top=(HorizontalScrollView)view.findViewById(R.id.hs_top);
		ll_top=(LinearLayout)view.findViewById(R.id.ll_top);
		lv_table=(ListViewForScrollView)view.findViewById(R.id.lv_table);
		myOrderTableBeans=new ArrayList<MyOrderTableBean>();
		calendarTableItemAdapter=new CalendarTableItemAdapter(myOrderTableBeans, getContext());
		lv_table.setAdapter(calendarTableItemAdapter);
				
		addTop();
		addView(view);
		hs_top.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollX=hs_top.getScrollX();
				// getChildCount covers only the row views currently attached to the list, so only
				// visible rows are aligned here.
				for (int i = 0; i < lv_table.getChildCount(); i++) {
					LinearLayout lv_content=(LinearLayout)lv_table.getChildAt(i).findViewById(R.id.lv_content);
					lv_content.setScrollX(scrollX);
				}
				
				if(event.getAction()==MotionEvent.ACTION_UP){
					//手指抬起后惯性滚动可能仍在进行，延时后再同步一次
					new Handler().postDelayed(new Runnable() {
					    public void run() {
							int tempScrollX=hs_top.getScrollX();
							// The second pass runs only if the header moved during the 500 ms
							// delay, for example while a fling was still scrolling.
							if(tempScrollX!=scrollX){
								scrollX=tempScrollX;
								for (int i = 0; i < lv_table.getChildCount(); i++) {
									LinearLayout lv_content=(LinearLayout)lv_table.getChildAt(i).findViewById(R.id.lv_content);
									lv_content.setScrollX(scrollX);
								}
								return;
							}	
					   }
					 }, 500);
				}
				// Returning false leaves the event to the HorizontalScrollView, so the header
				// still scrolls itself.
				return false;
			}
		});
	}

	private void addTop(){
		for (int i = 0; i < xKey.length; i++) {
			TextView textView = new TextView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.dip2px(getContext(), 40),
					Tools.dip2px(getContext(), 30));

			textView.setLayoutParams(layoutParams);
			textView.setGravity(Gravity.LEFT);
			textView.setText(xKey[i]);	
			textView.setTextSize(12);
			Drawable shu=getContext().getResources().getDrawable(R.drawable.shu);
			// Places the bottom tick 20dp left of the label's origin, which is half a 40dp column.
			// The tick is 5 px wider than the drawable's minimum width and 5dp tall.
			shu.setBounds(-Tools.dip2px(getContext(), 20), 0, -Tools.dip2px(getContext(), 20)+shu.getMinimumWidth()+5, Tools.dip2px(getContext(), 5));
			textView.setCompoundDrawables(null, null, null, shu);
			textView.setTextColor(getContext().getResources().getColor(R.color.red));
			ll_top.addView(textView, i);
		}
		
	}
	
	
	public void setMyOrderTableBeans(List<MyOrderTableBean> myOrderTableBeans){
		this.myOrderTableBeans.clear();
		this.myOrderTableBeans.addAll(myOrderTableBeans);
		calendarTableItemAdapter.notifyDataSetChanged();
	}
	
	//初始时横向滚动到8点的位置
	public void setInitSite(){
		// Eight 40dp columns, the width addTop gives each label, bring the 8:00 label to the left
		// edge.
		hs_top.setScrollX(Tools.dip2px(getContext(), 40)*8);
	}
}
