/*
 * Provides a centered, styled waiting dialog that shows one line of text, either one of the preset
 * strings below or any other text. setMessage may be called before or after the dialog is shown:
 * the text is kept in a field and applied in onCreate, or it is written straight to the view once
 * that view exists.
 */
package com.lorvatia.mrj.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;

public class ProgressDialog extends Dialog {
	
	/**
	 * These preset texts are meant to be passed to setMessage.
	 */
	public static final String UPDATE = "正在检查更新，请稍后...";
	public static final String PUBLISH = "正在发帖，请稍后...";
	public static final String COMMENT = "正在评论，请稍后...";
	public static final String LOGIN = "正在登录，请稍后...";
	public static final String REGISTER = "注册中，请稍后...";
	public static final String CHECK_CODE = "正在请求验证码...";
	public static final String REQUEST = "正在请求，请稍后...";
	public static final String PAYING = "正在购买，请稍后...";
	public static final String SENDING = "正在发送数据，请稍后...";
	public static final String SAVING = "正在保存，请稍后...";
	public static final String ALTER_NICKNAME = "正在修改用户昵称，请稍后...";
	
	private String message;
	private Context context;
	private TextView tv_message;

	public ProgressDialog(Context context) {
		super(context, R.style.ProgressDialogStyle);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		// Touches outside the window do not dismiss the dialog.
		setCanceledOnTouchOutside(false);
		
		tv_message = (TextView) findViewById(R.id.tv_message);
		tv_message.setText(message);
		
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		// The attributes are read and then written back unchanged.
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		dialogWindow.setAttributes(p);
	}

	/**
	 * 设置提示消息
	 * @param message
	 * @return
	 */
	public ProgressDialog setMessage(String message) {
		this.message = message;
		// tv_message stays null until onCreate runs, so a message set earlier is only stored.
		// Returning this allows chaining, for example new
		// ProgressDialog(ctx).setMessage(LOGIN).show().
		if (tv_message != null)
			tv_message.setText(message);
		return this;
	}
}
