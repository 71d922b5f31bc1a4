package com.wellario.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks for locations that may have been faked.
 */
public class LocationUtil {
	private static final String MOCK_LOCATION_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION";

	/**
	 * True when the location came from a mock location provider.
	 */
	public static boolean isFromMockProvider(Location location) {
		// Location.isFromMockProvider exists only from API 18; below that the answer is always
		// false.
		return location != null && Build.VERSION.SDK_INT >= 18 && location.isFromMockProvider();
	}

	/**
	 * True when the developer setting that allows mock locations is on.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMockLocationSettingEnabled(Context context) {
		// A missing setting reads as null and counts as off, as does "0".
		String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		return value != null && !value.equals("0");
	}

	/**
	 * True when an installed app other than this one (and the system's) asks for the permission to mock locations.
	 */
	public static boolean areBlacklistedMockPermissionAppsInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Returns at the first matching package, so the rest are not scanned.
		for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
			// Skips packages that request no permissions, this app itself and system apps; only
			// the apps left are checked.
			if (packageInfo.requestedPermissions == null || packageInfo.packageName.equals(context.getPackageName())
					|| (packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
				continue;
			}
			for (String permission : packageInfo.requestedPermissions) {
				if (MOCK_LOCATION_PERMISSION.equals(permission)) {
					return true;
				}
			}
		}
		return false;
	}
}
