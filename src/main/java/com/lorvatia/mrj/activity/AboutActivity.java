/*
 * Shows the "about us" page: it sets the title bar, then posts a request and renders the HTML it
 * gets back in a WebView.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.tools.Config;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.wv_about)
	WebView wv_about;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		context = this;
		// setContentView must come first so that the @ViewInject fields can be found in the
		// inflated layout before init uses them.
		ViewUtils.inject(this);
		init();
		getData();
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("title", "关于");
		HttpUtils http = new HttpUtils();
		// Request failures are ignored, leaving the WebView empty.
		http.send(HttpRequest.HttpMethod.POST, Config.ABOUT_URL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("status").equals("10001")) {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject info = data.getJSONObject("info");
						String memo = info.getString("memo");
						// The HTML in data.info.memo is loaded with no base URL, so relative links
						// in it have nothing to resolve against.
						wv_about.loadDataWithBaseURL(null, memo, "text/html", "utf-8", null);
						// Both the WebView colour and its background alpha are cleared so the page
						// shows through to the layout behind it.
						wv_about.setBackgroundColor(Color.TRANSPARENT);
						wv_about.getBackground().setAlpha(0);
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

			}
		});
	}

	private void init() {
		tv_topTitle.setText("关于我们");
	}

}
