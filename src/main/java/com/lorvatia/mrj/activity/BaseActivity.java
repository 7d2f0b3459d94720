/*
 * Shared base for the app's screens. onCreate reloads the logged-in user into a static field that
 * subclasses read. setContentView looks up a description label and a no-data view by id. Each
 * screen also gets a JSON parser, an HTTP client, a dialog slot and a two-digit formatter.
 */
package com.lorvatia.mrj.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.bean.UserBean;

/** 所有界面的基类 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Static, so all screens share one value, and each screen's onCreate overwrites it with the
	 * user loaded at that moment.
	 */
	public static UserBean user;
	public AlertDialog dlg;
	public Gson gson = new Gson();
	public HttpUtils http = new HttpUtils();
	public TextView tv_desc;
	public View layout_no_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = KappApplication.getInstance().getUserBean(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Looked up after every setContentView; findViewById gives null for either view when the
		// layout lacks that id.
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		layout_no_data = findViewById(R.id.layout_no_data);
	}

	/** 补足两位, 如 5 -> "05" */
	public String twoDigits(int value) {
		// Example: 5 gives "05", while 12 stays "12".
		return value < 10 ? "0" + value : "" + value;
	}

	/**
	 * Closes the screen; the public void (View) shape is the one an XML onClick handler needs.
	 */
	public void onTitleLeft(View v) {
		finish();
	}
}
