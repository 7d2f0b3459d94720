// Small working replacement of xUtils 2's BitmapUtils for this app: shows the loading drawable, fetches and
// decodes the image on a background thread, then sets it (or the load-failed drawable) on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {
	/** The url each view shows last (main thread only), so a recycled row keeps its own image. */
	private static final Map<ImageView, String> shown = new WeakHashMap<ImageView, String>();

	public BitmapUtils(Context context) {
	}

	public void display(ImageView view, String url) {
		display(view, url, new BitmapDisplayConfig());
	}

	public void display(final ImageView view, final String url, final BitmapDisplayConfig config) {
		view.setImageDrawable(config.getLoadingDrawable());
		shown.put(view, url);
		final Handler main = new Handler(Looper.getMainLooper());
		// No memory or disk cache: each call fetches again, unlike xUtils.
		new Thread() {
			public void run() {
				Bitmap b = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(15 * 1000);
					c.setReadTimeout(15 * 1000);
					InputStream in = c.getInputStream();
					b = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
				}
				final Bitmap bitmap = b;
				main.post(() -> {
					if (!url.equals(shown.get(view)))
						return;
					if (bitmap != null)
						view.setImageBitmap(bitmap);
					else
						view.setImageDrawable(config.getLoadFailedDrawable());
				});
			}
		}.start();
	}
}
