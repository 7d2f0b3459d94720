/*
 * Backs a photo grid from a list of PhotoBean. Each photo is loaded from the path Tools.getImgPath
 * builds, through xUtils BitmapUtils, with a default icon while loading and on failure. If the
 * last bean's logopath is "addPhoto", that cell shows the add-photo drawable and no delete icon.
 * Taps on any cell go to the host activity's clickPhoto. After setDelable(true), a delete icon
 * opens a confirm dialog; this posts the photo id to the server and, on success, asks the host
 * activity to reload through net.
 */
package com.lorvatia.mrj.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.StoreDetailsActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.bean.PhotoBean;
import com.lorvatia.mrj.tools.BitmapUtils;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.tools.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * 用户展示照片
 */
public class GvPhotoAdapter extends BaseAdapter {

	String TAG = "GvPhotoAdapter";
	/**
	 * A single holder field overwritten on each bind; the listeners capture only the position.
	 */
	ViewHolder viewHolder;
	Context context;
	private Dialog deleteDialog;

	List<PhotoBean> photoBeans;

	public GvPhotoAdapter(Context context, List<PhotoBean> photoBeans) {

		this.photoBeans = photoBeans;

		this.context = context;

	}

	public void setList(List<PhotoBean> photoBeans) {
		this.photoBeans = photoBeans;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return photoBeans == null ? 0 : photoBeans.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike the other adapters here, returns the PhotoBean itself.
		return photoBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView iv_photo;
		ImageView iv_del;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("debug", "position=" + position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.photo_item, null);
			viewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
			viewHolder.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);

			convertView.setTag(viewHolder);
		} else {

			viewHolder = (ViewHolder) convertView.getTag();

		}
		// Only the last position can be the add-photo cell, and logopath is compared with equals,
		// so it must be non-null for that bean.
		if (position == photoBeans.size() - 1 && photoBeans.get(position).logopath.equals("addPhoto")) {
			viewHolder.iv_photo
					.setImageDrawable(BitmapUtils.getBitmapDrawableResource(context, R.drawable.addphoto));
			viewHolder.iv_del.setVisibility(View.GONE);
		} else {

			// The default icon serves as both the loading image and the failure image.
			com.lidroid.xutils.BitmapUtils bitmapUtils = new com.lidroid.xutils.BitmapUtils(context);
			BitmapDisplayConfig config = new BitmapDisplayConfig();
			config.setLoadingDrawable(context.getResources().getDrawable(R.drawable.icon_default));
			config.setLoadFailedDrawable(context.getResources().getDrawable(R.drawable.icon_default));
			bitmapUtils.display(viewHolder.iv_photo, Tools.getImgPath(photoBeans.get(position).logopath), config);

			// The delete icon is only made visible and wired when setDelable(true) was called
			// before the grid binds.
			if (isDelable) {
				viewHolder.iv_del.setVisibility(View.VISIBLE);
				viewHolder.iv_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delete(position);
					}
				});

			}
		}
		// If the context is not a StoreDetailsActivity, the cast throws ClassCastException, which
		// is caught and the tap sent to TechnicianDetailActivity instead; any other context type
		// makes the catch block throw.
		viewHolder.iv_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					((StoreDetailsActivity) context).clickPhoto(position);
				} catch (Exception e) {
					((TechnicianDetailActivity) context).clickPhoto(position);
				}

			}
		});

		return convertView;
	}

	public void delete(final int position) {

		// Builds a new confirm dialog from pop_tip_confirm on every call, replacing the previous
		// one in the deleteDialog field.
		deleteDialog = new Dialog(context, R.style.Dialog);
		deleteDialog.setCanceledOnTouchOutside(false);
		View successView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm, null);
		((TextView) successView.findViewById(R.id.tv_title)).setText("是否确认删除该照片？");
		successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The context is cast to Activity here and for the width below, so the adapter
				// must be created with an Activity.
				final AlertDialog dlg = ShowDialogUtil.getShowDialog((Activity) context,
						R.layout.dialog_progressbar, 0, 0, false);
				// The confirm dialog closes before the request starts, leaving only the progress
				// dialog on screen.
				deleteDialog.dismiss();
				RequestParams params = new RequestParams();
				// Sends the photo id under ids, the current user's uid and type "2" as POST body
				// fields to PHOTO_MNG_URL.
				params.addBodyParameter("ids", photoBeans.get(position).id);
				params.addBodyParameter("userId", BaseActivity.user.uid);
				params.addBodyParameter("type", "2");
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST,
						Config.PHOTO_MNG_URL, params,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								dlg.dismiss();
								try {
									JSONObject jsonObject = new JSONObject(responseInfo.result);
									// Success does not change photoBeans here; the host reloads
									// through StoreDetailsActivity.net(3), or
									// TechnicianDetailActivity.net(2) when that cast fails.
									if (jsonObject.getString("status")
											.equals("10001")) {
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
										try {
											((StoreDetailsActivity) context).net(3);
										} catch (Exception e) {
											((TechnicianDetailActivity) context).net(2);
										}

									} else {
										String msg = jsonObject.getString("msg");
										// An empty msg shows no toast.
										if (msg.length() > 0)
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();

								}

							}

							@Override
							public void onFailure(HttpException error, String msg) {
								// On a network failure the progress dialog closes and nothing is
								// retried.
								dlg.dismiss();
							}
						});
			}
		});
		deleteDialog.setContentView(successView, new ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = deleteDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = DensityUtil.getWidth((Activity) context) - DensityUtil.dip2px(context, 48);
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		deleteDialog.show();
	}

	/**
	 * Defaults to false, so photos show no delete icon unless setDelable(true) is called.
	 */
	private boolean isDelable = false;

	public void setDelable(boolean isDelable) {
		this.isDelable = isDelable;
	}

}
