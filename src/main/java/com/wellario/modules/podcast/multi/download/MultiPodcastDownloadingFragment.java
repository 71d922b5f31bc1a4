/*
 * Lists podcast episodes that are still downloading or whose download failed, across every feed
 * URL passed in the arguments. onCreate reads the URLs, takes one PodcastState per URL and builds
 * a thumbnail fetcher. onViewCreated binds to PodcastDownloadService, attaches the adapter and
 * listens for the service's local downloads-changed broadcast. Both the service connection and
 * that broadcast call updateList, which rebuilds mItems from the service's ongoing downloads plus
 * state items carrying an error, then refreshes the adapter. A long press opens a contextual
 * action mode whose selection, held in mCheckedItems, drives share, cancel and retry.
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
import com.wellario.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * As a page of the downloads pager it is told through onActiveChanged when it becomes shown or
 * hidden, and reacts by closing its selection and flushing thumbnails or by retitling the action
 * bar.
 */
public class MultiPodcastDownloadingFragment extends SCListFragment implements IDownloadsFragment
{
    /**
     * Without this list in the arguments the fragment binds to nothing, sets no adapter and shows
     * only its empty text.
     */
    public static final String ARG_PODCAST_FEED_URL_LIST = "ARG_PODCAST_FEED_URL_LIST";

    private LocalBroadcastManager mLocalBroadcastManager;
    private ImageFetcher mImageFetcher;

    /**
     * The feed URLs and, in the same order, one PodcastState per URL; both stay null when no list
     * was passed.
     */
    private ArrayList<String> mFeedUrlList;
    private ArrayList<PodcastState> mPodcastStateList;

    /**
     * Adapter rows, rebuilt wholesale by updateList: ongoing downloads first, then items with an
     * error.
     */
    private ArrayList<PodcastItem> mItems = new ArrayList<PodcastItem>();
    /**
     * Items selected in action mode, matched by equals through contains and remove; updateList
     * prunes it to items still listed.
     */
    private ArrayList<PodcastItem> mCheckedItems = new ArrayList<PodcastItem>();

    /**
     * Non-null only while the contextual mode is open, and used as the switch that turns row taps
     * from playing into selecting.
     */
    private ActionMode mActionMode;
    private boolean mIsBound;
    /**
     * Set and cleared only by mConnection; while null the list holds failed items only, and Retry
     * and Cancel do nothing.
     */
    private PodcastDownloadService mDownloadService;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            mFeedUrlList = args.getStringArrayList(ARG_PODCAST_FEED_URL_LIST);

