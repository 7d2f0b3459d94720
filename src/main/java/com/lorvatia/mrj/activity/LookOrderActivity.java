/*
 * Shows a user's booked times on a CalendarTableView. onCreate takes the id extra and sends it as
 * userId to the order URL. On a "10001" status the response's data.info is parsed into
 * MyOrderTableBean objects, loaded into the view, and setInitSite is called. The progress dialog
 * is closed after every response, whether parsing worked or not.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.bean.MyOrderTableBean;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lorvatia.mrj.view.CalendarTableView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LookOrderActivity extends BaseActivity {
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;

	@ViewInject(R.id.calendartableview)
	CalendarTableView calendartableview;

	 /**
	  * The calendar view is given this same list instance, which is refilled in place rather than
	  * replaced.
	  */
	 List<MyOrderTableBean> myOrderTableBeans;
	Context context = this;
	String TAG = "LookOrderActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookorder);
		ViewUtils.inject(this);
		myOrderTableBeans = new ArrayList<MyOrderTableBean>();
		
		myOrderNet(getIntent().getStringExtra("id"));
		tv_topTitle.setText("查看预约时间");
	}

	private void myOrderNet(final String id) {
		dlg = ShowDialogUtil.getShowDialog(LookOrderActivity.this,
				R.layout.dialog_progressbar, 0, 0, false);
		RequestParams params = new RequestParams();
		// The id from the intent is what the server receives as userId.
		params.addBodyParameter("userId", id);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Config.MY_ORDER_URL, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i(TAG, responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.getString("status").equals("10001")) {

								JSONObject data = jsonObject
										.getJSONObject("data");
								// The info value is read as text and parsed with the inherited
								// gson; a body without data or info throws and is only printed.
								List<MyOrderTableBean> orderTableBeans = gson
										.fromJson(
												data.getString("info"),
												new TypeToken<List<MyOrderTableBean>>() {
												}.getType());
								// Clear followed by addAll keeps the list the view already holds
								// up to date, and setInitSite is called only once the new entries
								// are in it.
								myOrderTableBeans.clear();
								myOrderTableBeans.addAll(orderTableBeans);
								calendartableview
										.setMyOrderTableBeans(myOrderTableBeans);
								calendartableview.setInitSite();

							} else {
								Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Dismissed after the try, so even a malformed body closes the progress
						// dialog.
						dlg.dismiss();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dlg.dismiss();
					}
				});

	}

}
