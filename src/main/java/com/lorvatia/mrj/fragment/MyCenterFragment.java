/*
 * Shows the signed-in user's personal center and routes taps on its rows to other screens, a share
 * dialog, an update check or logout. onActivityCreated binds the views common to all users.
 * onResume loads the user into the static user field and shows one of three row blocks by the
 * user's category ("1", "2" or "3"). It also wires that block's rows, so onClick only receives
 * their ids after a resume with that category. onClick reads the same static user, and logout
 * clears the stored user everywhere and resets the first-visit flags of this and other fragments
 * before returning to the home tab.
 */
package com.lorvatia.mrj.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.activity.AboutActivity;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.DistributeCouponActivity;
import com.lorvatia.mrj.activity.LoginActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.activity.ModifyPhoneActivity;
import com.lorvatia.mrj.activity.MyAttentionActivity;
import com.lorvatia.mrj.activity.MyDataActivity;
import com.lorvatia.mrj.activity.MySettingActivity;
import com.lorvatia.mrj.activity.MyStoreActivity;
import com.lorvatia.mrj.activity.MyTechnicianActivity;
import com.lorvatia.mrj.activity.MyVIPActivity;
import com.lorvatia.mrj.activity.StoreDetailsActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.activity.WithdrawDepositMgrActivity;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.DensityUtil;
import com.lorvatia.mrj.tools.ImgLoader;
import com.lorvatia.mrj.tools.ShareDialog;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.CircleImageView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

/**
 * A fragment whose visible rows and click targets depend on the loaded user's category; the
 * inflate calls pass a null root, which the lint suppression covers.
 */
@SuppressLint("InflateParams")
public class MyCenterFragment extends Fragment implements View.OnClickListener {
	private Context context;
	/**
	 * Static so the logout handler and onClick share the user loaded in onResume; onClick
	 * dereferences it without a null check, which holds because rows only get listeners after a
	 * non-null user was shown.
	 */
	public static UserBean user;
	/**
	 * When another screen sets this to false, the next onResume keeps the current user instead of
	 * reloading it and flips the flag back, so the skip lasts for exactly one resume.
	 */
	public static boolean isReLoadUser = true;
	private View layout_user,layout_shop,layout_technician;
	private View layout_vip_manage,layout_vip_manage_2,layout_modify_phone,layout_modify_phone_2,layout_check_update;
	private View layout_distribute_coupon,layout_distribute_coupon_2;
	private View layout_withdraw_deposit_manage;// 提现企业资质管理
	private View layout_my_data,layout_my_shop,layout_my_settings;
	private View layout_technician_manage;//技师管理
	private View layout_my_attention;
	private View layout_about;
	private View layout_share;
	private TextView tv_name;
	private TextView tv_phone;
	private CircleImageView iv_icon;
	
	String TAG="MyCenterFragment";
	
	private Button btn_logout;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's own root layout parameters are not applied against the
		// container.
		return inflater.inflate(R.layout.fragment_personal_center, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		// The title bar is shared with other screens; this one hides its left icon and sets its
		// own title.
		getView().findViewById(R.id.iv_topLeft).setVisibility(View.GONE);
		((TextView) getView().findViewById(R.id.tv_topTitle)).setText("个人中心");
		
		tv_name = (TextView) getView().findViewById(R.id.tv_name);
		tv_phone = (TextView) getView().findViewById(R.id.tv_phone);
		iv_icon = (CircleImageView) getView().findViewById(R.id.iv_icon);
		btn_logout = (Button) getView().findViewById(R.id.btn_logout);
		
		btn_logout.setOnClickListener(this);
		
		layout_share = getView().findViewById(R.id.layout_share);
		layout_share.setOnClickListener(this);
		layout_about = getView().findViewById(R.id.layout_about);
		layout_about.setOnClickListener(this);
		
		layout_my_attention = getView().findViewById(R.id.layout_my_attention);
		layout_my_attention.setOnClickListener(this);
		
		layout_my_data = getView().findViewById(R.id.layout_my_data);
		layout_my_data.setOnClickListener(this);
		
		// The three category containers get no listener; onResume only toggles their visibility.
		layout_user = getView().findViewById(R.id.layout_user);
		layout_shop = getView().findViewById(R.id.layout_shop);
		layout_technician = getView().findViewById(R.id.layout_technician);
		
		layout_vip_manage_2 = getView().findViewById(R.id.layout_vip_manage_2);
		layout_vip_manage_2.setOnClickListener(this);
		layout_vip_manage = getView().findViewById(R.id.layout_vip_manage);
		layout_vip_manage.setOnClickListener(this);
		layout_modify_phone_2 = getView().findViewById(R.id.layout_modify_phone_2);
		layout_modify_phone_2.setOnClickListener(this);
		layout_modify_phone = getView().findViewById(R.id.layout_modify_phone);
		layout_modify_phone.setOnClickListener(this);
		layout_check_update = getView().findViewById(R.id.layout_check_update);
		layout_check_update.setOnClickListener(this);
	}
	
