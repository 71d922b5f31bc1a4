package com.wellario.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.wellario.util.AsyncTaskListener;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a location with Android's Geocoder in the background. The listener gets the address
 * lines as one String, or null when there is none.
 */
public class AsyncGeocoder {
	/**
	 * Log tag; the class's simple name.
	 */
	private static final String TAG = AsyncGeocoder.class.getSimpleName();

	private final Context mContext;
	private final AsyncTaskListener mListener;

	/**
	 * Keeps only the application context, so a pending lookup never holds on to an activity.
	 */
	public AsyncGeocoder(Context context, AsyncTaskListener listener) {
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	public void getAddress(Location location) {
		new GeocodeTask().execute(location);
	}

	/**
	 * Geocoding runs off the main thread; the listener is called in onPostExecute on the main
	 * thread.
	 */
	private class GeocodeTask extends AsyncTask<Location, Void, String> {
		@Override
		protected String doInBackground(Location... params) {
			// With no geocoder backend on the device the listener gets null.
			if (!Geocoder.isPresent()) {
				return null;
			}
			try {
				List<Address> addresses = new Geocoder(mContext).getFromLocation(params[0].getLatitude(), params[0].getLongitude(), 1);
				if (addresses == null || addresses.isEmpty()) {
					return null;
				}
				Address address = addresses.get(0);
				StringBuilder lines = new StringBuilder();
				// The bound is inclusive; getMaxAddressLineIndex is -1 for an address without
				// lines, so the loop is skipped.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (address.getAddressLine(i) != null) {
						lines.append(lines.length() > 0 ? ", " : "").append(address.getAddressLine(i));
					}
				}
				// An address whose lines are all null yields null, not an empty string.
				return lines.length() > 0 ? lines.toString() : null;
			} catch (IOException | IllegalArgumentException e) {
				Log.w(TAG, "Geocoding failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String address) {
			mListener.asyncTaskFinished(address);
		}
	}
}
