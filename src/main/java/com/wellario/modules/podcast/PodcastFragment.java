/*
 * Shows a podcast feed as a list page with pull-to-refresh and an optional cover header. The feed
 * URL comes from the fragment arguments, and PodcastFeedLoadTask loads it, from cache on first
 * display and from the network on a pull. The result is stored in mPodcastInfo and flattened by
 * createListItems into mItemList, which the anonymous adapter renders. updateUi rebuilds the
 * header and starts PodcastCoverLoadTask, whose callbacks fill that header. A local broadcast on
 * download changes rebuilds the rows so the downloaded markers stay current, and taps open either
 * a category page or an item page.
 */
package com.wellario.modules.podcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.bitmapfun.ImageCache;
import com.google.android.bitmapfun.ImageFetcher;
import com.wellario.modules.podcast.download.PodcastDownloadService;
import com.wellario.modules.podcast.download.PodcastDownloadsActivity;
import com.wellario.modules.podcast.download.PodcastDownloadsFragment;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.seattleclouds.SCPageFragmentActivity;
import com.wellario.util.DeviceUtil;
import com.wellario.util.StringUtil;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Acts as its own pull-to-refresh listener, feed-load listener and cover-load callback, so every
 * asynchronous result arrives back in this fragment.
 */
public class PodcastFragment extends SCListFragment implements
		OnRefreshListener, PodcastFeedLoadTask.TaskListener,
		PodcastCoverLoadTask.TaskCallbacks {

	/**
	 * Without this argument no feed is ever loaded and no options menu is inflated.
	 */
	public static final String ARG_PODCAST_FEED_URL = "ARG_PODCAST_FEED_URL";

	/**
	 * Saved-state keys; onCreate reads them back only if they are present in the bundle.
	 */
	private static final String ARG_STATE_PODCAST_INFO = "ARG_STATE_PODCAST_INFO";
	private static final String ARG_STATE_NEEDS_REFRESH = "ARG_STATE_NEEDS_REFRESH";

	private String mFeedUrl;
	/**
	 * Starts true so the first onResume triggers a load; refreshFeed clears it before the task
	 * starts.
	 */
	private boolean mNeedsRefresh = true;
	/**
	 * Stays null until a feed has loaded or been restored, and while it is null the downloads and
	 * share menu items are hidden.
	 */
	private PodcastInfo mPodcastInfo;
	/**
	 * Replaced wholesale by createListItems rather than mutated, and read directly by the adapter,
	 * so notifyDataSetChanged must follow each rebuild.
	 */
	private ArrayList<ListItem> mItemList = new ArrayList<PodcastFragment.ListItem>();
	private ListView mListView;
	/**
	 * Holds the header currently added to the list, so updateUi can remove it before adding a new
	 * one.
	 */
	private FrameLayout mHeaderView;
	private PullToRefreshLayout mPtrLayout;
	private ImageFetcher mImageFetcher;
	/**
	 * Non-null only while a cover load is running; it is cancelled on view teardown and whenever
	 * the header is rebuilt.
	 */
	private PodcastCoverLoadTask mPodcastCoverLoadTask;

	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Registered in onViewCreated and unregistered in onDestroyView, so it only runs while the
	 * list view exists.
	 */
	private BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			createListItems();
			mListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Row model; a row for a single episode sets item, and a row for a whole category sets
	 * category, which onListItemClick uses to choose the page to open.
	 */
	private static class ListItem {
		public String title;
		public String detail;
		public String imageUrl;
		public boolean hasDownload;
		public boolean hasError;
		public PodcastItem item;
		public PodcastCategory category;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read first so that mFeedUrl is known before any menu or refresh logic
		// runs.
		Bundle arguments = getArguments();
		if (arguments != null) {
			mFeedUrl = arguments.getString(ARG_PODCAST_FEED_URL);
		}

		// When a saved state is present it decides whether onResume reloads; a restored
		// PodcastInfo with the flag false avoids a network round trip on rotation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_STATE_NEEDS_REFRESH)) {
				mNeedsRefresh = savedInstanceState.getBoolean(ARG_STATE_NEEDS_REFRESH);
			}
			if (savedInstanceState.containsKey(ARG_STATE_PODCAST_INFO)) {
				mPodcastInfo = (PodcastInfo) savedInstanceState.getSerializable(ARG_STATE_PODCAST_INFO);
			}

			if (mPodcastInfo == null) {
				//No saved podcast info, so the feed has to be loaded again
				mNeedsRefresh = true;
			}
		}

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		// Initialize the image loader with a worker fragment
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");
		cacheParams.diskCacheEnabled = true;
		cacheParams.compressFormat = Bitmap.CompressFormat.PNG; // Set to PNG to handle transparency
		cacheParams.setMemCacheSizePercent(0.05f); // Set memory cache to 5% of
													// app memory
		cacheParams.clearReusableBitmapsOnClearCache = true;

		// The same pixel size is used here for list thumbnails and in updateUi for the header
		// cover.
		int imageSize = DeviceUtil.dpToPx(getActivity(), 140);

		mImageFetcher = new PodcastImageFetcher(getActivity(), imageSize, false);
		mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
		// The cache is attached through the activity's fragment manager, so it is tied to the
		// activity rather than to this fragment's view.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_podcast, container, false);
		
		// Now find the PullToRefreshLayout to setup
		mPtrLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity())
				// Mark All Children as pullable
				.allChildrenArePullable()
				// Set the OnRefreshListener
				.useViewDelegate(TextView.class, new ViewDelegate() {

					// Reporting every TextView as ready lets a pull start on a text child such as
					// an empty-list message, which has no scroll position to check.
					@Override
					public boolean isReadyForPull(View view, float x, float y) {
						return true;
					}

				}).listener(this).setup(mPtrLayout);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = getListView();

		// Restored info rebuilds the rows and header immediately, without waiting for a feed load.
		if (mPodcastInfo != null) {
			setPodcastInfo(mPodcastInfo);
		}

		// Register a local broadcast receiver, defined above, to listen for
		// download changes
		mLocalBroadcastManager.registerReceiver(mDownloadChangedReceiver,
				new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));
	}

	@Override
	public void onDestroyView() {
		mLocalBroadcastManager.unregisterReceiver(mDownloadChangedReceiver);

		// Cancelling here stops a late cover result from reaching a header that belongs to a
		// destroyed view.
		if (mPodcastCoverLoadTask != null) {
			mPodcastCoverLoadTask.cancel(true);
			mPodcastCoverLoadTask = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onActiveChanged(boolean isActive) {
		super.onActiveChanged(isActive);

		// Pending cache writes are flushed to disk whenever the page stops being active.
		if (!isActive && mImageFetcher != null) {
			mImageFetcher.flushCache();
		}
		
		updateTitle(isActive);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mNeedsRefresh) {
			// Load data if no refresh has been done yet
			refreshFeed(true);
		}
	}

	@Override
	public void onDestroy() {
		// The cache is closed only here, because onDestroyView may be followed by a new view that
		// still needs it.
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_STATE_NEEDS_REFRESH, mNeedsRefresh);
		// A null PodcastInfo is stored as well; onCreate then sees null and forces a reload.
		outState.putSerializable(ARG_STATE_PODCAST_INFO, mPodcastInfo);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (mFeedUrl != null) {
			inflater.inflate(R.menu.podcast_menu, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mFeedUrl != null) {
			// Both items need loaded feed data: the downloads page needs the feed URL, and sharing
			// needs mPodcastInfo.
			menu.findItem(R.id.downloads).setVisible(mPodcastInfo != null);
			menu.findItem(R.id.share).setVisible(mPodcastInfo != null);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.downloads) {
			Bundle args = new Bundle();
			args.putSerializable(PodcastDownloadsFragment.ARG_PODCAST_URL, mFeedUrl);
			FragmentInfo fInfo = new FragmentInfo(PodcastDownloadsFragment.class.getName(), args);
			Intent intent = new Intent(getActivity(), PodcastDownloadsActivity.class);
			intent.putExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO, fInfo);
			// SINGLE_TOP keeps a second tap from stacking another downloads activity when one is
			// already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getActivity().startActivity(intent);
		} else if (item.getItemId() == R.id.share) {
			PodcastUtil.sharePodcast(getActivity(), mPodcastInfo);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * A user pull always bypasses the cache and fetches the feed from the server.
	 */
	@Override
	public void onRefreshStarted(View view) {
		/*
		 * Get latest Podcast data from server
		 */
		refreshFeed(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A tap on the header gives an id of -1 through the ListView's header wrapping, because
		// adapter ids are always the position and so never negative; the position is shifted by
		// the header count to index mItemList.
		if (id != -1) {
			final ListItem listItem = (ListItem) mListAdapter.getItem(position - l.getHeaderViewsCount());
			if (listItem.category != null) {
				Bundle args = new Bundle();
				args.putSerializable(PodcastCategoryListFragment.ARG_CATEGORY_ITEM,
						listItem.category);
				FragmentInfo fInfo = new FragmentInfo(PodcastCategoryListFragment.class.getName(), args);
				App.showPage(fInfo, this);
			} else if (listItem.item != null) {
				Bundle args = new Bundle();
				args.putSerializable(PodcastItemInfoFragment.ARG_PODCAST_ITEM,
						listItem.item);
				FragmentInfo fInfo = new FragmentInfo(PodcastItemInfoFragment.class.getName(), args);
				App.showPage(fInfo, this);
			}
		}
	}

	/**
	 * Only replaces a title that equals the app name, compared without regard to case, so a page
	 * title set elsewhere is left untouched.
	 */
	private void updateTitle(boolean isActive) {
		if (isActive) {
			SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
			if (activity != null) {
				ActionBar supportActionBar = activity.getSupportActionBar();
				if (supportActionBar != null && supportActionBar.getTitle() != null) {
					String title = supportActionBar.getTitle().toString();
					if (title.equalsIgnoreCase(App.appName)) {
						supportActionBar.setTitle(R.string.podcast_title);
					}
				}
			}
		}
	}
	
	/**
	 * Order matters: remove the old header, cancel its cover load, detach the adapter, add the new
	 * header, then reattach the adapter. Older ListView versions accept addHeaderView only while
	 * no adapter is set.
	 */
	private void updateUi() {
		if (mHeaderView != null) {
			mListView.removeHeaderView(mHeaderView);
		}
		// A cover still loading is the old header's: it would land on the new one
		if (mPodcastCoverLoadTask != null) {
			mPodcastCoverLoadTask.cancel(true);
		}
		// Detach the adapter before the header view is changed
		setListAdapter(null);
		if (mPodcastInfo != null) {
			if (mPodcastInfo.imageUrl != null) {
				mHeaderView = (FrameLayout) getLayoutInflater(null).inflate(
						R.layout.podcast_header_view, mListView, false);
				mListView.addHeaderView(mHeaderView);

				int imageSize = DeviceUtil.dpToPx(getActivity(), 140);
				mPodcastCoverLoadTask = new PodcastCoverLoadTask(imageSize);
				mPodcastCoverLoadTask.setTaskCallbacks(this);
				// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
				// pool is named here to keep the cover load from queueing behind other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mPodcastCoverLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPodcastInfo.imageUrl);
				} else {
					mPodcastCoverLoadTask.execute(mPodcastInfo.imageUrl);
				}
				
				TextView textView = (TextView) mHeaderView.findViewById(R.id.textView);
				textView.setText(mPodcastInfo.title);
			}

			// The adapter is reattached only when info exists, so with null info the list stays
			// without an adapter.
			setListAdapter(mListAdapter);
			updateTitle(true);
			invalidateOptionsMenu();
		}
	}

	/**
	 * The rows are rebuilt even when the fragment is detached; the views are touched only while an
	 * activity is present.
	 */
	private void setPodcastInfo(PodcastInfo podcastInfo) {
		mPodcastInfo = podcastInfo;
		createListItems();
		if (getActivity() != null) {
			updateUi();
		}
	}

	/**
	 * With one category, each of its items becomes a row. With several categories, each category
	 * becomes one row, either an item row or a summary row. With zero categories, or no info at
	 * all, the list is empty. Example: three categories holding one item, four items whose first
	 * has a blank category, and four categorized items give an item row, an item row and a
	 * category row.
	 */
	private void createListItems() {
		mItemList = new ArrayList<ListItem>();
		if (mPodcastInfo != null) {
			if (mPodcastInfo.categories.size() == 1) {
				ArrayList<PodcastItem> items = mPodcastInfo.categories.get(0).items;
				for (PodcastItem item : items) {
					item.updateMediaUri();
					
					ListItem listItem = new ListItem();
					listItem.title = item.title;
					if (item.publishedDate != null) {
						listItem.detail = item.getFormattedDate(getActivity());
					}

					listItem.imageUrl = item.getAnyImageUrl();
					listItem.item = item;
					listItem.hasDownload = item.isDownloaded();
					mItemList.add(listItem);
				}
			} else if (mPodcastInfo.categories.size() > 1) {
				for (PodcastCategory category : mPodcastInfo.categories) {
					// The && binds tighter than the ||, so this reads as exactly one item, or at
					// least one item whose first item has a blank category. A category with zero
					// items falls through to the summary row.
					if (category.items.size() == 1 || category.items.size() > 0
							&& StringUtil.isNullOrWhitespace(category.items.get(0).category)) {
						PodcastItem item = category.items.get(0);
						item.updateMediaUri();
						
						ListItem listItem = new ListItem();
						listItem.title = item.title;
						if (item.publishedDate != null) {
							listItem.detail = item.getFormattedDate(getActivity());
						}

						listItem.imageUrl = item.getAnyImageUrl();
						listItem.item = item;
						listItem.hasDownload = item.isDownloaded();
						mItemList.add(listItem);
					} else {
						// A summary row shows the category title; its detail is the last item's
						// title, a newline and the date, set only when that item has a published
						// date.
						ListItem listItem = new ListItem();
						listItem.title = category.title;
						if (category.lastPodcastItem != null) {
							category.lastPodcastItem.updateMediaUri();
							
							if (category.lastPodcastItem.publishedDate != null) {
								listItem.detail = category.lastPodcastItem.title 
										+ "\n" + category.lastPodcastItem.getFormattedDate(getActivity());
							}
							
							listItem.imageUrl = category.lastPodcastItem.getAnyImageUrl();
							listItem.hasDownload = category.lastPodcastItem.isDownloaded();
						}
						listItem.category = category;

						mItemList.add(listItem);
					}
				}
			}
		}
	}

	private void refreshFeed(boolean useCache) {
		// The flag is cleared even when there is no feed URL, so a page without a URL never
		// retries in onResume.
		mNeedsRefresh = false;
		if (mFeedUrl != null) {
			new PodcastFeedLoadTask(getActivity(), this, useCache)
					.execute(mFeedUrl);
		}
	}
	
	/**
	 * Processes error messages on the main thread
	 */
	protected void processError(final String errorMessage) {
		// Callers may be on a background thread; the activity is checked again inside the Runnable
		// because the fragment can detach before the Runnable runs.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						// Show Error
						showError(errorMessage);
					}
				}
			});
		}
	}

	/**
	 * Shows the given error message to the user
	 */
	protected void showError(String errorMessage) {
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();

	}

	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView text;
		TextView detail;
		ImageView cover;
		ImageView downloaded;
		ImageView warning;
	}
	
	private final BaseAdapter mListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public ListItem getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a fresh row; otherwise the holder stored in the tag is
			// reused.
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate(R.layout.podcast_list_item, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.textView);
				holder.detail = (TextView) convertView.findViewById(R.id.detailTextView);
				holder.cover = (ImageView) convertView.findViewById(R.id.imageView);
				holder.downloaded = (ImageView) convertView.findViewById(R.id.downloadedImageView);
				holder.warning = (ImageView) convertView.findViewById(R.id.warningImageView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ListItem item = getItem(position);
			holder.text.setText(item.title);
			holder.detail.setText(item.detail);

			// The cover is cleared when there is no URL, so a recycled row does not keep showing
			// the previous row's image.
			if (item.imageUrl != null) {
				mImageFetcher.loadImage(item.imageUrl, holder.cover);
			} else {
				holder.cover.setImageBitmap(null);
			}
			
			// INVISIBLE keeps the downloaded icon's space reserved so the text does not shift,
			// while GONE lets the warning take no space.
			holder.downloaded.setVisibility(item.hasDownload ? View.VISIBLE : View.INVISIBLE);
			holder.warning.setVisibility(item.hasError ? View.VISIBLE : View.GONE);

			return convertView;
		}
	};

	@Override
	public void onPreFeedLoad() {
		mPtrLayout.setRefreshing(true);
	}

	@Override
	public void onFeedLoadError(final String errorMessage) {
		processError(errorMessage);
	}

	@Override
	public void onPostFeedLoad(PodcastInfo podcastInfo, boolean localCache) {
		// A network result can change the images, so cached thumbnails are dropped; a cached
		// result keeps them.
		if (!localCache) {
			//Clear cached images when the feed came from the network
			mImageFetcher.clearCache();
		}
		mPtrLayout.setRefreshComplete();

		// The refresh indicator is stopped before the UI rebuild, on both the cache path and the
		// network path.
		setPodcastInfo(podcastInfo);
	}

	@Override
	public void onPodcastCoverPreExecute() {
		// Assumes mHeaderView is set, which holds because the task starts only right after
		// updateUi inflates and adds the header.
		ProgressBar progressBar = (ProgressBar) mHeaderView.findViewById(R.id.progressBar);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPodcastCoverPostExecute(Bitmap bitmap, Bitmap backgroundBitmap) {
		// Clearing the reference first marks the task as finished, so a later updateUi has nothing
		// to cancel.
		mPodcastCoverLoadTask = null;

		ProgressBar progressBar = (ProgressBar) mHeaderView.findViewById(R.id.progressBar);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		
		// With a null bitmap the placeholder layout stays as it is, and only the spinner is
		// hidden.
		if (bitmap != null) {
			ImageView imageView = (ImageView) mHeaderView.findViewById(R.id.imageView);
			imageView.setImageBitmap(bitmap);
			
			ImageView backgroundImageView = (ImageView) mHeaderView.findViewById(R.id.backgroundImageView);
			backgroundImageView.setImageBitmap(backgroundBitmap);
			
			// One animation instance fades both images in over 200 ms after a 500 ms delay;
			// setFillAfter keeps them fully opaque once it ends.
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
			animation.setStartOffset(500);
			animation.setFillAfter(true);
			
			imageView.startAnimation(animation);
			backgroundImageView.startAnimation(animation);
		}
	}
}
