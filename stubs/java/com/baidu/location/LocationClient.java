// Stand-in for the Baidu location SDK's LocationClient (a device service): start() hands the listeners
// Android's last known fix, if any provider has one, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is ignored in this stub, unlike the Baidu SDK, which applies it to its location
	 * requests.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			for (String provider : lm.getProviders(false))
				if (fix == null)
					fix = lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
		}
		if (fix == null)
			return;
		final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
		new Handler(Looper.getMainLooper()).post(() -> {
			for (BDLocationListener l : listeners)
				if (started)
					l.onReceiveLocation(location);
		});
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
