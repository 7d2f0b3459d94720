/*
 * Shows an AlertDialog whose window content is a layout resource, sized to given pixels or
 * wrapped.
 */
package com.lorvatia.mrj.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.lorvatia.meirongjie.R;

public class ShowDialogUtil {

	/** 不可取消的加载框 */
	public static AlertDialog getShowDialog(Activity activity) {
		// Non-cancelable progress layout, sized to its content.
		return getShowDialog(activity, R.layout.dialog_progressbar, 0, 0, false);
	}

	/** 显示以 layout 为内容的对话框, 宽高为 0 时自适应 */
	public static AlertDialog getShowDialog(Activity activity, int layout, int width, int height, boolean cancelable) {
		AlertDialog dlg = new AlertDialog.Builder(activity).create();
		dlg.setCancelable(cancelable);
		// show() must come before setContentView, because the dialog builds its own content when
		// it is first shown and would replace a view set earlier.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(layout);
		window.setLayout(width == 0 ? LayoutParams.WRAP_CONTENT : width, height == 0 ? LayoutParams.WRAP_CONTENT : height);
		return dlg;
	}
}