	/**
	 * Makes a null user alternate between two outcomes. On the first resume with no user, isFirst
	 * becomes false and the login screen opens. On the next resume, still with no user (for
	 * example after leaving login without signing in), isFirst is set back to true and the method
	 * returns without opening login again.
	 */
	private boolean isFirst=true;
	@Override
	public void onResume() {
		super.onResume();
		
		
		// Reload the user unless the one-shot skip flag was cleared; in that case keep the
		// existing static user.
		if (isReLoadUser) {
			user = KappApplication.getInstance().getUserBean(context);
		}else {
			isReLoadUser=true;
		}
		if (isFirst && user == null) {
			isFirst=false;
		} else if (!isFirst &&user==null){
			isFirst=true;
			return;
		}
		
		
			if (user ==null) {
				getActivity().startActivity(new Intent(context, LoginActivity.class));
			} else {
				MainActivity.doOnResume=false;
				// A blank display name falls back to the account's userName.
				if (user.name.length()>0) {
					tv_name.setText(user.name);
				}else{
					tv_name .setText(user.userName);
				}
				// The avatar is only loaded when a logo path is present; otherwise the view keeps
				// whatever image it already had.
				if (user.logoPath.length() > 0) {
					new ImgLoader(context).showPic(Tools.getImgPath(user.logoPath), iv_icon);
				}
				
				// Plain users get no profile tap action; the listeners are cleared because a
				// previous user of another category may have set them on the same views.
				if (user.category.equals("1")) {//普通用户
					layout_user.setVisibility(View.VISIBLE);
					layout_shop.setVisibility(View.GONE);
					layout_technician.setVisibility(View.GONE);
					tv_phone.setText(user.userName);
					
					iv_icon.setOnClickListener(null);
					tv_name.setOnClickListener(null);
				}else if (user.category.equals("3")) {//理师师
					layout_user.setVisibility(View.GONE);
					layout_shop.setVisibility(View.GONE);
					layout_technician.setVisibility(View.VISIBLE);
					
					// The category-specific rows are looked up and wired here, not in
					// onActivityCreated, so only the visible block reacts to taps.
					layout_distribute_coupon_2 = getView().findViewById(R.id.layout_distribute_coupon_2);
					layout_distribute_coupon_2.setOnClickListener(this);
					
					layout_my_settings =getView().findViewById(R.id.layout_my_settings);//我的营业状态
					layout_my_settings.setOnClickListener(this);
					
					layout_my_shop =getView().findViewById(R.id.layout_my_shop);
					layout_my_shop.setOnClickListener(this);
					
					iv_icon.setOnClickListener(this);
					tv_name.setOnClickListener(this);
					
				}else if (user.category.equals("2")) {//店铺
					layout_user.setVisibility(View.GONE);
					layout_shop.setVisibility(View.VISIBLE);
					layout_technician.setVisibility(View.GONE);
					
					layout_distribute_coupon = getView().findViewById(R.id.layout_distribute_coupon);
					layout_distribute_coupon.setOnClickListener(this);
					layout_withdraw_deposit_manage = getView().findViewById(R.id.layout_withdraw_deposit_manage);
					layout_withdraw_deposit_manage.setOnClickListener(this);
					layout_technician_manage = getView().findViewById(R.id.layout_technician_manage);
					layout_technician_manage.setOnClickListener(this);
					
					iv_icon.setOnClickListener(this);
					tv_name.setOnClickListener(this);
				}
			}
	}
		
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_icon:
		case R.id.tv_name:
			// Category "2" opens the store details screen and "3" the technician details; any
			// other category ignores the tap.
			if (user.category.equals("2")) {//进入店铺详情
				intent = new Intent(context, StoreDetailsActivity.class);
				startActivity(intent);
			} else if (user.category.equals("3")){//进入技师详情
				intent = new Intent(context, TechnicianDetailActivity.class);
				startActivity(intent);
			}
			
