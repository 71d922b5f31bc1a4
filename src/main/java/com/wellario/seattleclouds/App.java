package com.wellario.seattleclouds;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The application: holds the app's name and opens and closes its pages.
 */
public class App extends Application {
	/** The app's name, which is also the default title of every page */
	public static String appName;

	private static App sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext returns null until this has run.
		sInstance = this;
		appName = getString(R.string.app_name);
	}

	/**
	 * The application context, for code that has no other (storage paths).
	 */
	public static Context getContext() {
		return sInstance;
	}

	/**
	 * Opens the page described by fragmentInfo in a new page activity.
	 */
	public static void showPage(FragmentInfo fragmentInfo, Fragment from) {
		// A detached fragment falls back to the application context, which can start an activity
		// only with FLAG_ACTIVITY_NEW_TASK.
		Context context = from.getActivity() != null ? from.getActivity() : sInstance;
		Intent intent = new Intent(context, SCPageFragmentActivity.class);
		intent.putExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO, fragmentInfo);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Closes the page the given fragment is shown on.
	 */
	public static void closePage(Fragment fragment) {
		// Nothing happens when the fragment is no longer attached.
		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}
