/*
 * Keeps process-wide state for the app: the signed-in user, the last known coordinates and weak
 * references to open activities. getLocation fills the static latitude and longitude, login sends
 * them with the credentials, and a successful login caches the returned user in memory and in the
 * xUtils database. getUserBean later reads that user back from memory, or from the database keyed
 * by the name in shared preferences. getInstance must run before addActivity or closeActivity,
 * because it is the only place the activity list is created.
 */
package com.lorvatia.mrj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.bean.UserBean;
import com.lorvatia.mrj.tools.Config;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONObject;

public class KappApplication extends Application {
	/**
	 * Lazily created singleton returned by getInstance.
	 */
	private static KappApplication appliction = null;
	String TAG = "KappApplication";
	/**
	 * Both coordinates stay at 0.0 until a location fix arrives, and login sends them as they are.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	/**
	 * In-memory copy of the signed-in user, filled by getUserBean or a successful login and
	 * cleared by setUserBean(null).
	 */
	private UserBean userBean;
	/**
	 * Saved by getUserBean and later used by login's callback for the database, preferences and
	 * toasts, so getUserBean must have been called before login gets a response.
	 */
	private Context context;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	public static KappApplication getInstance() {
		if (appliction == null) {
			appliction = new KappApplication();
			// The activity list is created together with the singleton, so calling addActivity or
			// closeActivity before getInstance would meet a null list.
			activitys = new LinkedList<WeakReference<Activity>>();
		}
		return appliction;
	}

	/**
	 * Weak references let finished activities be garbage collected even though they stay listed
	 * here.
	 */
	static LinkedList<WeakReference<Activity>> activitys;

	public void addActivity(Activity activity) {
		activitys.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Entries whose activity was already collected return null and are skipped, as are activities
	 * already finishing.
	 */
	public void closeActivity() {
		for (WeakReference<Activity> ref : activitys) {
			Activity activity = ref.get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * The result lands only in the static fields, so callers read latitude and longitude
	 * afterwards rather than getting a return value.
	 */
	public void getLocation() {
		// 获取到LocationManager对象
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Log.d("debug", "location0:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		// With GPS enabled only the cached GPS fix is used; if there is none, the coordinates keep
		// their previous values, which start at 0.0.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Log.d("debug", "location1:");

			if (location != null) {
				Log.d("debug", "location2:");

				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} else {
			// GPS没开，通过网络定位
			Log.d("debug", "location3:");
			// 位置监听器
			LocationListener locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.d("debug", "onStatusChanged");
				}

				@Override
				public void onProviderEnabled(String provider) {
					Log.d("debug", "onProviderEnabled");
				}

				@Override
				public void onProviderDisabled(String provider) {
					Log.d("debug", "onProviderDisabled");
				}

				@Override
				public void onLocationChanged(Location location) {
					// 更新当前经纬度
					Log.d("debug", "latitude=" + latitude + ",longitude=" + longitude);
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						// The listener unregisters itself after the first non-null fix, so at most
						// one network update is applied.
						locationManager.removeUpdates(this); // 取到一次即停止监听
					}
				}
			};
			Log.d("debug", "location3:");
			// Asks for network updates no more than every 1000 ms with no minimum distance, so the
			// first fix the provider reports is delivered.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			Log.d("debug", "location3:");
			// Reads the cached network fix right away, so coordinates can be set before the
			// listener ever fires.
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Log.d("debug", "location:" + (location == null));

			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				Log.d("debug", "latitude=" + latitude + ",longitude=" + longitude);
			}
		}

	}

	/**
	 * Returns the cached user when there is one. The database is queried only when preferences
	 * hold a userName and nothing is cached yet. If the key is missing, the cached value, possibly
	 * null, is returned unchanged.
	 */
	public UserBean getUserBean(Context context) {
		this.context = context;
		SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences_key", Context.MODE_APPEND);
		if (sharedPreferences.contains("userName")) {
			String userName = sharedPreferences.getString("userName", "");
			if (userBean == null) {
				DbUtils db = DbUtils.create(context);
				try {
					// findFirst takes the first row whose userName matches; a database error is
					// only printed and leaves userBean null.
					userBean = db.findFirst(Selector.from(UserBean.class).where("userName", "=", userName));
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
		return userBean;
	}

	public void login(String username, String password) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		params.addBodyParameter("password", password);
		// Coordinates are sent as decimal strings, for example "0.0" when no fix has been
		// obtained.
		params.addBodyParameter("lon", longitude + "");
		params.addBodyParameter("lat", latitude + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Config.LOGIN_URL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// Status "10001" marks success; any other status is treated as a rejected
					// login.
					if (jsonObject.getString("status").equals("10001")) {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject useinfo = data.getJSONObject("userinfo");
						Gson gson = new Gson();
						userBean = gson.fromJson(useinfo.toString(), new TypeToken<UserBean>() {
						}.getType());
						DbUtils db = DbUtils.create(context);
						// Deleting every stored user before saving leaves the new user as the only
						// row, which getUserBean later looks up by name.
						db.deleteAll(UserBean.class);
						db.save(userBean);
					} else {
						// A rejected login clears the user in BaseActivity, in the singleton and
						// in preferences, then shows the server's message.
						BaseActivity.user = null;
						KappApplication.getInstance().setUserBean(null);
						SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences_key",
								Context.MODE_APPEND);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("userName", "");
						editor.commit();
						String msg = jsonObject.getString("msg");
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The raw response is logged even when parsing or saving threw, since the catch
				// swallows the exception.
				Log.i(TAG, responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}

	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}

}
