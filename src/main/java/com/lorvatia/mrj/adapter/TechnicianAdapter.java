/*
 * Binds a list of ShopOrTechnician beans to list rows built from the technician_item layout, and
 * opens TechnicianDetailActivity with the tapped bean. getView reuses a recycled row through the
 * ViewHolder stored in its tag. It fills in the name, a grade label derived from the national
 * level, an on-site label, the order count, a formatted distance, an avatar loaded from Config.URL
 * plus the logo path, and a star rating. The list is kept by reference, so rows show whatever the
 * caller's list holds when the view next asks for them.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.tools.Config;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.util.List;

public class TechnicianAdapter extends BaseAdapter{
	
	Context context;
	List<ShopOrTechnician> shopOrTechnicians;
	/**
	 * Holder of the row being bound right now; each getView call overwrites it, so its value only
	 * matters within one getView run.
	 */
	ViewHolder viewHolder; 
	String TAG=TechnicianAdapter.class.getSimpleName();
	public TechnicianAdapter(Context context,List<ShopOrTechnician> shopOrTechnicians) {
		super();
		this.context = context;
		this.shopOrTechnicians=shopOrTechnicians;
	}

	@Override
	public int getCount() {
		Log.d("debug", "shopOrTechnicians.size()="+shopOrTechnicians.size());
		return shopOrTechnicians.size();
	}

	@Override
	public Object getItem(int position) {
		return shopOrTechnicians.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the index, so an id follows the position rather than the bean.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i("debug", "position="+position);
		// A null convertView means no recycled row is available: one is inflated, its child views
		// are looked up once and kept in the tag; otherwise the holder is taken back from the tag.
		if (convertView==null) {
			viewHolder = new ViewHolder();  
            convertView = LayoutInflater.from(context).inflate(R.layout.technician_item,null); 
            viewHolder.tv_tachnician  = (TextView) convertView.findViewById(R.id.tv_tachnician );
            viewHolder.tv_grade = (TextView) convertView.findViewById(R.id.tv_grade);
            viewHolder.tv_isDoor = (TextView) convertView.findViewById(R.id.tv_isDoor);
            viewHolder.tv_order = (TextView) convertView.findViewById(R.id.tv_order);
            viewHolder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
            viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
            viewHolder.rab_star = (RatingBar) convertView.findViewById(R.id.rab_star);
            
            convertView.setTag(viewHolder); 
		}else{
			viewHolder = (ViewHolder) convertView.getTag();  
		}
		ShopOrTechnician shopOrTechnician= shopOrTechnicians.get(position);
		viewHolder.tv_tachnician.setText(shopOrTechnician.getName());
		Log.d("debug", "shopOrTechnician.getName()="+shopOrTechnician.getName());
		// Levels "1" to "5" map to increasing grade labels; null or any other value leaves the
		// grade empty, so a recycled row never keeps the previous technician's grade.
		String grade="";
		if (shopOrTechnician.getNationalLevel()!=null) {
			if(shopOrTechnician.getNationalLevel().equals("1")){
				grade="初级";
			}else if (shopOrTechnician.getNationalLevel().equals("2")) {
				grade="中级";
			}else if (shopOrTechnician.getNationalLevel().equals("3")) {
				grade="高级";
			}else if (shopOrTechnician.getNationalLevel().equals("4")) {
				grade="技师";
			}else if (shopOrTechnician.getNationalLevel().equals("5")) {
				grade="高级技师";
			}
		}
		viewHolder.tv_grade.setText(grade);
		
		Log.d("debug", "shopOrTechnician.getIsCome()=null?"+(shopOrTechnician.getIsCome()==null));
		// A missing flag or "0" shows nothing and any other value shows the on-site label.
		viewHolder.tv_isDoor.setText(shopOrTechnician.getIsCome()==null||shopOrTechnician.getIsCome().equals("0")?"":"可上门");
		viewHolder.tv_order.setText("已接"+shopOrTechnician.getOrders()+"单");
		// Distance is a decimal string in metres: above 1000 it is shown in km, e.g. "2500" gives
		// 2.5km, while "1000" stays 1000.0m and "800" gives 800.0m because the double is
		// concatenated unformatted; null or empty clears the text.
		if(shopOrTechnician.getDistance()!=null&&shopOrTechnician.getDistance().length()>0){
			String dis="距离";
			double d=Double.parseDouble(shopOrTechnician.getDistance());
			if (d>1000) {
				dis+=(d/1000)+"km";
			} else {
				dis+=d+"m";
			}
		viewHolder.tv_distance.setText(dis);
		}else{
			viewHolder.tv_distance.setText("");
		}
		
		// The avatar loads asynchronously into the image view, with the default icon shown while
		// loading and again if loading fails.
		BitmapUtils bitmapUtils = new BitmapUtils(context);  
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadingDrawable(context.getResources().getDrawable(R.drawable.icon_default));
		config.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.icon_default));
		bitmapUtils.display(viewHolder.iv_head, Config.URL + "/"+shopOrTechnician.getLogoPath(),config);
		Log.i(TAG, Config.URL + ""+shopOrTechnician.getLogoPath());  
		// A null or non-numeric star level makes parseFloat throw, and the row shows no stars.
		try {
			viewHolder.rab_star.setRating(Float.parseFloat(shopOrTechnician.getStarLevel()));
		} catch (Exception e) {
			viewHolder.rab_star.setRating(0);
		}
		// The listener reads the bean by position at click time, so it sends whatever sits at that
		// index when tapped.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, TechnicianDetailActivity.class);
				intent.putExtra("bean", shopOrTechnicians.get(position));
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder{  
	    TextView tv_tachnician; 
	    TextView tv_grade;
	    TextView tv_isDoor;
	    TextView tv_order;
	    TextView tv_distance;
	    ImageView iv_head;
	    RatingBar rab_star;
	}  
}
