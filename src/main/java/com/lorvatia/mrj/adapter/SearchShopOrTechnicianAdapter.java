/*
 * Binds search results into one list, where each result may be a technician or a store, and picks
 * the row content and tap target by the bean's user type: "2" is treated as a store and every
 * other value as a technician. Technician rows show a grade, their store name and a home-visit
 * flag, and tapping one opens technician details. Store rows show only the home-visit flag and
 * open store details. After setShopNameColor has been called, a technician's store name becomes a
 * link that fetches the store's profile over HTTP and then opens store details. The logo, star
 * rating, order count and distance are filled the same way for both kinds.
 */
package com.lorvatia.mrj.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.StoreDetailsActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShowDialogUtil;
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
public class SearchShopOrTechnicianAdapter extends BaseAdapter{
	Context context;
	private List<ShopOrTechnician> shopOrTechnicianList;
	/**
	 * Holds the row most recently bound; it is a field and is reassigned on every getView call.
	 */
	ViewHolder viewHolder;
	/**
	 * Once setShopNameColor sets this to true, nothing here sets it back to false.
	 */
	private boolean isShopNameColor = false; 
	public SearchShopOrTechnicianAdapter(Context context,List<ShopOrTechnician> shopOrTechnicianList)
	{
		this.context = context;
		this.shopOrTechnicianList = shopOrTechnicianList;
	}
	public void setList(List<ShopOrTechnician> shopOrTechnicianList) {
		this.shopOrTechnicianList = shopOrTechnicianList;
		notifyDataSetChanged();
	}
	public void setShopNameColor(){
		isShopNameColor = true;
	}

