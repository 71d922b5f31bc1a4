/*
 * Lists the downloaded episodes of several podcast feeds passed in as a list of URLs. Each URL
 * maps to a PodcastState, and its items that report isDownloaded are collected into mItems, which
 * the anonymous BaseAdapter draws. The list is rebuilt whenever a downloads-changed broadcast
 * arrives through LocalBroadcastManager, and the fragment binds to PodcastDownloadService so it
 * can delete downloads. A long press starts a contextual action mode in which clicks toggle items
 * in mCheckedItems for share or delete; outside that mode a click opens the player. Thumbnails
 * come through a PodcastImageFetcher whose cache is flushed when the page goes inactive and closed
 * in onDestroy.
 */
package com.wellario.modules.podcast.multi.download;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.bitmapfun.ImageCache;
import com.google.android.bitmapfun.ImageFetcher;
import com.wellario.modules.podcast.PodcastImageFetcher;
import com.wellario.modules.podcast.PodcastItem;
import com.wellario.modules.podcast.PodcastState;
import com.wellario.modules.podcast.PodcastUtil;
import com.wellario.modules.podcast.download.IDownloadsFragment;
import com.wellario.modules.podcast.download.PodcastDownloadService;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.util.DeviceUtil;

import java.util.ArrayList;

public class MultiPodcastDownloadedFragment extends SCListFragment implements IDownloadsFragment{
    public static final String ARG_PODCAST_FEED_URL_LIST = "ARG_PODCAST_FEED_URL_LIST";

	/**
	 * Stays null when no URL list argument is given; onViewCreated then sets no adapter, binds no
	 * service and registers no receiver.
	 */
	private ArrayList<PodcastState> mPodcastStateList;
    /**
     * Rebuilt from scratch by updateList; adapter positions index straight into it.
     */
    private ArrayList<PodcastItem> mItems = new ArrayList<PodcastItem>();
    /**
     * Items selected in action mode, kept in the order they were picked; share uses the first.
     */
    private ArrayList<PodcastItem> mCheckedItems = new ArrayList<PodcastItem>();

	private ImageFetcher mImageFetcher;

    private LocalBroadcastManager mLocalBroadcastManager;
    
    private PodcastDownloadService mDownloadService;
    /**
     * Records that bindService was called, so doUnbindService unbinds only once.
     */
    private boolean mIsBound;
    
