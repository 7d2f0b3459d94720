/*
 * Full-screen pager for browsing images whose URLs arrive in the imageUrls intent extra, opening
 * at the image given by the index extra. The URLs are copied into urlList for ImageAdapter, and a
 * counter label is kept in step with the selected page.
 */
package com.lorvatia.mrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.adapter.ImageAdapter;
import com.lorvatia.mrj.tools.SystemBarUtils;

import java.util.LinkedList;
import java.util.List;

public class ImgLookActivity extends BaseActivity {
	private int index=0;
	private TextView textview_index;
	private ViewPager imageview_detail;
	public static Context context;
	private String[] imageUrls;
	private List<String> urlList=new LinkedList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_look);
		
		context=this;
		imageUrls=getIntent().getStringArrayExtra("imageUrls");
		// Needs at least one URL, because setIndex divides by urlList.size().
		for(int i=0;i<imageUrls.length;i++){
			urlList.add(imageUrls[i]);
		}	
		// start far into the pager so paging can wrap in both directions
		index=getIntent().getExtras().getInt("index")+imageUrls.length*100;
		
		
		imageview_detail=(ViewPager)findViewById(R.id.imageview_detail);
		textview_index=(TextView)findViewById(R.id.textview_index);
		ImageAdapter imageAdapter=new ImageAdapter(this, urlList);
		imageview_detail.setAdapter(imageAdapter);
		imageview_detail.setCurrentItem(index);
		setIndex(index);
		imageview_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("debug", "click---->");
				finish();
			}
		});
		imageview_detail.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setIndex(imageview_detail.getCurrentItem());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		SystemBarUtils.applyKitKatTranslucency(this, R.color.black_normal); 
	}
	/**
	 * Finishes the screen; the View parameter lets it serve as a click handler.
	 */
	public void back(View v){
		finish();
	}
	/**
	 * Maps a pager position back to a 1-based image number. For example, with 5 images and a
	 * starting index of 2, the pager opens at 2 + 500 = 502, and 502 % 5 + 1 shows "3/5".
	 */
	private void setIndex(int i){
		textview_index.setText((i % urlList.size() + 1)+"" + "/" + urlList.size());
	
	}
}
