/*
 * Colors or dims the status bar, depending on what the running platform version supports.
 */
package com.lorvatia.mrj.tools;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class SystemBarUtils {

	/** 状态栏着色 (4.4 上为半透明) */
	public static void applyKitKatTranslucency(Activity activity, int colorRes) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// This flag is needed for setStatusBarColor to take effect on 5.0 and up. On 4.4
			// colorRes is unused and the bar is only made translucent; below 4.4 nothing changes.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(colorRes));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
