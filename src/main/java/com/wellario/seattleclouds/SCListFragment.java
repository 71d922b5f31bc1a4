package com.wellario.seattleclouds;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Base of the app's list pages.
 */
public class SCListFragment extends SherlockListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// List pages contribute to the options menu too, as in SCFragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Called when the page is shown (true) or hidden (false).
	 */
	public void onActiveChanged(boolean active) {
	}

	/**
	 * Asks the activity to build the options menu again.
	 */
	public void invalidateOptionsMenu() {
		// Null when detached or hosted elsewhere, in which case the call is skipped.
		SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}
}