	@Override
	public int getCount() {
		return shopOrTechnicianList==null? 0 : shopOrTechnicianList.size();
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
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_shop_or_technician, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_grade = (TextView) convertView
					.findViewById(R.id.tv_grade);
			viewHolder.tv_right_1 = (TextView) convertView
					.findViewById(R.id.tv_right_1);
			viewHolder.tv_right_2 = (TextView) convertView
					.findViewById(R.id.tv_right_2);
			viewHolder.tv_number = (TextView) convertView
					.findViewById(R.id.tv_number);
			viewHolder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			viewHolder.iv_logo = (ImageView) convertView
					.findViewById(R.id.iv_logo);
			viewHolder.ratingbar_grade = (RatingBar) convertView
					.findViewById(R.id.ratingbar_grade);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ShopOrTechnician bean = shopOrTechnicianList.get(position);
		// A missing or empty logo path falls back to the default icon, so a reused row does not
		// keep another result's image.
		if (bean.getLogoPath() != null&& bean.getLogoPath().length() > 0) {
			ImgLoader imgLoader = new ImgLoader(context);
			imgLoader.showPic(Tools.getImgPath(bean.getLogoPath()),viewHolder.iv_logo);
		}else{
			viewHolder.iv_logo.setImageResource(R.drawable.icon_default);
		}
		//设置评分
		if(bean.getStarLevel()!=null&&!bean.getStarLevel().equals("")){
			// The star level arrives as a string and is used directly as the bar's progress; a
			// non-numeric value throws NumberFormatException.
			viewHolder.ratingbar_grade.setProgress(Integer.parseInt(bean.getStarLevel()));
		}else{
			viewHolder.ratingbar_grade.setProgress(0);
		}
		
		// The bar only displays the score, so touch input on it is turned off.
		viewHolder.ratingbar_grade.setEnabled(false);
		
		// equals is called on getUserType, so it must not be null here.
		if(!bean.getUserType().equals("2")){//技师
			//计算等级
			String grade = "";
			
			if(bean.getNationalLevel()!=null&&!bean.getNationalLevel().equals("")){
				// Levels 1 to 5 map to grade labels; any other number leaves the grade blank, and
				// so does an empty level.
				switch (Integer.parseInt(bean.getNationalLevel())) {
				case 1:grade = "初级";break;
				case 2:grade = "中级";break;
				case 3:grade = "高级";break;
				case 4:grade = "技师";break;
				case 5:grade = "高级技师";break;
				default:break;
				}
			}
			viewHolder.tv_grade.setText(grade);
			
			//设置上门与门店
			viewHolder.tv_right_1.setText(bean.getStorename());
			
			if(isShopNameColor){
				viewHolder.tv_right_1.setTextColor(Color.parseColor("#4f7daf"));
				viewHolder.tv_right_1.setClickable(true);
				viewHolder.tv_right_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A progress dialog is shown while the request runs; the cast requires the
						// context to be an Activity.
						final AlertDialog dlg = ShowDialogUtil.getShowDialog((Activity)context, R.layout.dialog_progressbar,0,0,false);
						RequestParams params = new RequestParams();
						params.addBodyParameter("userId", bean.getStoreid());
						// Posts the store id and the logged-in user's uid; when no user is logged
						// in, an empty uid is sent.
						params.addBodyParameter("mUserId",BaseActivity.user==null?"":BaseActivity.user.uid);
						HttpUtils http = new HttpUtils();
						http.send(HttpRequest.HttpMethod.POST, Config.MY_INFO_URL,params,
										new RequestCallBack<String>() {
											@Override
											public void onSuccess(
													ResponseInfo<String> responseInfo) {
												try{
													Log.i("json", responseInfo.result);
													JSONObject jsonObject = new JSONObject(responseInfo.result);
													String status = jsonObject.getString("status");// 获取状态码
													// Status "10001" marks success; any other status
													// shows the server's msg text as a toast.
													if (status.equals("10001")) {//返回成功
														JSONObject data = jsonObject.getJSONObject("data");
														JSONObject userinfo = data.getJSONObject("info");
														Gson gson = new Gson();
														// Gson maps the returned info object onto
														// ShopOrTechnician, and its uid is then overwritten
														// with the tapped bean's store id parsed to an int.
														ShopOrTechnician store = gson.fromJson(userinfo.toString(),new TypeToken<ShopOrTechnician>(){}.getType());
														store.setUid(Integer.parseInt(bean.getStoreid()));
														context.startActivity(new Intent(context, 
																StoreDetailsActivity.class).putExtra("bean", store));
													}else{
														String msg = jsonObject.getString("msg");//错误提示
														Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
													}
												}catch (Exception e) {
													e.printStackTrace();
												}
												// Because this runs after the try/catch, the dialog
												// closes on success, on an error status and on a
												// parsing exception alike.
												dlg.dismiss();
											}
											@Override
											public void onFailure(HttpException error,
													String msg) {
												// A network failure only closes the dialog; no
												// message is shown.
												dlg.dismiss();
											}
										});
					}
				});
			}
			
			// isCome "1" means home visits are offered; calling equals on the literal also copes
			// with a null value.
			if ("1".equals(bean.getIsCome())) {
				viewHolder.tv_right_2.setText("可上门");
			} else {
				viewHolder.tv_right_2.setText("");
			}
			convertView.setOnClickListener(new View.OnClickListener() {//设置点击事件
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, 
							TechnicianDetailActivity.class).putExtra("bean", bean));
				}
			});
		}else{//门店
			viewHolder.tv_right_2.setText("");
			// Store rows use tv_right_1 for the home-visit flag, so a store-name link left by a
			// reused technician row is removed first.
			viewHolder.tv_right_1.setOnClickListener(null);
			viewHolder.tv_right_1.setClickable(false);
			if ("1".equals(bean.getIsCome())) {
				viewHolder.tv_right_1.setText("可上门");
				viewHolder.tv_right_1.setTextColor(context.getResources().getColor(R.color.tell_text));
			} else {
				viewHolder.tv_right_1.setText("");
			}
			convertView.setOnClickListener(new View.OnClickListener() {//设置点击事件
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, 
							StoreDetailsActivity.class).putExtra("bean", bean));
				}
			});
			viewHolder.tv_grade.setText("");
		}
		viewHolder.tv_name.setText(bean.getName());

		// 显示接单量
		viewHolder.tv_number.setText("已接"+bean.getOrders()+"单");
		//计算距离
		if(bean.getDistance().length()>0){
			String dis = "距离";
			// The distance is in metres as a string, and an empty one clears the field;
			// getDistance must not be null. Values above 1000 are shown in km, e.g. "2500" gives
			// "距离2.5km", while "800" gives "距离800.0m" because the double keeps its decimal when
			// printed.
			double d = Double.parseDouble(bean.getDistance());
			if(d>1000){
				dis +=d/1000+"km";
			}else{
				dis +=d+"m";
			}
			viewHolder.tv_distance.setText(dis);
		}else{
			viewHolder.tv_distance.setText("");
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_name, tv_grade, tv_right_1, tv_right_2, tv_number,
				tv_distance;
		RatingBar ratingbar_grade;
		ImageView iv_logo;
	}
}
