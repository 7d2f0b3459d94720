/*
 * Shows the user service agreement in a WebView. onCreate binds the views, sets the title and
 * calls net. net shows a progress dialog and POSTs a title parameter to the about endpoint. On
 * status "10001" it loads data.info.memo as HTML. The dialog is dismissed after both success and
 * failure, and a parse error only prints a stack trace and leaves the page blank.
 */
package com.lorvatia.mrj.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

/**
 * 用户服务协议
 */
public class UserProtocolActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.web)
	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_protocol);
		ViewUtils.inject(this);
		tv_topTitle.setText("用户服务协议");
		net();
	}

	@Override
	public void onClick(View v) {

	}

	void net() {
		// dlg is assigned before the request starts so both callbacks can dismiss it.
		dlg = ShowDialogUtil.getShowDialog(UserProtocolActivity.this, R.layout.dialog_progressbar, 0, 0, false);
		RequestParams params = new RequestParams();
		// The "title" value tells the endpoint which text to return.
		params.addBodyParameter("title", "服务协议");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.ABOUT_URL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							Log.i(this.getClass().getName(), responseInfo.result);
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// Any other status leaves the WebView empty; a missing "status" throws
							// and is caught below.
							if (jsonObject.getString("status").equals("10001")) {
								JSONObject data = jsonObject.getJSONObject("data");
								JSONObject info = data.getJSONObject("info");
								// With a null base URL, relative links inside the memo have no
								// base to resolve against.
								web.loadDataWithBaseURL(null, info.getString("memo"), "text/html", "UTF-8", null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Placed after the try so the dialog closes even when parsing throws.
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();

					}
				});
	}

}
