/*
 * Polls for the device position every 10 seconds while the service exists and stores accepted
 * coordinates in KappApplication's static latitude and longitude. onCreate schedules locationTask
 * after 100 ms, and each run calls getLocation and posts itself again. getLocation stops the
 * previous client, then builds and starts a new one with high-accuracy options that include the
 * address. The listener stops the current client once it gets an in-range fix. onDestroy removes
 * pending runs and stops the client.
 */
package com.lorvatia.mrj.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorvatia.mrj.KappApplication;

/** 
 * 功能: 后台定位, 使用 handler 进行轮询
 */

public class LocationService extends Service {

	/**
	 * Inner-class listener; it reads mLocationClient when a fix arrives, so it stops whichever
	 * client is current.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	private LocationClient mLocationClient = null;
	private static Context context;
	private Handler handler = new Handler();

	private final Runnable locationTask = new Runnable() {
		public void run() {
			getLocation();
			// After onDestroy sets handler to null, a run that is already executing does not post
			// again, which ends the loop.
			if (handler != null)
				handler.postDelayed(this, 10 * 1000); // 10 秒后再执行
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		handler.postDelayed(locationTask, 100L);
	}

	/**
	 * @Title: getLocation
	 * @Description: 获取经纬度
	 */
	protected void getLocation() {
		Log.d("debug", "location");
		if (mLocationClient != null)
			mLocationClient.stop(); // 停掉上一轮的定位
		mLocationClient = new LocationClient(getBaseContext());
		mLocationClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll"); //返回的定位结果是百度经纬度
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setAddrType("all"); // 返回的定位结果包含地址信息

		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removed before handler is set to null, so no pending run fires afterwards.
		handler.removeCallbacks(locationTask);
		if (mLocationClient != null)
			mLocationClient.stop();
		handler = null;
		stopSelf();
	}

	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			Log.d("debug", "latitude=" + location.getLatitude() + ",longitude=" + location.getLongitude());
			
			// 只接受国内范围内的坐标
			if(location.getLongitude() < 70 || location.getLongitude() > 140 ||
					location.getLatitude() < 2 || location.getLatitude() > 60 ) return; 
			
			KappApplication.latitude = location.getLatitude();
			KappApplication.longitude = location.getLongitude();
			mLocationClient.stop();
		}
	}

}
