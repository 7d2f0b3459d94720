/*
 * Lists the shops and technicians the user follows and handles two row actions: cancelling a
 * follow and applying to join a store. Each MyAttention row is bound in one of two modes, chosen
 * by whether its distance is empty. Cancelling goes through a confirm dialog that is built once.
 * Confirming POSTs the removal and then has the hosting MyAttentionActivity reload from page 1.
 * Applying to join POSTs and, on success, marks the bean's status "0" locally. The caller's
 * progress dialog dlg is shown before each request and dismissed in both callbacks.
 */
package com.lorvatia.mrj.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.MyAttentionActivity;
import com.lorvatia.mrj.activity.StoreDetailsActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.MyAttention;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MyAttentionAdapter extends BaseAdapter{
	
	/**
	 * Holder for the row being bound right now; getView reassigns it on every call, so it only
	 * refers to the current row during that call.
	 */
	ViewHolder viewHolder;
	private Context context;
	private List<MyAttention> list;
	/**
	 * Progress dialog owned by the caller and shared by both network actions.
	 */
	private AlertDialog dlg;
	
	public MyAttentionAdapter(Context context, List<MyAttention> list, AlertDialog dlg) {
		this.context = context;
		this.list = list;
		this.dlg = dlg;
	}
	
	/**
	 * Keeps the given list reference rather than a copy, then redraws every visible row.
	 */
	public void setList(List<MyAttention> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the bean; the click handlers read beans straight from
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	   
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_shop_or_technician, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			viewHolder.btn_cancel_attention = (Button) convertView.findViewById(R.id.btn_cancel_attention);
			viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			viewHolder.ratingbar_grade = (RatingBar) convertView.findViewById(R.id.ratingbar_grade);
			viewHolder.layout_3 = convertView.findViewById(R.id.layout_3);
			// Captures the button's inflated background and text colours once per row, so a
			// recycled row that was repainted by the join branch can be restored to the default
			// look.
			viewHolder.btn_bg = viewHolder.btn_cancel_attention.getBackground();
			viewHolder.btn_color = viewHolder.btn_cancel_attention.getTextColors();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final MyAttention bean = list.get(position);
		// Reset on every bind because a recycled row carries over whatever state it last had.
		viewHolder.btn_cancel_attention.setVisibility(View.VISIBLE);
		// A null or empty distance selects followed-entry mode (details row hidden, cancel-follow
		// button). Any other value, e.g. "1.2km", selects join mode, which shows layout_3 with the
		// address.
		if(bean.getDistance() == null || bean.getDistance().equals("")) {
			viewHolder.layout_3.setVisibility(View.GONE);
			// 复用的行可能显示过申请加入的按钮
			viewHolder.btn_cancel_attention.setText("取消关注");
			viewHolder.btn_cancel_attention.setTextColor(viewHolder.btn_color);
			viewHolder.btn_cancel_attention.setBackgroundDrawable(viewHolder.btn_bg);
			// A new listener on each bind replaces the one left on a recycled row, so the click
			// acts on this row's position.
			viewHolder.btn_cancel_attention.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cancelAttention(position);
				}
			});
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ShopOrTechnician beanTemp = new ShopOrTechnician();
					beanTemp.setStarLevel(bean.getStarLevel());
					beanTemp.setName(bean.getName());
					beanTemp.setAddress(bean.getAddress());
					// In this mode the uid comes from merchantUserId; parseInt throws
					// NumberFormatException if it is not numeric.
					beanTemp.setUid(Integer.parseInt(bean.getMerchantUserId()));
					beanTemp.setLogoPath(bean.getLogoPath());
					// Any userType other than "1", "2" or "3" makes the row click do nothing.
					if(bean.getUserType().equals("2")) { // 商家
						context.startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("bean", beanTemp));
					} else if(bean.getUserType().equals("1") || bean.getUserType().equals("3")) { // 个人
						context.startActivity(new Intent(context, TechnicianDetailActivity.class).putExtra("bean", beanTemp));
					}
				}
			});
		} else {
			viewHolder.layout_3.setVisibility(View.VISIBLE);
			viewHolder.tv_number.setText(bean.getAddress());
			viewHolder.btn_cancel_attention.setTextColor(Color.WHITE);
			// Status "0" is what applyJoin writes after a successful request. In that case the
			// button turns grey and its listener is cleared, so a listener left on a recycled row
			// cannot resend.
			if(bean.getStatu().equals("0")) {
				viewHolder.btn_cancel_attention.setText("等待同意");
				viewHolder.btn_cancel_attention.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_gray_bg));
				viewHolder.btn_cancel_attention.setOnClickListener(null);
			} else {
				viewHolder.btn_cancel_attention.setText("申请加入");
				viewHolder.btn_cancel_attention.setBackgroundDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.btn_rob_bg));
				viewHolder.btn_cancel_attention.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						applyJoin(position);
					}
				});
			}
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ShopOrTechnician beanTemp = new ShopOrTechnician();
					beanTemp.setStarLevel(bean.getStarLevel());
					beanTemp.setName(bean.getName());
					// Join mode builds the uid from the store id rather than merchantUserId, and
					// always opens store details.
					beanTemp.setUid(Integer.parseInt(bean.getId()));
					beanTemp.setLogoPath(bean.getLogoPath());
					beanTemp.setAddress(bean.getAddress());
					context.startActivity(new Intent(context, StoreDetailsActivity.class).putExtra("bean", beanTemp));
				}
			});
		}
		viewHolder.tv_name.setText(bean.getName());
		new ImgLoader(context).showPic(Tools.getImgPath(bean.getLogoPath()), viewHolder.iv_logo, R.drawable.icon_default);
		// A null or empty star level shows 0 stars, and "4" shows 4. A value that parseInt
		// rejects, such as "4.5", throws.
		if(bean.getStarLevel() != null && bean.getStarLevel().length() > 0)
			viewHolder.ratingbar_grade.setRating(Integer.parseInt(bean.getStarLevel()));
		else
			viewHolder.ratingbar_grade.setRating(0);
		return convertView;
	}
	
	/** 申请加入 **/
	private void applyJoin(final int position) {
		// Requires BaseActivity.user to be set, since its uid is read for the body.
		dlg.show(); 
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", BaseActivity.user.uid);
		params.addBodyParameter("storeId", list.get(position).getId());
		HttpUtils http = new HttpUtils();
		// The query-style string only goes to the log; the actual request sends these values as
		// POST body fields.
		Log.i("url", Config.JOIN_STORE_URL + 
				"?userId=" + BaseActivity.user.uid + "&storeId=" + list.get(position).getId());
		http.send(HttpRequest.HttpMethod.POST, Config.JOIN_STORE_URL, 
				params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dlg.dismiss();
				Log.i("json", responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// Status "10001" means success: the bean's status becomes "0" and the redraw
					// switches the button to the waiting state. Any other status shows msg only
					// when it is non-empty, and JSON errors are just printed.
					if (jsonObject.getString("status").equals("10001")) {
						Toast.makeText(context, "已发送申请请求给商家，如加入失败，按钮将再次变为申请加入", Toast.LENGTH_SHORT).show();
						list.get(position).setStatu("0");
						notifyDataSetChanged();
					} else {
						String msg = jsonObject.getString("msg");
						if (msg.length() > 0)
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dlg.dismiss();
			}
		});	
		
	}
	
	/**
	 * Built lazily on the first cancel and reused for every later one.
	 */
	private Dialog cancelAttentionDialog;
	// the dialog is reused, so the item to cancel is kept here
	private int cancelPosition;
	
	/** 取消关注 **/
	private void cancelAttention(final int position) {
		// Stored before the dialog opens, because the OK listener is created only once and must
		// read whichever row was tapped last.
		cancelPosition = position;
		if(cancelAttentionDialog == null) {
			cancelAttentionDialog = new Dialog(context, R.style.Dialog);
			cancelAttentionDialog.setCanceledOnTouchOutside(false);
			View successView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm, null);		
			successView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cancelAttentionDialog.dismiss();
				}
			});
			successView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.show(); 
					cancelAttentionDialog.dismiss();
					RequestParams params = new RequestParams();
					params.addBodyParameter("uid", BaseActivity.user.uid);
					// The merchant id is read when OK is tapped, using the position saved by the
					// latest cancelAttention call.
					params.addBodyParameter("merchantUserId", list.get(cancelPosition).getMerchantUserId());
					HttpUtils http = new HttpUtils();
					http.send(HttpRequest.HttpMethod.POST, Config.REMOVE_ATTENTION_URL, 
							params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dlg.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								// On success the row is not removed locally. The activity's paging
								// resets to 1 and it refetches, which requires context to be a
								// MyAttentionActivity.
								if (jsonObject.getString("status").equals("10001")) {
									((MyAttentionActivity)context).pages = 1;
									((MyAttentionActivity)context).getData();
								} else {
									String msg = jsonObject.getString("msg");
									if (msg.length() > 0)
										Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							dlg.dismiss();
						}
					});	
				}
			});
			// The window attributes are adjusted after the content is set: the width is the
			// DensityUtil.getWidth value less the 48 converted by dip2px, and the height wraps the
			// content.
			cancelAttentionDialog.setContentView(successView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			Window dialogWindow = cancelAttentionDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = DensityUtil.getWidth((MyAttentionActivity)context) - DensityUtil.dip2px(context, 48);
			lp.height = LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
		}
		cancelAttentionDialog.show();
	}
	
	/**
	 * Stored as the row's tag so that recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView tv_name, tv_number;
		Button btn_cancel_attention;
		ImageView iv_logo;
		RatingBar ratingbar_grade;
		View layout_3;
		Drawable btn_bg;
		ColorStateList btn_color;
	}
}
