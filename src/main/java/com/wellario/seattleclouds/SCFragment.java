package com.wellario.seattleclouds;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the app's pages.
 */
public class SCFragment extends SherlockFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opts every page into the options menu, so subclasses only need to override the menu
		// callbacks.
		setHasOptionsMenu(true);
	}

	/**
	 * Called when the page is shown (true) or hidden (false).
	 */
	public void onActiveChanged(boolean active) {
	}
}
