/*
 * Lists the members of one group inside MyVipAdapter's nested list, showing nickname plus remark,
 * phone and points, with balance, recharge and remark buttons. A long press asks the activity to
 * move the member. Remark and move calls go back to the hosting activity with the group index
 * given at construction, so what they do depends on which activity the context is.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.MyVIPActivity;
import com.lorvatia.mrj.activity.MyVIPSearchActivity;
import com.lorvatia.mrj.activity.MyVipRechargeActivity;
import com.lorvatia.mrj.activity.VipRemainsActivity;
import com.lorvatia.mrj.bean.MyVipBean;

import java.util.List;

/**
 * 我的会员列表里面的item
 */
public class MyVipItemContentAdapter extends BaseAdapter{
	Context context;
	ViewHolder viewHolder;
	List<MyVipBean> list;
	/**
	 * Index of the owning group in MyVipAdapter, sent with every remark or move request.
	 */
	private int firstPosition;
	public MyVipItemContentAdapter(Context context, List<MyVipBean> list,int groupPosition) {
		super();
		this.context = context;
		this.list = list;
		this.firstPosition = groupPosition;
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
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_vip_item_content, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
			viewHolder.tv_integral = (TextView) convertView.findViewById(R.id.tv_integral);
			viewHolder.btn_recharge = (Button) convertView.findViewById(R.id.btn_recharge);
			viewHolder.btn_remains = (Button) convertView.findViewById(R.id.btn_remains);
			viewHolder.btn_remark = (Button) convertView.findViewById(R.id.btn_remark);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MyVipBean bean = list.get(position);
		// A non-empty remark is appended in full-width parentheses, e.g. nickname Tom with remark
		// VIP gives Tom（VIP）; getRemark must not return null.
		String name = bean.getNickName();
		//备注者
		if(!bean.getRemark().equals("")){
			name += "（"+bean.getRemark()+"）";
		}
		viewHolder.tv_name.setText(name);
		viewHolder.tv_phone.setText(bean.getPhone());
		// Missing or empty points show as 0 with the unit suffix, so the field never reads
		// "null分".
		if(bean.getTotalIntegral() == null || bean.getTotalIntegral().equals("")){
			viewHolder.tv_integral.setText("0分");
		} else {
			viewHolder.tv_integral.setText(bean.getTotalIntegral()+"分");
		}
		//余额
		
		viewHolder.btn_remains.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//userType为1的用户不能查看
				if(BaseActivity.user.userType.equals("1")){
					Toast.makeText(context, "您没有该权限", Toast.LENGTH_SHORT).show();
					return;
				}
				// Past the permission check, the full member record goes to the balance screen as
				// an extra; recharge below does the same for its screen.
				Intent intent=new Intent(context,VipRemainsActivity.class);
				intent.putExtra("bean", bean);
				context.startActivity(intent);
			}
		});
		
		//充值
		viewHolder.btn_recharge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//userType为1的用户不能充值
				if(BaseActivity.user.userType.equals("1")){
					Toast.makeText(context, "您没有此权限", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent=new Intent(context,MyVipRechargeActivity.class);
				intent.putExtra("bean", bean);
				context.startActivity(intent);
			}
		});
		//备注
		viewHolder.btn_remark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the context is not a MyVIPActivity, the cast throws and the catch calls
				// MyVIPSearchActivity instead, passing the member's userId rather than the row
				// position; any other context throws again from the catch.
				try {
					((MyVIPActivity)context).rename(firstPosition, position);
				} catch (Exception e) {
					((MyVIPSearchActivity)context).rename(firstPosition, bean.getUserId());
				}
			}
		});
		//移动位置
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only MyVIPActivity can move members; in any other context the cast failure is
				// swallowed and the long press does nothing.
				try {
					((MyVIPActivity)context).moveGroup(firstPosition, position);
				} catch (Exception e) {
				}
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		return convertView;
	}

	class ViewHolder{
		TextView tv_name;
		TextView tv_phone;
		TextView tv_integral;
		Button btn_recharge;
		Button btn_remains;
		Button btn_remark;
	}
	
}
