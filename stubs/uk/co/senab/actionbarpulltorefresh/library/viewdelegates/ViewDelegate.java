// Stand-in for ActionBar-PullToRefresh's ViewDelegate (not served by any registry here), written from its callers.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
	/**
	 * True when a pull that starts at (x, y) on the view (in its own coordinates) should start a refresh.
	 */
	boolean isReadyForPull(View view, float x, float y);
}
