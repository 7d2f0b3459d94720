/*
 * Shows a full-width dialog anchored at the bottom that offers share targets. setShare stores the
 * content. A tap on one of the three platform buttons gives that content and a platform name to a
 * ShareUtils helper and starts the share, and any button tap then closes the dialog. setShare
 * should therefore run before the user can tap; otherwise the stored fields are still null when
 * they are handed over.
 */
package com.lorvatia.mrj.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import cn.sharesdk.framework.ShareSDK;

import com.lorvatia.meirongjie.R;

/**
 * 分享
 *
 */
public class ShareDialog extends Dialog implements OnClickListener{
	
	private Context mContext;
	private String mText;
	private String mTitle;
	private String mImageUrl;
	private String mTargetUrl;
	private String[] mArrayImage;
	ShareUtils share;

	public ShareDialog(Context context) {
		super(context, R.style.Dialog);
		// The share SDK is initialised on every construction, before the helper is created.
		ShareSDK.initSDK(context);
		mContext = context;
		share = new ShareUtils(getContext());
	}

	public String getText() {
		return mText;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharewindow);
		findViewById(R.id.btn_wechat).setOnClickListener(this);
		findViewById(R.id.btn_moments).setOnClickListener(this);
		findViewById(R.id.btn_sina).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.width =WindowManager.LayoutParams.MATCH_PARENT ;
		dialogWindow.setAttributes(p);
	}

	/**
	 * 设置分享内容
	 * @param imageUrl 分享的图片
	 * @param title 标题
	 * @param targetUrl 链接地址
	 * @param text 消息内容
	 * @param arrayImage 图片列表
	 */
	public void setShare(String imageUrl,String title, String targetUrl, String text,String[] arrayImage) {
		mImageUrl = imageUrl;
		mTitle = title;
		mTargetUrl = targetUrl;
		mText = text;
		mArrayImage = arrayImage;
	}

	public void cancel(View v) {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		// btn_cancel has no case here, so it passes through the switch and only reaches the
		// dismiss below.
		switch (v.getId()) {
		//分享到微信好友
		case R.id.btn_wechat:
			// Each platform case runs the same three calls in the same order: choose the platform,
			// load the stored content, then start.
			share.setPlatform("Wechat");
			share.initShare(mTitle, mText, mImageUrl, mTargetUrl, mArrayImage);
			share.startShare();
			break;
		//分享到微信朋友圈
		case R.id.btn_moments:
			share.setPlatform("WechatMoments");
			share.initShare(mTitle, mText, mImageUrl, mTargetUrl, mArrayImage);
			share.startShare();
			break;
		//分享到新浪
		case R.id.btn_sina:
			share.setPlatform("SinaWeibo");
			share.initShare(mTitle, mText, mImageUrl, mTargetUrl, mArrayImage);
			share.startShare();
			break;	
		}
		// This runs after every click this listener receives, so the dialog closes right after a
		// share starts.
		dismiss();
	}
}
