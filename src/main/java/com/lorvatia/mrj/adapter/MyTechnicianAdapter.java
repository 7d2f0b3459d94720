/*
 * Binds the store's technicians, as ShopOrTechnician records, to rows showing name, grade,
 * home-visit fee and logo. Tapping a row opens TechnicianDetailActivity with the record, the order
 * button opens OrderDetailActivity with uid and name, and the delete area calls delete. delete
 * asks for confirmation, then posts a removal to Config.MY_TECHNICIAN_MGR_URL while the shared
 * progress dialog dlg is shown. Both callbacks dismiss dlg, and a successful reply drops the
 * record from the list and redraws.
 */
package com.lorvatia.mrj.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.OrderDetailActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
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

public class MyTechnicianAdapter extends BaseAdapter {
	Context context;
	ViewHolder viewHolder;
	private List<ShopOrTechnician> list;
	private AlertDialog dlg;
	private Dialog deleteDialog;

	/**
	 * The context must be an Activity, since it is cast here and again in delete.
	 */
	public MyTechnicianAdapter(Context context, List<ShopOrTechnician> list) {
		super();
		this.context = context;
		this.list = list;
		//初始化等待对话框
		dlg = ShowDialogUtil.getShowDialog((Activity)context, R.layout.dialog_progressbar, 0, 0, false);
		// Dismissed at once so the dialog starts hidden; only the OK button in delete shows it
		// again.
		dlg.dismiss();
	}
	public void setList(List<ShopOrTechnician> list) {
		this.list = list;
		this.notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when nothing is recycled; the looked-up views go into the tag so
		// recycled rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_list_mine_technician, null);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_grade = (TextView) convertView
					.findViewById(R.id.tv_grade);
			viewHolder.tv_home = (TextView) convertView
					.findViewById(R.id.tv_home);
			viewHolder.tv_home_fee = (TextView) convertView
					.findViewById(R.id.tv_home_fee);
			viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			viewHolder.layout_delete = convertView.findViewById(R.id.layout_delete);
			viewHolder.btn_look_order = (Button) convertView.findViewById(R.id.btn_look_order);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// bean只在getview方法中适用
		final ShopOrTechnician bean = list.get(position);
		
		// The name is shown as is; the grade below comes from level codes "1" to "5", each mapped
		// to its own label, with any other code giving empty text. getNationalLevel must not
		// return null, because equals is called on its result.
		viewHolder.tv_name.setText(bean.getName());
		//设置等级
		if (bean.getNationalLevel().equals("1")) {
			viewHolder.tv_grade.setText("初级");
		} else if (bean.getNationalLevel().equals("2")) {
			viewHolder.tv_grade.setText("中级");
		} else if (bean.getNationalLevel().equals("3")) {
			viewHolder.tv_grade.setText("高级");
		} else if (bean.getNationalLevel().equals("4")) {
			viewHolder.tv_grade.setText("技师");
		} else if (bean.getNationalLevel().equals("5")) {
			viewHolder.tv_grade.setText("高级技师");
		} else {
			// Clearing is needed because a recycled row may still show the previous record's
			// grade.
			viewHolder.tv_grade.setText("");
		}
		// Comparing from the constant side lets a null isCome fall to the else branch; with isCome
		// "1" and a fee of 30 the fee text ends in ¥30.
		if ("1".equals(bean.getIsCome())) {
			viewHolder.tv_home.setVisibility(View.VISIBLE);
			viewHolder.tv_home_fee.setText("上门费: ¥" + bean.getFee());
		} else {
			// INVISIBLE keeps the badge's space in the layout, and the fee is cleared so a
			// recycled row does not keep an earlier amount.
			viewHolder.tv_home.setVisibility(View.INVISIBLE);
			viewHolder.tv_home_fee.setText("");
		}
		new ImgLoader(context).showPic(Tools.getImgPath(bean.getLogoPath()), viewHolder.iv_logo, R.drawable.icon_default);
		//查看工单
		viewHolder.btn_look_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OrderDetailActivity.class);
				intent.putExtra("userId", bean.getUid() + "");
				intent.putExtra("jName", bean.getName());
				context.startActivity(intent);
			}
		});
		//删除技师
		viewHolder.layout_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Listeners are rebound on every bind, so a recycled row acts on the position and
				// record it now shows.
				delete(position);
			}
		});
		//跳转到技师详情界面
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TechnicianDetailActivity.class);
				intent.putExtra("bean", bean);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	/**
	 * Builds and shows a confirm dialog for the record at position; nothing is sent until OK is
	 * tapped, cancel only closes it, and a tap outside does not close it.
	 */
	public void delete(final int position){
		deleteDialog = new Dialog(context, R.style.Dialog);
		deleteDialog.setCanceledOnTouchOutside(false);
		
		View successView = LayoutInflater.from(context).inflate(
				R.layout.pop_tip_confirm, null);
		((TextView) successView.findViewById(R.id.tv_title))
				.setText("确定将" + list.get(position).getName() + "从美容院移除？");
		successView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();
					}
				});

		successView.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dlg.show();
						deleteDialog.dismiss();
						RequestParams params = new RequestParams();
						params.addBodyParameter("userId", list.get(position).getUid() + "");
						// storeId comes from the user held statically on BaseActivity, which must
						// be set before this runs.
						params.addBodyParameter("storeId", BaseActivity.user.uid);
						//拒绝 status=1,同意 status=2,移除 status=0
						params.addBodyParameter("status", "0");
						HttpUtils http = new HttpUtils();
						http.send(HttpRequest.HttpMethod.POST,
								Config.MY_TECHNICIAN_MGR_URL, params,
								new RequestCallBack<String>() {

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										dlg.dismiss();
										try {
											JSONObject jsonObject = new JSONObject(responseInfo.result);
											//请求成功
									        if(jsonObject.getString("status").equals("10001")){
									 			Toast.makeText(context, "移除技师成功", Toast.LENGTH_SHORT).show();
									 			// The row is removed locally only after the server
									 			// reports success, at the index captured when delete
									 			// was called.
									 			list.remove(position);
									 			notifyDataSetChanged();
											} else {
												// Any other status shows the server's msg if it is
												// not empty; a missing key or an unparsable body
												// throws JSONException, which is printed below.
												String msg = jsonObject.getString("msg");
												if(msg.length() > 0){
													Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
												}
											}
									        
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									@Override
									public void onFailure(HttpException error,
											String msg) {
										dlg.dismiss();
									}
								});
					}

				});
		deleteDialog.setContentView(successView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = deleteDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Dialog width is the screen width minus 48dp; for example, a 1080 px screen at a density
		// where 48dp is 144 px gives a 936 px dialog.
		lp.width = DensityUtil.getWidth((Activity)context)
				- DensityUtil.dip2px(context, 48);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		deleteDialog.show();
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_grade;
		TextView tv_home;
		TextView tv_home_fee;
		ImageView iv_logo;
		View layout_delete;
		Button btn_look_order;
	}

}
