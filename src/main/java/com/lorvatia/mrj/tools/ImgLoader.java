/*
 * Loads web images in two ways. showPic hands the URL to one xUtils BitmapUtils, which sets the
 * ImageView itself, optionally with a placeholder for loading and failure. getBitmap downloads and
 * decodes the image on its own thread and blocks the caller until that thread ends.
 */
package com.lorvatia.mrj.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 网络图片加载 */
public class ImgLoader {
	private Context context;
	private com.lidroid.xutils.BitmapUtils bitmapUtils;

	public ImgLoader(Context context) {
		this.context = context;
		bitmapUtils = new com.lidroid.xutils.BitmapUtils(context);
	}

	public void showPic(String url, ImageView iv) {
		bitmapUtils.display(iv, url);
	}

	/** 加载中和失败时显示 defaultRes */
	public void showPic(String url, ImageView iv, int defaultRes) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadingDrawable(context.getResources().getDrawable(defaultRes));
		config.setLoadFailedDrawable(context.getResources().getDrawable(defaultRes));
		bitmapUtils.display(iv, url, config);
	}

	/** 在子线程下载并等待结果, 失败返回 null */
	public Bitmap getBitmap(final String url) {
		// A one-element array lets the worker thread hand back its result, because the anonymous
		// class can only capture final locals. It stays null on any exception or on data that
		// cannot be decoded.
		final Bitmap[] b = new Bitmap[1];
		Thread t = new Thread() {
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(15 * 1000);
					c.setReadTimeout(15 * 1000);
					InputStream in = c.getInputStream();
					b[0] = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		try {
			// Waits for the whole download, which can take up to the 15 s connect timeout plus the
			// 15 s read timeout. An interrupt returns at once with whatever b holds.
			t.join();
		} catch (InterruptedException e) {
		}
		return b[0];
	}
}
