// Stand-in for ActionBar-PullToRefresh's OnRefreshListener (not served by any registry here), written from its callers.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/**
	 * Called once when the user has pulled the given view down far enough.
	 */
	void onRefreshStarted(View view);
}
