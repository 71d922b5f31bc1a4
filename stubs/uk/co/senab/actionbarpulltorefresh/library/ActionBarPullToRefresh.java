// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh (not served by any registry here), written from its
// callers: from(Activity).allChildrenArePullable().useViewDelegate(Class, ViewDelegate).listener(l).setup(layout).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import java.util.LinkedHashMap;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {
	public static SetupWizard from(Activity activity) {
		// The activity is ignored here; the library shows its header over that activity.
		return new SetupWizard();
	}

	public static class SetupWizard {
		private boolean mAllChildrenArePullable;
		private final LinkedHashMap<Class<?>, ViewDelegate> mViewDelegates = new LinkedHashMap<Class<?>, ViewDelegate>();
		private OnRefreshListener mListener;

		public SetupWizard allChildrenArePullable() {
			mAllChildrenArePullable = true;
			return this;
		}

		/**
		 * Decides for views of the given class (and its subclasses) whether a pull may start.
		 */
		public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
			mViewDelegates.put(viewClass, delegate);
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(mAllChildrenArePullable, mViewDelegates, mListener);
		}
	}
}
