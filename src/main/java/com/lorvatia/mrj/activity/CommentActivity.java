/*
 * Lets the user give a star rating and an optional text comment for one order, then reports the
 * result back to the order list. The order and its list position come from the launching intent.
 * On the OK button the star level, comment, order id and merchant id are posted to the comment
 * endpoint. A reply with status "10001" stores the position in MyOrderFragment.okPosition and
 * closes through theFinish. Any other status shows the server's msg, and the back title button
 * closes through the same theFinish path.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.KappApplication;
import com.lorvatia.mrj.bean.OrderBean;
import com.lorvatia.mrj.fragment.MyOrderFragment;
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

public class CommentActivity extends BaseActivity {

	@ViewInject(R.id.tv_topTitle)
	TextView tv_topTitle;
	@ViewInject(R.id.rab_evaluate)
	RatingBar rab_evaluate;
	@ViewInject(R.id.et_comment)
	EditText et_comment;
	@ViewInject(R.id.btn_ok)
	Button btn_ok;
	
	private Context context;
	private OrderBean order;
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		ViewUtils.inject(this);
		order = (OrderBean) getIntent().getSerializableExtra("order");
		// Defaults to -1 when the caller passes no position; on success that value is what reaches
		// MyOrderFragment.okPosition.
		position = getIntent().getIntExtra("position", -1);
		context = this;
		tv_topTitle.setText("服务评价");
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getRating returns a float and the cast truncates, so if the bar allows half
				// steps 2.5 is sent as 2 and 0.5 becomes 0 and is rejected below.
				int level = (int) rab_evaluate.getRating();
				if (level == 0) {
					Toast.makeText(context, "星级评价不能为空，至少1星", Toast.LENGTH_SHORT).show();
					return;
				}
				RequestParams params = new RequestParams();
				params.addBodyParameter("uid", KappApplication.getInstance().getUserBean(context).uid);
				params.addBodyParameter("starLevel", level + "");
				params.addBodyParameter("comment", et_comment.getText().toString());
				params.addBodyParameter("orderId", order.getOrderId() + "");
				// mechid is taken from the order's uid field, while the current user's uid goes in
				// the uid parameter above.
				params.addBodyParameter("mechid", order.getUid() + "");
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, Config.COMMENT_URL, params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							Log.i(getClass().getName(), responseInfo.result);
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							// Only the exact string "10001" counts as success; a missing status or
							// msg key makes getString throw, which lands in the catch and leaves
							// the screen open with no toast.
							if (jsonObject.getString("status").equals("10001")) {
								Toast.makeText(context, "评价成功", Toast.LENGTH_SHORT).show();
								// Static field read by MyOrderFragment; it carries the index of
								// the rated row, while the result intent carries only flag 1.
								MyOrderFragment.okPosition = position;
								theFinish();
							} else {
								String msg = jsonObject.getString("msg");
								// An empty msg shows no toast, so the user sees nothing for that
								// reply.
								if (msg.length() > 0) {
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	
	@Override
	public void onTitleLeft(View v) {
		theFinish();
	}

	/**
	 * Success and the title back button both return RESULT_OK with flag 1, so the result alone
	 * does not tell a submitted rating from a cancel; okPosition is set only on success.
	 */
	private void theFinish() {
		Intent intent = new Intent();
		intent.putExtra("flag", 1);
		setResult(RESULT_OK, intent);
		finish();
	}

}
