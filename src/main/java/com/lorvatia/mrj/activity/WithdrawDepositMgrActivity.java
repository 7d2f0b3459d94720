/*
 * Loads and edits the current user's withdrawal details: an alipay account, a bank name and a card
 * number. onCreate binds the annotated views, sets the title and the confirm listener, then
 * getData posts the user id to the assets-info endpoint and fills the three fields from data.info.
 * Pressing confirm posts the trimmed field values to the update endpoint and closes the screen
 * when the server accepts them. Both requests share the dlg progress dialog that getData creates,
 * so getData must run before any confirm click.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.tools.Config;
import com.lorvatia.mrj.tools.ShowDialogUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

/**
 * @ClassName: WithdrawDepositMgrActivity.java
 * @Description:提现管理
 */

public class WithdrawDepositMgrActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	
	public static String rate="";
	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	
	@ViewInject(R.id.btn_confirm)
	Button btn_confirm;
	
	@ViewInject(R.id.et_alipay)
	EditText et_alipay;
	
	@ViewInject(R.id.et_bank)
	EditText et_bank;
	
	@ViewInject(R.id.et_card)
	EditText et_card;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_deposit_mgr);
		context=this;
		// Injection must follow setContentView so the @ViewInject fields resolve against this
		// layout, and it must precede init and getData, which both touch those fields.
		ViewUtils.inject(this);
		init();
		getData();
	}
	private void getData(){
		RequestParams params=new RequestParams();
		params.addBodyParameter("userId", user.uid);
		// The confirm handler later calls dlg.show() on this same instance rather than building
		// its own dialog.
		dlg=ShowDialogUtil.getShowDialog(this, R.layout.dialog_progressbar, 0, 0, false);
		Log.i("url", Config.ASSETS_INFO_URL + "?userId="+user.uid);
		
		http.send(HttpRequest.HttpMethod.POST, Config.ASSETS_INFO_URL, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dlg.dismiss();
				try {
					JSONObject jsonObject=new JSONObject(responseInfo.result);
					// Only status "10001" counts as success; any other status shows the server's
					// msg. A JSON error, such as a missing key, is caught and printed, so fields
					// set before the failing key keep their new text.
					if(jsonObject.getString("status").equals("10001")){
						JSONObject datajson=jsonObject.getJSONObject("data").getJSONObject("info");
						
						et_alipay.setText(datajson.getString("alipay"));
						et_bank.setText(datajson.getString("bankName"));
						et_card.setText(datajson.getString("bankCard"));
						
					}else{
						String msg=jsonObject.getString("msg");
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network failure the dialog closes and the fields keep whatever they held,
				// which is empty on first load.
				dlg.dismiss();
			}
		});
	}
	private void init(){
		tv_topTitle.setText("提现管理");
		btn_confirm.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Values are trimmed but not checked, so empty strings are still sent to the server.
			String card=et_card.getText().toString().trim();
			String bank=et_bank.getText().toString().trim();
			String alipay=et_alipay.getText().toString().trim();
			
			RequestParams params=new RequestParams();
			params.addBodyParameter("userId", user.uid);
			params.addBodyParameter("alipay", alipay);
			params.addBodyParameter("bankCard", card);
			params.addBodyParameter("bankName", bank);
			dlg.show();
			Log.i("url", Config.UPDATEINF_URL+"?id="+user.uid+"&alipay="+alipay+"&bankCard="+card+"&bankName="+bank);
			
			http.send(HttpRequest.HttpMethod.POST, Config.UPDATEINF_URL, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dlg.dismiss();
					try {
						JSONObject jsonObject=new JSONObject(responseInfo.result);
						if(jsonObject.getString("status").equals("10001")){
							Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
							// The screen closes only on success, so after a rejected save the user
							// can correct the fields and press confirm again.
							finish();
						}else{
							String msg=jsonObject.getString("msg");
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
			break;
	
		default:
			break;
		}
	}
}