			break;
		case R.id.layout_my_data: // 个人中心-个人资料
			intent = new Intent(context, MyDataActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_my_attention:  //个人中心-我的关注
			intent = new Intent(context, MyAttentionActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_about:  //个人中心-关于
			intent = new Intent(context, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_share:  //个人中心-分享
			ShareDialog shareDialog = new ShareDialog(context);
			// The share text embeds user.name and the download link from Config.
			shareDialog.setShare("http://ww3.sinaimg.cn/large/005P4EtZgw1evxkju11s3j303c03cmx2.jpg", "来自于-理师师-"+user.name, Config.DOWNLOAD_URL,
					"我发现了一款供美容院/美容师自建手机在线平台的手机应用，可在线预约美容、在线管理会员，你也来试试吧，下载链接：" + Config.DOWNLOAD_URL, null);
			shareDialog.show();
			break;
		case R.id.layout_technician_manage: //理师师管理(或者技师)
			intent = new Intent(context, MyTechnicianActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_modify_phone_2:
		case R.id.layout_modify_phone:
			intent = new Intent(context, ModifyPhoneActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_withdraw_deposit_manage://提现及企业资质
			intent = new Intent(context, WithdrawDepositMgrActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_vip_manage_2:
		case R.id.layout_vip_manage://会员卡管理
			intent = new Intent(context, MyVIPActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_distribute_coupon_2:
		case R.id.layout_distribute_coupon:  //优惠券分发
			// This checks userType, not category: a userType of "1" is refused with a toast and
			// the coupon screen is not opened.
			if (user.userType.equals("1")) {
				Toast.makeText(context, "您没有此权限", Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(context, DistributeCouponActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_my_settings:  //我的营业状态
			intent = new Intent(context, MySettingActivity.class);
			startActivity(intent);
			Log.i(TAG, "===========2=======");
			break;
		case R.id.layout_my_shop:  //我的店铺(技师的话是 关注店铺列表)
			// The branch also depends on userType. "3" opens the attention list with the extra
			// flag "1", "1" opens MyStoreActivity, and any other value does nothing.
			if (user.userType.equals("3")) {
				intent = new Intent(context, MyAttentionActivity.class);
				intent.putExtra("flag", "1");
				startActivity(intent);
			}else if (user.userType.equals("1")) {
				intent = new Intent(context, MyStoreActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_check_update://检测新版本
			// The update check runs through the Baidu auto-update SDK with the activity's base
			// context; the completion callback is empty.
			BDAutoUpdateSDK.asUpdateAction(MyCenterFragment.this.getActivity().getBaseContext(), new UICheckUpdateCallback() {
				@Override
				public void onCheckComplete() {
				}
			});
			break;
		case R.id.btn_logout:
			logout();
			break;
		default:
			break;
		}
	}

	/**
	 * Built lazily on the first logout tap and reused afterwards, so the listeners below are
	 * attached once.
	 */
	private Dialog logoutDialog;
	/**退出*/
	private void logout() {
		if (logoutDialog == null) {
			logoutDialog = new Dialog(context, R.style.Dialog);
			logoutDialog.setCanceledOnTouchOutside(false);
			
			View successView = LayoutInflater.from(context).inflate(R.layout.pop_tip_confirm, null);
			((TextView) successView.findViewById(R.id.tv_title)).setText("确认退出帐号？");
			successView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logoutDialog.dismiss();
				}
			});
			successView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismiss first, then clear every copy of the user: the activity static, the
					// application's bean, the saved userName and the UserBean table.
					logoutDialog.dismiss();
					//清除用户信息
					BaseActivity.user = null;
					KappApplication.getInstance().setUserBean(null);
					SharedPreferences preferences = context.getSharedPreferences("SharedPreferences_key", Context.MODE_APPEND);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("userName", "");
					// commit writes synchronously, so the cleared userName is stored before the
					// navigation below.
					editor.commit();
					//删除数据表
					DbUtils db = DbUtils.create(context);
					try {
						// A DbException is only printed, and the logout still continues.
						db.deleteAll(UserBean.class);
					} catch (DbException e) {
						e.printStackTrace();
					}
					//设首次
					MyOrderFragment.isFirst = true;
					// Resetting these flags means each fragment's next resume treats the null user
					// as a first visit and opens login once.
					WalletFragment.isFirst = true;
					isFirst = true;
					//回首页
					((MainActivity) context).setToHome();
				}
			});
			
			// The FILL_PARENT width here is replaced by the explicit window width set below.
			logoutDialog.setContentView(successView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = logoutDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Dialog width is the screen width minus 48dp converted to pixels; the context is cast
			// to MainActivity, so this fragment must be hosted there.
			lp.width = DensityUtil.getWidth((MainActivity) context) - DensityUtil.dip2px(context, 48);  //设置宽度
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;  //设置高度
			dialogWindow.setAttributes(lp);
		}
		logoutDialog.show();
	}

	
}
