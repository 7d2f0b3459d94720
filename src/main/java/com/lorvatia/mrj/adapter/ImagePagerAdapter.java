/*
 * Adapts image URLs for a scrolling banner, one ImageView per position. With looping on it reports
 * Integer.MAX_VALUE items and getItem wraps positions by remainder; otherwise the count is the
 * list size.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.tools.ImgLoader;

import java.util.List;

/**
 * 首页广告轮播(ViewFlow)的适配器
 */
public class ImagePagerAdapter extends BaseAdapter {
	Context context;
	List<String> imageUrlList;
	private boolean isInfiniteLoop = false;

	public ImagePagerAdapter(Context context, List<String> imageUrlList) {
		super();
		this.context = context;
		this.imageUrlList = imageUrlList;
	}

	/** 是否无限循环 */
	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		// Returns this, so the call chains onto the constructor.
		return this;
	}

	@Override
	public int getCount() {
		return isInfiniteLoop ? Integer.MAX_VALUE : imageUrlList.size();
	}

	@Override
	public Object getItem(int position) {
		// Example: with 4 URLs, position 9 gives URL 1; with looping off, positions stay below the
		// size, so the remainder is the position itself.
		return imageUrlList.get(position % imageUrlList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast to ImageView, which holds because getView only ever creates
		// ImageViews.
		ImageView iv = convertView == null ? new ImageView(context) : (ImageView) convertView;
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		new ImgLoader(context).showPic((String) getItem(position), iv, R.drawable.icon_default);
		return iv;
	}
}
