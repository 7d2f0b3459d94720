/*
 * Binds ProjectCoupon rows into a list and, in selection mode, tracks which coupons the user has
 * ticked. Each tick or untick updates three parallel string lists (names, project ids, ticket ids)
 * and a running minute total. Callers read these back as comma-joined strings through the
 * getSelect methods and getselectTimes, and clearSelected resets all four together. The type field
 * picks the action button: 1 offers gifting to a friend or shows an expired label, and 2 offers
 * deduction through the hosting VipRemainsActivity. showSelect and setList redraw the list, but
 * setType does not, so rows already drawn keep their old button until the next redraw.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.MyWalletActivity;
import com.lorvatia.mrj.activity.PresentFriendActivity;
import com.lorvatia.mrj.activity.VipRemainsActivity;
import com.lorvatia.mrj.bean.ProjectCoupon;
import com.lorvatia.mrj.tools.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class ProjectCouponAdapter extends BaseAdapter {
	Context context;
	private List<ProjectCoupon> list;
	/**
	 * Button mode: 1 is gift or expired, 2 is deduct; any other value runs neither branch, so a
	 * reused row keeps the button it was last given.
	 */
	private int type = 1;
	/**
	 * When true, unexpired coupons show a checkbox and tapping the whole row toggles it.
	 */
	private boolean isShowSelect = false;
	//用于保存 已选择的 项目名称和项目id
	private List<String> selectedList = new ArrayList<String>();
	/**
	 * Kept in step with selectedList; ids are turned into strings with +"" so that contains and
	 * remove match by string equality.
	 */
	private List<String> selectedIdList = new ArrayList<String>();
	/**
	 * Ticket ids identify single coupons; getView checks this list to restore each row's ticked
	 * state.
	 */
	private List<String> selectedTicketIdList = new ArrayList<String>();
	
	//用于保存已选择的项目时间(分钟数)
	private int times = 0;
	
	public ProjectCouponAdapter(Context context,List<ProjectCoupon> list)
	{
		this.context = context;
		this.list = list;
	}
	/**
	 * Switches selection mode and redraws so the checkboxes appear or vanish.
	 */
	public void showSelect(boolean isShowSelect){
		this.isShowSelect = isShowSelect;
		notifyDataSetChanged();
	}
	/**
	 * Resets the total and all three lists together so they stay in step; it does not redraw the
	 * list.
	 */
	public void clearSelected(){
		times = 0;
		selectedList.clear();
		selectedIdList.clear();
		selectedTicketIdList.clear();
	}
	public void setList(List<ProjectCoupon> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list==null ? 0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Joins the names with commas and drops the trailing comma, e.g. [A, B] gives "A,B"; an empty
	 * selection gives "".
	 */
	public String getSelectNames(){
		String rlt = "";
		for (String s : selectedList) {
			rlt+=s+",";
		}
		if(rlt.length()>0){
			rlt=rlt.substring(0, rlt.length()-1);
		}
		return rlt;
	}
	/**
	 * Same joining as getSelectNames, over the project ids.
	 */
	public String getSelectIds(){
		String rlt = "";
		for (String s : selectedIdList) {
			rlt+=s+",";
		}
		if(rlt.length()>0){
			rlt=rlt.substring(0, rlt.length()-1);
		}
		return rlt;
	}
	/**
	 * Same joining as getSelectNames, over the ticket ids.
	 */
	public String getSelectTicketIds(){
		String rlt = "";
		for (String s : selectedTicketIdList) {
			rlt+=s+",";
		}
		if(rlt.length()>0){
			rlt=rlt.substring(0, rlt.length()-1);
		}
		return rlt;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_coupon, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_remain_number = (TextView) convertView
					.findViewById(R.id.tv_remain_number);
			viewHolder.tv_values = (TextView) convertView
					.findViewById(R.id.tv_values);
			viewHolder.tv_for = (TextView) convertView.findViewById(R.id.tv_for);
			viewHolder.tv_end_date = (TextView) convertView
					.findViewById(R.id.tv_end_date);
			viewHolder.btn_use =(Button) convertView.findViewById(R.id.btn_use);
			viewHolder.layout_values = convertView.findViewById(R.id.layout_values);
			viewHolder.layout_for = convertView.findViewById(R.id.layout_for);
			viewHolder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Captured as final so the listeners below act on this row's coupon even though the holder
		// is reused.
		final ProjectCoupon coupon = list.get(position);
		viewHolder.tv_name.setText(coupon.getProjectName());
		viewHolder.tv_remain_number.setText(coupon.getSurplusAmount()+"张");
		viewHolder.tv_end_date.setText(coupon.getDueTime());
		viewHolder.layout_for.setVisibility(View.GONE);
		viewHolder.tv_values.setText("¥"+coupon.getPrice());
		// 复用的行先去掉上一张券的监听，再按本券是否已选恢复勾选
		viewHolder.cb_select.setOnCheckedChangeListener(null);
		viewHolder.cb_select.setChecked(selectedTicketIdList.contains(coupon.getTicketId()+""));
		
		// Only unexpired coupons (isExpired "n", in any case) can be picked; equalsIgnoreCase is
		// called on getIsExpired, so it must not be null.
		if(isShowSelect && coupon.getIsExpired().equalsIgnoreCase("n")){
			viewHolder.cb_select.setVisibility(View.VISIBLE);
			// Tapping anywhere on the row flips the checkbox, which then runs the listener below.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolder.cb_select.setChecked(!viewHolder.cb_select.isChecked());
				}
			});
			viewHolder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked){
								// A second coupon with the same project name is refused: the box
								// is unticked again and a toast explains why.
								if(selectedList.contains(coupon.getProjectName())){
									buttonView.setChecked(false);
									Toast.makeText(context, "不允许选择同项目名的两个项目券", Toast.LENGTH_SHORT).show();
								}else{
									selectedIdList.add(coupon.getProjectId()+"");
									selectedTicketIdList.add(coupon.getTicketId()+"");
									selectedList.add(coupon.getProjectName());
									// Minutes add up, e.g. ticking a 60-minute and a 30-minute
									// coupon makes times 90.
									times+=coupon.getProjectTime();
								}
							}else{
								// Unticking removes one matching entry from each list and
								// subtracts the coupon's minutes.
								selectedIdList.remove(coupon.getProjectId()+"");
								times-=coupon.getProjectTime();
								selectedList.remove(coupon.getProjectName());
								selectedTicketIdList.remove(coupon.getTicketId()+"");
							}
						}
					});
		}else{
			viewHolder.cb_select.setVisibility(View.GONE);
			// Clearing the row listener stops a reused row from toggling its hidden checkbox.
			convertView.setOnClickListener(null);
		}
		if(type == 1){
			if (coupon.getIsExpired().equalsIgnoreCase("n")) {
				viewHolder.btn_use.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_to_friend_bg));
				viewHolder.btn_use.setText("送好友");
				viewHolder.btn_use.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Gifting is blocked when the wallet's user type is "1"; this reads static
						// state on MyWalletActivity, which must be set before the tap.
						if(MyWalletActivity.walletItem.getUserType().equals("1")){
							Toast.makeText(context, "该项目券暂停使用，请联系派发人", Toast.LENGTH_SHORT).show();
						}else{
							Intent intent  = new Intent(context, PresentFriendActivity.class);
							intent.putExtra("coupon", coupon);
							context.startActivity(intent);
						}
					}
				});
			}else{
				viewHolder.btn_use.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_gray_bg));
				viewHolder.btn_use.setText("已过期");
				// An empty listener replaces any gift listener left on a reused row, so tapping an
				// expired coupon does nothing.
				viewHolder.btn_use.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}else if(type==2){
			viewHolder.tv_values.setTextColor(context.getResources().getColor(R.color.black));
			viewHolder.btn_use.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_to_friend_bg));
			viewHolder.btn_use.setText("抵扣");
			// Deduction is handed to the hosting activity by position, so in this mode the context
			// must be a VipRemainsActivity for the cast.
			viewHolder.btn_use.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((VipRemainsActivity)context).deductionTicket(position);
				}
			});
		}
		return convertView;
	}
	/**
	 * 改变适配器样式
	 * @param type 1：送好友 	2：抵扣
	 */
	public void setType(int type){
		this.type = type;
	}
	/**
	 * Returns the running minute total as a decimal string, e.g. "90".
	 */
	public String getselectTimes(){
		return times+"";
	}
	class ViewHolder {
		TextView tv_name,tv_remain_number,tv_values,tv_for,tv_end_date;
		Button btn_use;
		View layout_values;
		View layout_for;
		CheckBox cb_select;
	}
}
