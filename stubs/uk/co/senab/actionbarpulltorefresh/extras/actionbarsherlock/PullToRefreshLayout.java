// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (not served by any registry here), written from its
// callers: a FrameLayout whose pullable children start a refresh when pulled down while their delegate says they are
// ready; a progress bar along the top shows the refreshing state until setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {
	private final int mTouchSlop;
	private ProgressBar mProgressBar;
	private boolean mAllChildrenArePullable;
	private Map<Class<?>, ViewDelegate> mViewDelegates;
	private OnRefreshListener mListener;
	private boolean mRefreshing;

	private View mPullView;
	private float mDownY;
	private boolean mPulled;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.GONE);
		addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setup(boolean allChildrenArePullable, Map<Class<?>, ViewDelegate> viewDelegates, OnRefreshListener listener) {
		mAllChildrenArePullable = allChildrenArePullable;
		mViewDelegates = viewDelegates;
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		if (mProgressBar != null) {
			mProgressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return handlePull(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handlePull(event);
		// Keep receiving the gesture when no child took it (an empty text, for one)
		return mPullView != null;
	}

	/**
	 * Follows a gesture; true once it has become a pull that started a refresh.
	 */
	private boolean handlePull(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				mPulled = false;
				mPullView = findPullableChild(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Here a refresh starts once the pull passes the touch slop. The library waits for
				// a longer pull, a share of the view's height, and shows its header meanwhile.
				if (!mPulled && !mRefreshing && mPullView != null && event.getY() - mDownY > mTouchSlop
						&& isReadyForPull(mPullView, event.getX() - mPullView.getLeft(), mDownY - mPullView.getTop())) {
					mPulled = true;
					setRefreshing(true);
					if (mListener != null) {
						mListener.onRefreshStarted(mPullView);
					}
				}
				break;
		}
		return mPulled;
	}

	private View findPullableChild(float x, float y) {
		if (!mAllChildrenArePullable) {
			return null;
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child != mProgressBar && child.getVisibility() == View.VISIBLE && x >= child.getLeft()
					&& x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private boolean isReadyForPull(View view, float x, float y) {
		if (mViewDelegates != null) {
			for (Map.Entry<Class<?>, ViewDelegate> entry : mViewDelegates.entrySet()) {
				if (entry.getKey().isInstance(view)) {
					return entry.getValue().isReadyForPull(view, x, y);
				}
			}
		}
		// By default a view is ready when it is scrolled to its top
		return !view.canScrollVertically(-1);
	}
}
