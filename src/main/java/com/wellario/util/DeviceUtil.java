package com.wellario.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class DeviceUtil {
	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su"};

	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True when an su binary is found in one of the usual places.
	 */
	public static boolean isRooted(Context context) {
		// Only checks whether a file exists at each fixed path, and stops at the first hit.
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
