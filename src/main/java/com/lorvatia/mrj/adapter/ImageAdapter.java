/*
 * Feeds a ViewPager ImageViews that load picture URLs from the list. It reports Integer.MAX_VALUE
 * pages and maps each position onto the list by remainder, so paging wraps around.
 */
package com.lorvatia.mrj.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.tools.ImgLoader;

import java.util.List;

/**
 * 看大图，可循环翻页(位置对图片数取余)
 */
public class ImageAdapter extends PagerAdapter {
	Context context;
	List<String> list;

	public ImageAdapter(Context context, List<String> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Example with 3 images: pages 0, 3 and 6 all show image 0.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = new ImageView(context);
		// With an empty list, position % 0 throws ArithmeticException.
		new ImgLoader(context).showPic(list.get(position % list.size()), iv, R.drawable.icon_default);
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Each page is the ImageView that instantiateItem returned, so that object is the view to
		// remove.
		container.removeView((View) object);
	}
}
