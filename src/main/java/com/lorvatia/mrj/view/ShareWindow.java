/*
 * Builds the share popup. It inflates the share layout, keeps its four buttons in package-visible
 * fields and sizes the window to the default display's width with wrap-content height. The
 * inflated view becomes the popup's content.
 */
package com.lorvatia.mrj.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lorvatia.meirongjie.R;

/**
 * Full-screen-width popup of share buttons; only cancel is handled here, with this class as its
 * listener.
 */
public class ShareWindow extends PopupWindow implements View.OnClickListener {
	Button btn_wechat, btn_moments, btn_sina, btn_cancel;
	View view;
	Context context;

	public ShareWindow(Context context) {
		super();

		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.sharewindow, null);
		btn_wechat = (Button) view.findViewById(R.id.btn_wechat);

		btn_moments = (Button) view.findViewById(R.id.btn_moments);

		btn_sina = (Button) view.findViewById(R.id.btn_sina);

		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// 弹出窗体的宽度为屏幕宽度
		int width = wm.getDefaultDisplay().getWidth();
		this.setWidth(width);
		// 设置弹出窗体的高
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		this.setContentView(view);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Any id other than btn_cancel reaches default and does nothing, so
		// passing this listener to the share buttons would have no effect.
		switch (v.getId()) {

		case R.id.btn_cancel:
			dismiss();
			break;

		default:
			break;
		}

	}

}
