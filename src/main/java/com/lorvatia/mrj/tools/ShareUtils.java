/*
 * Keeps the platform, title, text, image URL and link, and startShare passes them to
 * ShareSDK.share. setPlatform and initShare must run first, or nulls are passed.
 */
package com.lorvatia.mrj.tools;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

/** 把 ShareDialog 的内容交给 ShareSDK */
public class ShareUtils {
	private String platform, title, text, imageUrl, url;

	public ShareUtils(Context context) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void initShare(String title, String text, String imageUrl, String url, String[] arrayImage) {
		this.title = title;
		this.text = text;
		this.imageUrl = imageUrl;
		this.url = url;
	}

	public void startShare() {
		ShareSDK.share(platform, title, text, imageUrl, url);
	}
}