    private ListView mListView;
    private ActionMode mActionMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
		    ArrayList<String> feedUrlList =arguments.getStringArrayList(ARG_PODCAST_FEED_URL_LIST);
            if (feedUrlList != null) {
                mPodcastStateList = new ArrayList<PodcastState>();

                for (String url : feedUrlList) {
                    // Feed order in the argument list sets the order of the rows, because
                    // updateList walks these states in sequence.
                    mPodcastStateList.add(PodcastState.getState(url));
                }
            }
		}

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		ImageCache.ImageCacheParams thumbCacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");

		thumbCacheParams.diskCacheEnabled = true;
		thumbCacheParams.compressFormat = Bitmap.CompressFormat.PNG;
		thumbCacheParams.setMemCacheSizePercent(0.05f); // Set memory cache to 5% of app memory
		thumbCacheParams.clearReusableBitmapsOnClearCache = true;


		// Thumbnails use the same 140dp size as the header cover, converted to pixels.
		int imageSize = DeviceUtil.dpToPx(getActivity(), 140);
		mImageFetcher = new PodcastImageFetcher(getActivity(), imageSize, false);
		mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), thumbCacheParams);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        mListView = getListView();
        mListView.setDivider(null);
		setEmptyText("No downloads");

        // Long click to get into CAB mode
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Returning false leaves the press unconsumed, so the list may treat it as an
                // ordinary click, which then toggles the row in onListItemClick.
                if (mActionMode != null) {
                    return false;
                }

                // Start the CAB using the ActionMode.Callback defined above
                mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
                // The pressed row becomes the first checked item; toggleItemChecked needs
                // mActionMode to be set, so it must come after startActionMode.
                toggleItemChecked(position);

                return true;
            }
        });




        if (mPodcastStateList != null) {
            doBindService();

            // mItems is filled before the adapter is attached, so the first layout already has
            // rows.
            updateList();

            setListAdapter(mDownloadsListAdapter);

            // The action string is built from the activity by getDownloadsChangedAction and must
            // match what the service sends.
            mLocalBroadcastManager.registerReceiver(mDownloadChangedReceiver, new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));
        }
        else {
            setListAdapter(null);
        }
	}

    @Override
    public void onDestroyView() {
        // Unbinding and unregistering here pair with the binding in onViewCreated, so a rebuilt
        // view binds and registers again without doubling up.
        doUnbindService();

        mLocalBroadcastManager.unregisterReceiver(mDownloadChangedReceiver);

        super.onDestroyView();
    }

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        // While the action mode is open, a click only changes the selection; otherwise it opens
        // the player for that item.
        if (mActionMode != null) {
            toggleItemChecked(position);
        }
        else {
            PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);
            PodcastUtil.showPodcastPlayer(getActivity(), item);
        }
	}

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);

        // Leaving the page ends any selection and writes pending thumbnail cache entries to disk.
        if (!active) {
            if (mActionMode != null) {
                mActionMode.finish();
            }

            if (mImageFetcher != null) {
                mImageFetcher.flushCache();
            }
        }

        updateTitle(active);
    }

	@Override
	public void onDestroy() {
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}

		super.onDestroy();
	}


    /**
     * Toggles a row in both the ListView check state and mCheckedItems, which relies on
     * PodcastItem equality through contains and remove. mActionMode must be non-null. For example,
     * checking one row and tapping it again empties the list and finishes the mode.
     */
    private void toggleItemChecked(int position) {
        PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);
        if (mCheckedItems.contains(item)) {
            mListView.setItemChecked(position, false);
            mCheckedItems.remove(item);
        }
        else {
            mListView.setItemChecked(position, true);
            mCheckedItems.add(item);
        }

        // invalidate re-runs onPrepareActionMode, so the share button follows the current count.
        if (mCheckedItems.size() > 0) {
            mActionMode.invalidate();
        }
        else {
            mActionMode.finish();
        }

    }

    private void updateTitle(boolean isActive) {
        if (isActive) {
            SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);

            if (activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar != null && actionBar.getTitle() != null) {
                    String title = actionBar.getTitle().toString();

                    // The title is replaced only while it still reads as the app name, ignoring
                    // case, so a title set elsewhere is kept.
                    if (title.equalsIgnoreCase(App.appName)) {
                        actionBar.setTitle(R.string.podcast_downloaded_page_title);
                    }
                }
            }
        }
    }

	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.podcast_downloaded_action_menu, menu);
            // Multiple choice is turned on only for the life of the mode, so setItemChecked can
            // show the selection.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Share handles a single item: one selected shows it, two or more hide it.
            if (mCheckedItems.size() > 1) {
                menu.findItem(R.id.share).setVisible(false);
            }
            else {
                menu.findItem(R.id.share).setVisible(true);
            }

			return true; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
                case R.id.share:
                    // Share is hidden when more than one item is checked, so the first checked
                    // item is the only one here.
                    PodcastUtil.sharePodcastItem(getActivity(), mCheckedItems.get(0));
                    mode.finish(); // Action picked, so close the CAB
                    return true;

                case R.id.delete:
                    // If the service is not connected yet, control falls through to default and
                    // returns false, which leaves the mode open with its selection intact.
                    if (mDownloadService != null) {
                        mDownloadService.deleteDownloads(mCheckedItems);
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    }
                    default:
                        return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so clicks and updateList see that the mode has ended.
            mActionMode = null;

            // Every row is unchecked before mCheckedItems is emptied, so the ListView and the list
            // agree.
            for (int i = 0; i < mDownloadsListAdapter.getCount(); ++i) {
                mListView.setItemChecked(i, false);
            }

            mCheckedItems.clear();

            // The choice mode reset is posted to the view's message queue, so it runs after the
            // mode has been torn down and the rows unchecked.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            });
		}
	};

    /**
     * Any downloads-changed broadcast rebuilds the whole list from the podcast states.
     */
    private final BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    private final BaseAdapter mDownloadsListAdapter = new BaseAdapter() {
        @Override
        public boolean hasStableIds() {
            // Stable ids let the ListView match checked rows to items by id rather than by
            // position.
            return true;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public PodcastItem getItem(int position) {
            return mItems.get(position);
        }

        // A position past the end returns -1 instead of throwing.
        @Override
        public long getItemId(int position) {
            // the item's own id, so that checked rows stay with their items when the list changes
            return position < mItems.size() ? mItems.get(position).hashCode() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are recycled; a new one inflates the layout and caches its child views in
            // a ViewHolder kept in the view's tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.podcast_downloads_list_item, parent, false);

                // From Honeycomb on, the theme's activated background highlights checked rows;
                // older versions instead set a color further down.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    TypedValue value = new TypedValue();
                    getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, value, true);
                    convertView.setBackgroundResource(value.resourceId);
                }

                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.textView);
                viewHolder.detail = (TextView) convertView.findViewById(R.id.detailTextView);
                viewHolder.cover = (ImageView) convertView.findViewById(R.id.imageView);
                viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                viewHolder.warningView = (ImageButton) convertView.findViewById(R.id.warningButton);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PodcastItem item = getItem(position);
            viewHolder.text.setText(item.title);

            // Detail text is chosen in order: error, then published date, then empty. The empty
            // case matters because a recycled row would otherwise keep its old text.
            if (item.error != null) {
                viewHolder.detail.setText(item.error);
            }
            else if (item.publishedDate != null) {
                viewHolder.detail.setText(item.getFormattedDate(getActivity()));
            }
            else {
                viewHolder.detail.setText("");
            }

            String imageUrl = item.getAnyImageUrl();
            if (imageUrl != null) {
                mImageFetcher.loadImage(imageUrl, viewHolder.cover);
            }
            else {
                // A row with no image URL clears its cover, so a recycled row doesn't show another
                // item's picture.
                viewHolder.cover.setImageBitmap(null);
            }

            // Downloaded rows never show progress or a warning, so both are hidden on every bind.
            viewHolder.progress.setVisibility(View.INVISIBLE);
            viewHolder.warningView.setVisibility(View.GONE);

            // Before Honeycomb there is no activated state, so a checked row is marked with dark
            // gray and any other row is set transparent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (mCheckedItems.contains(item)) {
                    convertView.setBackgroundColor(Color.DKGRAY);
                }
                else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return convertView;
        }
    };

    /**
     * Appends each feed's downloaded items in feed order; mCheckedItems is left alone, and
     * invalidating the mode refreshes share visibility.
     */
    private void updateList() {
        mItems.clear();

        for (PodcastState podcastState : mPodcastStateList) {
            for (PodcastItem item : podcastState.getItems()) {
                if (item.isDownloaded()) {
                    mItems.add(item);
                }
            }
        }

        if (mActionMode != null) {
            mActionMode.invalidate();
        }

        mDownloadsListAdapter.notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView text;
        TextView detail;
        ImageView cover;
        ProgressBar progress;
        ImageButton warningView;
    }


    /**
     * mDownloadService stays null until the connection arrives, and the delete action checks for
     * that.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mDownloadService = ((PodcastDownloadService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mDownloadService = null;
        }
    };

    private void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        getActivity().bindService(new Intent(getActivity(), PodcastDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, before the service has connected.
        mIsBound = true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }
}
