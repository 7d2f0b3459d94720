/*
 * Hosts four bottom tabs and swaps one fragment into fl_content as the radio group's checked
 * button changes. onCreate starts the location service and calls the application's login when a
 * saved user exists. It then checks the home tab, which runs showTab through the listener. The
 * static doOnResume and flag let other code ask for a tab switch the next time this screen
 * resumes.
 */
package com.lorvatia.mrj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.fragment.HomeFragment;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.fragment.MyOrderFragment;
import com.lorvatia.mrj.fragment.WalletFragment;
import com.lorvatia.mrj.service.LocationService;

/** 主界面: 首页 预约 钱包 我的 */
public class MainActivity extends BaseActivity {
	/** 回到本页时是否换页: flag 为 2 选钱包, 否则回首页 */
	public static boolean doOnResume = false;
	/**
	 * Only 2 has a meaning: onResume then checks the wallet tab, and any other value checks home;
	 * it is reset to 0 after use.
	 */
	public static int flag = 0;

	@ViewInject(R.id.rg_tab)
	RadioGroup rg_tab;

	private HomeFragment homeFragment = new HomeFragment();
	private MyOrderFragment orderFragment = new MyOrderFragment();
	private WalletFragment walletFragment = new WalletFragment();
	private MyCenterFragment centerFragment = new MyCenterFragment();
	/**
	 * The fragment now shown, compared in showTab so that selecting the same tab again runs no
	 * transaction.
	 */
	private Fragment current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		// Runs on every creation of this screen; starting a service that is already running just
		// delivers another start command.
		startService(new Intent(this, LocationService.class));
		if (user != null) {
			KappApplication.getInstance().login(user.userName, user.password);
		}
		rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		// Checked after the listener is attached, so this first check goes through showTab and
		// loads the home fragment.
		rg_tab.check(R.id.rb_home);
	}

	private void showTab(int id) {
		// Any id other than the three named tabs falls back to the home fragment.
		Fragment fragment = homeFragment;
		if (id == R.id.rb_order) {
			fragment = orderFragment;
		} else if (id == R.id.rb_wallet) {
			fragment = walletFragment;
		} else if (id == R.id.rb_me) {
			fragment = centerFragment;
		}
		if (fragment == current) { // RadioGroup.check 会回调两次
			return;
		}
		current = fragment;
		// 未登录时这些页会打开登录页, 登录成功会清掉 doOnResume, 否则回来时回首页
		doOnResume = id != R.id.rb_home && KappApplication.getInstance().getUserBean(this) == null;
		// replace removes whatever fragment sat in fl_content; the four fragments are fields, so
		// the same instances are reused across tab switches.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
	}

	public void setToHome() {
		rg_tab.check(R.id.rb_home);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (doOnResume) {
			doOnResume = false;
			// Example: flag 2 checks the wallet tab, and flag 0 or 1 checks home. The check fires
			// the listener, so showTab runs and may set doOnResume again.
			rg_tab.check(flag == 2 ? R.id.rb_wallet : R.id.rb_home);
			flag = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 评价返回, 预约页在 onResume 里按 okPosition 重新加载
		if (requestCode == 1000 && resultCode == RESULT_OK && MyOrderFragment.okPosition < 0) {
			// Reached only while okPosition is negative, so a position that is already set is
			// kept.
			MyOrderFragment.okPosition = 0;
		}
	}
}
