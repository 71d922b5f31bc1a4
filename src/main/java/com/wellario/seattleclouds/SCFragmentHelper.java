package com.wellario.seattleclouds;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Action-bar helpers for support fragments that work whether or not the host is a
 * SherlockFragmentActivity.
 */
public class SCFragmentHelper {
	/**
	 * The fragment's activity, or null when it is not attached to a SherlockFragmentActivity.
	 */
	public static SherlockFragmentActivity getSherlockActivity(Fragment fragment) {
		// A detached fragment has no activity, and null fails instanceof, so detached fragments
		// also give null.
		if (fragment.getActivity() instanceof SherlockFragmentActivity) {
			return (SherlockFragmentActivity) fragment.getActivity();
		}
		return null;
	}

	/**
	 * Does nothing when the fragment is detached, hosted by another activity, or the activity has
	 * no action bar.
	 */
	public static void setActionBarTitle(Fragment fragment, String title) {
		SherlockFragmentActivity activity = getSherlockActivity(fragment);
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}
}
