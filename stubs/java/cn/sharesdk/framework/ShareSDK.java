// Stand-in for ShareSDK (a social sharing service): a share is only recorded in the log.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
	/**
	 * Does nothing, unlike ShareSDK, which sets itself up.
	 */
	public static void initSDK(Context context) {
	}

	public static void share(String platform, String title, String text, String imageUrl, String url) {
		Log.i("ShareSDK", "share to " + platform + ": " + title + " | " + text + " | " + imageUrl + " | " + url);
	}
}