            if (mFeedUrlList != null) {
                mPodcastStateList = new ArrayList<PodcastState>();
                for (String feedUrl : mFeedUrlList) {
                    mPodcastStateList.add(PodcastState.getState(feedUrl));
                }
            }
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        //---- add image fetcher ----

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");
        cacheParams.diskCacheEnabled = true;
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.05f); // 5% of application memory

        // The thumbnail edge is given in dp and converted to pixels for this screen before it
        // sizes the fetcher.
        int THUMBNAIL_SIZE = 140;
        cacheParams.clearReusableBitmapsOnClearCache = true;
        int size = DeviceUtil.dpToPx(getActivity(), THUMBNAIL_SIZE);
        mImageFetcher = new PodcastImageFetcher(getActivity(), size, false);
        mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
        // The cache is flushed whenever the page is hidden and closed in onDestroy.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mListView = getListView();
        mListView.setDivider(null);
        setEmptyText("No ongoing downloads");

        if (mFeedUrlList != null) {

            // Binding is asynchronous, so the list starts empty and fills when onServiceConnected
            // runs updateList.
            doBindService();

            setListAdapter(mDownloadsListAdapter);

            // Every downloads-changed broadcast from the service triggers a full rebuild of the
            // list.
            mLocalBroadcastManager.registerReceiver(mDownloadChangedReceiver, new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // A long press during an open mode is not consumed here; selection while the
                    // mode is open goes through onListItemClick.
                    if (mActionMode != null) {
                        return false;
                    }

                    // The mode must exist before toggleItemChecked runs, because that method
                    // invalidates or finishes it.
                    mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
                    toggleItemChecked(position);

                    return true;
                }
            });
        }
        else // mFeedUrlList == null
        {
            setListAdapter(null); // empty
        }
    }

    @Override
    public void onDestroyView()
    {
        // The mIsBound check inside keeps this from unbinding a second time.
        doUnbindService();

        mLocalBroadcastManager.unregisterReceiver(mDownloadChangedReceiver);

        super.onDestroyView();
    }

    /**
     * ***** IDownloadsFragment methods **************************************
     */
    @Override
    public void onActiveChanged(boolean visible)
    {
        super.onActiveChanged(visible);

        // When the page is hidden, any open selection is dropped and the thumbnail cache is
        // flushed.
        if (!visible) {

            if (mActionMode != null) mActionMode.finish();
            if (mImageFetcher != null) mImageFetcher.flushCache();
        }
        // Called for both states, but updateTitle only acts when the page is becoming active.
        updateTitle(visible);
    }

    @Override public void onDestroy()
    {
        if (mImageFetcher != null) mImageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // While the mode is open, a tap toggles the row instead of opening the player.
        if (mActionMode != null) {
            toggleItemChecked(position);
        } else {
            PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);
            PodcastUtil.showPodcastPlayer(getActivity(), item);
        }
    }

    /**
     * *************************************************************************
     */

    private void toggleItemChecked(int position)
    {
        // Requires mActionMode to be open, which both callers ensure. The ListView check state and
        // mCheckedItems change together; unchecking the last row closes the mode, otherwise
        // invalidating it makes onPrepareActionMode recompute the menu, e.g. checking a second row
        // hides Share.
        PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);

        if (mCheckedItems.contains(item)) {
            mListView.setItemChecked(position, false);
            mCheckedItems.remove(item);
        } else {
            mListView.setItemChecked(position, true);
            mCheckedItems.add(item);
        }

        if(mCheckedItems.size() > 0) {
            mActionMode.invalidate();
        } else {
            mActionMode.finish();
        }
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.podcast_downloading_action_menu, menu);

            // Multiple choice lets several rows show as checked; onDestroyActionMode switches it
            // back off.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            return true; // Return false if nothing is done
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // if selected more than one item - hide 'Share' menu item
            if (mCheckedItems.size() > 1) {
                // Share acts on mCheckedItems.get(0), so it is offered only while a single item is
                // checked.
                menu.findItem(R.id.share).setVisible(false);
            } else {
                menu.findItem(R.id.share).setVisible(true);
            }

            // if there is no download service or one of selected item is downloading now - hide 'Retry' menu item
            boolean showRetry = false;
            // Retry needs the service, and one checked item still downloading is enough to hide
            // it: with two checked and one in progress, Retry is not shown.
            if (mDownloadService != null) {

                showRetry = true;
                for (PodcastItem item : mCheckedItems) {

                    if (mDownloadService.isDownloading(item)) {
                        showRetry = false;
                        break;
                    }
                }
            }
            menu.findItem(R.id.retry).setVisible(showRetry);

            return true; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean result = false;

            // default value, overridden by each of the handled actions, which then call
            // finish() to remove the contextual app bar
            switch (item.getItemId()) {
                case R.id.share:
                {
                    // Share the media option
                    PodcastUtil.sharePodcastItem(getActivity(), mCheckedItems.get(0));

                    // Action picked, so close the contextual app bar
                    mode.finish();

                    result = true;
                    break;
                }

                case R.id.cancel:
                {
                    // Without the service nothing happens, result stays false and the mode stays
                    // open.
                    if (mDownloadService != null) {

                        mDownloadService.cancelDownloads(mCheckedItems);

                        for (PodcastItem checkedItem : mCheckedItems) {
                            // Each item is removed from the state of its own feed, looked up by
                            // its podcastUrl.
                            PodcastState state = PodcastState.getState(checkedItem.podcastUrl);
                            state.removeDownloadedItem(checkedItem);
                        }

                        // Action picked, so close the contextual app bar
                        mode.finish();

                        result = true;
                    }
                    break;
                }

                case R.id.retry:
                {
                    if (mDownloadService != null) {

                        // The same selection is passed first to deleteDownloads and then to
                        // downloadItems; the menu offers Retry only when none of these items is
                        // downloading.
                        mDownloadService.deleteDownloads(mCheckedItems);
                        mDownloadService.downloadItems(mCheckedItems);

                        // Action picked, so close the contextual app bar
                        mode.finish();

                        result = true;
                    }
                    break;
                }
            }

            return result;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so later code sees no open mode; every row of the current adapter is
            // then unchecked before the selection is emptied.
            mActionMode = null;
            // clear any remaining selections
            for (int i = 0; i < mDownloadsListAdapter.getCount(); i++) {
                mListView.setItemChecked(i, false);
            }
            mCheckedItems.clear();
            // The choice mode is reset from a posted runnable, so it runs on a later UI-thread
            // turn, after this callback and the unchecking are done.
            mListView.post(new Runnable() {
                @Override public void run() {
                    mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            });
        }
    };

    /**
     * Sets the action bar to the downloading title only when the page becomes active and the
     * current title equals App.appName, ignoring case; any other title, or a page being hidden,
     * leaves the bar unchanged.
     */
    private void updateTitle(boolean active)
    {
        if (active) {
            SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
            if (activity != null) {
                ActionBar bar = activity.getSupportActionBar();
                if (bar != null && bar.getTitle() != null) {
                    String title = bar.getTitle().toString();
                    if (title.equalsIgnoreCase (App.appName)) {
                        bar.setTitle (R.string.podcast_downloading_page_title);
                    }
                }
            }
        }
    }

    private final BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent's contents are ignored: any change leads to a full rebuild.
            updateList();
        }
    };

    /**
     * Ongoing items come from the service, feed by feed, only while it is bound; failed items are
     * those with a non-null error in each feed's state, bound or not. Whenever the service or this
     * receiver is active, the feed list and the state list are non-null, since both exist only
     * when onViewCreated took the binding branch.
     */
    private void updateList()
    {
        // rebuild the list from scratch
        mItems.clear();

        // ongoing downloads
        if (mDownloadService != null)
        {
            for (String feedUrl : mFeedUrlList)
            {
                List<PodcastItem> ongoing = mDownloadService.getOngoingDownloads (feedUrl);
                if (ongoing != null) mItems.addAll(ongoing);
            }
        }

        // failed downloads
        for(PodcastState state : mPodcastStateList)
        {
            for(PodcastItem item : state.getItems())
            {
                if(item.error != null) mItems.add(item);
            }
        }

        // update checked items
        if (mActionMode != null) {

            // Selection carries over only for items still listed: with three checked and one
            // finished, two stay checked and the menu is refreshed; if none remain, the mode
            // closes.
            ArrayList<PodcastItem> newCheckedItems = new ArrayList<PodcastItem>();
            for( PodcastItem item : mItems) {

                if (mCheckedItems.contains(item)) {
                    newCheckedItems.add(item);
                }
            }
            mCheckedItems = newCheckedItems;
            if(mCheckedItems.size() > 0) {
                mActionMode.invalidate(); // update
            } else {
                mActionMode.finish();
            }
        }

        // The adapter is always notified, so rows repaint even when the selection is unchanged.
        mDownloadsListAdapter.notifyDataSetChanged();
    }

    //----- Downloads List Adapter -------------------------------------------------------------------
    private final BaseAdapter mDownloadsListAdapter = new BaseAdapter()
    {
        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public PodcastItem getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // the item's own id, so that checked rows stay with their items when the list changes
            return position < mItems.size() ? mItems.get(position).hashCode() : -1;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent)
        {
            ViewHolder holder;

            // Rows are inflated only when no recycled view is given, with their child views cached
            // in a ViewHolder tag; each step below resets its view because a recycled row still
            // shows the previous item.
            if (itemView == null) {

                itemView = getActivity().getLayoutInflater().inflate(R.layout.podcast_downloads_list_item, parent, false);
                // From Honeycomb on, the theme's activated background marks checked rows; earlier
                // versions are coloured by hand further down.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    TypedValue typedValue = new TypedValue();
                    getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, typedValue, true);
                    itemView.setBackgroundResource(typedValue.resourceId);
                }

                holder = new ViewHolder();
                holder.text = (TextView) itemView.findViewById(R.id.textView);
                holder.detail = (TextView) itemView.findViewById(R.id.detailTextView);
                holder.cover = (ImageView) itemView.findViewById(R.id.imageView);
                holder.progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
                holder.warningView = (ImageButton) itemView.findViewById(R.id.warningButton);

                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            PodcastItem item = getItem(position);

            holder.text.setText(item.title);

            if (item.publishedDate != null) {
                holder.detail.setText(item.getFormattedDate(getActivity()));
            } else {
                holder.detail.setText("");
            }

            String coverUrl = item.getAnyImageUrl();
            if (coverUrl != null) {
                mImageFetcher.loadImage(coverUrl, holder.cover);
            } else {
                // Clears a cover left on a recycled row when this item has no image URL.
                holder.cover.setImageBitmap(null);
            }

            // Hidden by default and shown only for an item the service is downloading; that item's
            // bar is handed to the service for progress updates.
            holder.progress.setVisibility(View.INVISIBLE);
            if(mDownloadService != null && mDownloadService.isDownloading(item)) {
                mDownloadService.setProgressUpdate(item, holder.progress);
                holder.progress.setVisibility(View.VISIBLE);
            }

            // Copied into a final local so the click listener shows the error of the item bound to
            // the row at this moment.
            final String error = item.error;
            if (error != null) {

                holder.warningView.setVisibility(View.VISIBLE);
                holder.warningView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        DialogUtil.showAlert(getActivity(), R.string.podcast_error, error);
                    }
                });
            } else {

                holder.warningView.setVisibility(View.INVISIBLE);
            }

            // The colour follows mCheckedItems, since no activated background was set on these
            // versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // for non-actionbar to show selected item
                if (mCheckedItems.contains(item)) {
                    itemView.setBackgroundColor(Color.DKGRAY);
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return itemView;
        }
    };

	/**
	 * Child views of one row, stored as the row's tag so getView looks them up only when it
	 * inflates.
	 */
	static class ViewHolder
	{
	    TextView text;
	    TextView detail;
        ImageView cover;
	    ProgressBar progress;
        ImageButton warningView;
	}

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // ***** This is called in the UI thread *****

            mDownloadService = ((PodcastDownloadService.LocalBinder) service).getService();

            updateList(); // this will update checkboxes
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // ***** This is called in the UI thread *****

            // This is called when the connection with the service has been unexpectedly disconnected
            // -- that is, its process crashed.
            mDownloadService = null;

            // Rebuilding without the service drops the ongoing rows and keeps only the failed
            // ones.
            updateList();
        }
    };

    private void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if needed; the flag is set at once, so
        // doUnbindService unbinds even if the connection has not arrived yet.
        getActivity().bindService(new Intent(getActivity(), PodcastDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService()
    {
        if (mIsBound) {
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }
}
