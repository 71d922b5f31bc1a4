package com.wellario.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Listens to all enabled location providers of Android's LocationManager and reports each better estimate of
 * the location.
 */
public class SimpleLocationManager {
	private static final String TAG = SimpleLocationManager.class.getSimpleName();
	/** A location this much newer than the best estimate replaces it whatever its accuracy */
	private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;

	public interface BestLocationEstimateListener {
		void onBestLocationEstimateChanged(Location location);
	}

	/**
	 * A listener to extend; it logs each estimate when asked to.
	 */
	public static class BestLocationEstimateListenerAdapter implements BestLocationEstimateListener {
		private final boolean mLogEstimates;

		public BestLocationEstimateListenerAdapter(boolean logEstimates) {
			mLogEstimates = logEstimates;
		}

		@Override
		public void onBestLocationEstimateChanged(Location location) {
			if (mLogEstimates) {
				Log.d(TAG, "Best location estimate: " + location);
			}
		}
	}

	private final LocationManager mLocationManager;
	private final BestLocationEstimateListener mListener;
	private long mMinTime = 0;
	private boolean mNotifiesLastKnownLocation = true;
	private Location mBestLocation;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onNewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public SimpleLocationManager(Context context, BestLocationEstimateListener listener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mListener = listener;
	}

	/**
	 * The minimal time in milliseconds between updates of each provider.
	 */
	public SimpleLocationManager setMinTime(long minTime) {
		mMinTime = minTime;
		return this;
	}

	/**
	 * Whether the providers' last known locations are reported when updating starts.
	 */
	public SimpleLocationManager setNotifiesLastKnownLocation(boolean notifiesLastKnownLocation) {
		mNotifiesLastKnownLocation = notifiesLastKnownLocation;
		return this;
	}

	public void startUpdatingLocation() {
		try {
			for (String provider : mLocationManager.getProviders(true)) {
				// The passive provider is skipped; it only relays fixes that other apps request.
				if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					continue;
				}
				if (mNotifiesLastKnownLocation) {
					// The last known location goes through the same comparison as updates; it may
					// be null, which onNewLocation ignores.
					onNewLocation(mLocationManager.getLastKnownLocation(provider));
				}
				// A minimum distance of 0 reports every fix; callbacks arrive on the main looper
				// whatever thread calls this.
				mLocationManager.requestLocationUpdates(provider, mMinTime, 0, mLocationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No permission to locate: " + e);
		}
	}

	public void stopUpdatingLocation() {
		mLocationManager.removeUpdates(mLocationListener);
	}

	private void onNewLocation(Location location) {
		// Only a location that beats the current best reaches the listener.
		if (location != null && isBetterLocation(location, mBestLocation)) {
			mBestLocation = location;
			mListener.onBestLocationEstimateChanged(location);
		}
	}

	private static boolean isBetterLocation(Location location, Location bestLocation) {
		if (bestLocation == null) {
			return true;
		}
		// Location times are wall-clock milliseconds; a positive delta means the new location is
		// newer.
		long timeDelta = location.getTime() - bestLocation.getTime();
		if (timeDelta > SIGNIFICANT_TIME) {
			return true;
		} else if (timeDelta < -SIGNIFICANT_TIME) {
			return false;
		}
		float accuracyDelta = location.getAccuracy() - bestLocation.getAccuracy();
		// A smaller accuracy radius is better. Within two minutes the more accurate fix wins; a
		// newer fix wins at equal accuracy, or when it comes from the same provider and is at most
		// 200 m less accurate. For example, a best of 20 m by GPS is replaced by a 150 m GPS fix
		// 30 s newer (delta 130).
		return accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta == 0)
				|| (timeDelta > 0 && accuracyDelta <= 200 && location.getProvider() != null
						&& location.getProvider().equals(bestLocation.getProvider()));
	}
}
