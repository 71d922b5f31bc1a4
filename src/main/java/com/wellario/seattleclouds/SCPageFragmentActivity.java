package com.wellario.seattleclouds;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows one page: the fragment named by the Intent extra ARG_PAGE_FRAGMENT_INFO.
 */
public class SCPageFragmentActivity extends SherlockFragmentActivity {
	public static final String ARG_PAGE_FRAGMENT_INFO = "ARG_PAGE_FRAGMENT_INFO";

	private static final String PAGE_FRAGMENT_TAG = "page";

	private Fragment mPageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default title until the page sets its own.
		getSupportActionBar().setTitle(App.appName);

		// Only on first creation. After recreation the fragment manager has already restored the
		// page, and adding it again would show it twice.
		if (savedInstanceState == null) {
			// The extra is required: without it fragmentInfo is null and the next line throws.
			FragmentInfo fragmentInfo = getIntent().getParcelableExtra(ARG_PAGE_FRAGMENT_INFO);
			mPageFragment = Fragment.instantiate(this, fragmentInfo.fragmentClassName, fragmentInfo.args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, mPageFragment, PAGE_FRAGMENT_TAG).commit();
		} else {
			// The tag is how the restored page is found again. The tests also look the page up by
			// "page".
			mPageFragment = getSupportFragmentManager().findFragmentByTag(PAGE_FRAGMENT_TAG);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Pages become active only after their fragments have resumed.
		setPageActive(true);
	}

	@Override
	protected void onPause() {
		// Pages become inactive before the activity pauses.
		setPageActive(false);
		super.onPause();
	}

	private void setPageActive(boolean active) {
		// Only SCFragment and SCListFragment pages are notified. A null fragment matches neither.
		if (mPageFragment instanceof SCFragment) {
			((SCFragment) mPageFragment).onActiveChanged(active);
		} else if (mPageFragment instanceof SCListFragment) {
			((SCListFragment) mPageFragment).onActiveChanged(active);
		}
	}
}
