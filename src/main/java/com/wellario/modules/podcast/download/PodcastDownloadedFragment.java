/*
 * Lists the downloaded episodes of one podcast, opens the player on a tap, and offers share and
 * delete through a long-press action mode. The podcast URL argument selects a PodcastState in
 * onCreate. onViewCreated then binds to PodcastDownloadService, fills mItems from that state's
 * downloaded items, and registers for the service's downloads-changed broadcast, which refills the
 * list each time it fires. Selection is kept in mCheckedItems alongside the ListView's checked
 * rows, and the action mode callback reads it to decide which actions to show. Deletion goes
 * through the bound service, so it only works after onServiceConnected has stored it.
 */
package com.wellario.modules.podcast.download;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.bitmapfun.ImageCache;
import com.google.android.bitmapfun.ImageFetcher;
import com.wellario.modules.podcast.PodcastImageFetcher;
import com.wellario.modules.podcast.PodcastItem;
import com.wellario.modules.podcast.PodcastState;
import com.wellario.modules.podcast.PodcastUtil;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.util.DeviceUtil;

import java.util.ArrayList;

public class PodcastDownloadedFragment extends SCListFragment implements IDownloadsFragment {

    /**
     * Bundle key for the podcast URL; without it onCreate leaves mPodcastState null and the list
     * gets no adapter.
     */
    public static final String ARG_PODCAST_URL = "ARG_PODCAST_URL";

    /**
     * Null when no URL was given, in which case binding, broadcasts and the adapter are all
     * skipped.
     */
    private PodcastState mPodcastState;
    private LocalBroadcastManager mLocalBroadcastManager;

    private ImageFetcher mImageFetcher;
    /**
     * Set by mConnection once binding completes and cleared on disconnect, so it can be null while
     * the view is shown.
     */
    private PodcastDownloadService mDownloadService;
    /**
     * Lets doUnbindService call unbindService only after doBindService has run.
     */
    private boolean mIsBound;
    /**
     * Non-null only while the contextual mode is open; long clicks and taps check it to choose
     * between selecting and playing.
     */
    private ActionMode mActionMode;

    private ListView mListView;
    /**
     * Only the downloaded items of the podcast, rebuilt by updateList and read directly by the
     * adapter.
     */
    private ArrayList<PodcastItem> mItems = new ArrayList<PodcastItem>();
    /**
     * Items selected in action mode, kept in step with the ListView's checked rows by
     * toggleItemChecked and used to paint rows before Honeycomb.
     */
    private ArrayList<PodcastItem> mCheckedItems = new ArrayList<PodcastItem>();

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.podcast_downloaded_action_menu, menu);

            // Multiple choice is on only while the mode is open, so ordinary taps outside it leave
            // no rows checked.
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            return true;
        }

        // Runs again on each invalidate from toggleItemChecked or updateList, so share hides once
        // a second item is checked and returns at one.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
            //We can only share one item at a time
            if (mCheckedItems.size() > 1) {
                menu.findItem(R.id.share).setVisible(false);
            } else {
                menu.findItem(R.id.share).setVisible(true);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            boolean res = false;

            switch (item.getItemId()) {
                case R.id.share: {
                    // Index 0 exists here because the mode finishes as soon as no item is checked.
                    PodcastUtil.sharePodcastItem(getActivity(), mCheckedItems.get(0));

                    mode.finish();
                    res = true;
                }
                break;

                case R.id.delete: {
                    // If the service has not bound yet, the click stays unhandled and the mode
                    // stays open with its selection.
                    if (mDownloadService != null) {
                        // Called before mode.finish because onDestroyActionMode clears
                        // mCheckedItems.
                        mDownloadService.deleteDownloads(mCheckedItems);
                        mode.finish();
                        res = true;
                    }
                }
                break;
            }

            return res;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that taps after the mode ends open the player again.
            mActionMode = null;

            // The ListView keeps its own checked state apart from mCheckedItems, so every row is
            // unchecked by position.
            for (int i = 0; i < mDownloadsListAdapter.getCount(); i++) {
                mListView.setItemChecked(i, false);
            }

            mCheckedItems.clear();

            // Posted so that the switch to no-choice mode runs after this callback returns.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            });
        }
    };

    /**
     * Refills the list on each downloads-changed broadcast; registered in onViewCreated and
     * unregistered in onDestroyView.
     */
    private final BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    private final BaseAdapter mDownloadsListAdapter = new BaseAdapter() {
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() {
            return mItems.size();
        }

        public PodcastItem getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            // the item's own id, so that checked rows stay with their items when the list changes
            return position < mItems.size() ? mItems.get(position).hashCode() : -1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up once per inflated row; recycled rows reuse the ViewHolder
            // stored as their tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.podcast_downloads_list_item, parent, false);

                // From Honeycomb on, the theme's activated background marks checked rows; older
                // versions get a colour at the end of this method.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    TypedValue outValue = new TypedValue();
                    getActivity().getTheme().
                            resolveAttribute(android.R.attr.activatedBackgroundIndicator, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                }

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.textView);
                holder.detail = (TextView) convertView.findViewById(R.id.detailTextView);
                holder.cover = (ImageView) convertView.findViewById(R.id.imageView);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.warningView = (ImageButton) convertView.findViewById(R.id.warningButton);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PodcastItem item = getItem(position);

            holder.text.setText(item.title);
            // An error message wins over the date; with neither, the text is blanked so a recycled
            // row keeps no old detail.
            if (item.error != null) {
                holder.detail.setText(item.error);
            } else {
                if (item.publishedDate != null) {
                    holder.detail.setText(item.getFormattedDate(getActivity()));
                } else {
                    holder.detail.setText("");
                }
            }

            String coverUrl = item.getAnyImageUrl();
            // Without a cover URL the image is cleared, so a recycled row does not show another
            // item's cover.
            if (coverUrl != null) {
                mImageFetcher.loadImage(coverUrl, holder.cover);
            } else {
                holder.cover.setImageBitmap(null);
            }

            // The row layout has progress and warning views, but this list hides them on every
            // row.
            holder.progress.setVisibility(View.INVISIBLE);
            holder.warningView.setVisibility(View.GONE);

            // Older versions have no activated state, so checked items are painted dark grey
            // according to mCheckedItems.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (mCheckedItems.contains(item)) {
                    convertView.setBackgroundColor(Color.DKGRAY);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return convertView;
        }
    };

    static class ViewHolder {
        TextView text;
        TextView detail;
        ImageView cover;
        ProgressBar progress;
        ImageButton warningView;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the binder to be PodcastDownloadService.LocalBinder; getService
            // then gives direct access to the service object.
            mDownloadService = ((PodcastDownloadService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mDownloadService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments or no URL, mPodcastState stays null and onViewCreated attaches no
        // adapter.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String podcastUrl = bundle.getString(ARG_PODCAST_URL);
            if (podcastUrl != null) {
                mPodcastState = PodcastState.getState(podcastUrl);
            }
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Create ImageFetcher for later
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");
        cacheParams.diskCacheEnabled = true;
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.05f); // Small memory cache, enough for quick scrolling
        cacheParams.clearReusableBitmapsOnClearCache = true;

        // Thumbnails are requested at 140 dp, converted to pixels for this device.
        int imageSize = DeviceUtil.dpToPx(getActivity(), 140);
        mImageFetcher = new PodcastImageFetcher(getActivity(), imageSize, false);
        mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
        // The cache added here is closed in onDestroy.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        mListView = getListView();
        mListView.setDivider(null);
        setEmptyText("No downloads");

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                boolean res;
                // While a mode is already open, the long click is not consumed.
                if (mActionMode != null) {
                    res = false;
                } else {
                    // The mode must exist before toggleItemChecked, which calls invalidate or
                    // finish on mActionMode.
                    mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
                    toggleItemChecked(position);
                    res = true;
                }

                return res;
            }
        });

        if (mPodcastState != null) {
            doBindService();

            // Items are loaded before the adapter is attached, so the first layout already shows
            // them.
            updateList();

            setListAdapter(mDownloadsListAdapter);

            mLocalBroadcastManager.registerReceiver(mDownloadChangedReceiver,
                    new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));
        } else {
            setListAdapter(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the bind in onViewCreated, so a recreated view binds again.
        doUnbindService();

        mLocalBroadcastManager.unregisterReceiver(mDownloadChangedReceiver);

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // In action mode a tap toggles the selection instead of opening the player.
        if (mActionMode != null) {
            toggleItemChecked(position);
        } else {
            PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);
            PodcastUtil.showPodcastPlayer(getActivity(), item);
        }
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        super.onActiveChanged(isActive);

        // When hidden, an open action mode is closed, which clears the selection, and the image
        // cache is flushed.
        if (!isActive) {
            if (mActionMode != null) {
                mActionMode.finish();
            }

            if (mImageFetcher != null) {
                mImageFetcher.flushCache();
            }
        }

        updateTitle(isActive);
    }

    @Override
    public void onDestroy() {
        // Closing the cache pairs with addImageCache in onCreate.
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }

        super.onDestroy();
    }

    /**
     * Membership in mCheckedItems decides the new state, which is mirrored into the ListView.
     * Needs an open mActionMode: unchecking the last item finishes the mode, otherwise the menu is
     * prepared again, e.g. checking a second item hides share.
     */
    private void toggleItemChecked(int position) {
        PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);
        if (mCheckedItems.contains(item)) {
            mListView.setItemChecked(position, false);
            mCheckedItems.remove(item);
        } else {
            mListView.setItemChecked(position, true);
            mCheckedItems.add(item);
        }

        if (mCheckedItems.size() > 0) {
            mActionMode.invalidate();
        } else {
            mActionMode.finish();
        }
    }

    private void updateTitle(boolean isActive) {
        // The title is replaced only while it still equals the app name, ignoring case, so titles
        // set by the host are kept.
        if (isActive) {
            SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
            if (activity != null) {
                com.actionbarsherlock.app.ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    if (actionBar.getTitle() != null) {
                        String title = actionBar.getTitle().toString();
                        if (title.equalsIgnoreCase(App.appName)) {
                            actionBar.setTitle(R.string.podcast_downloaded_page_title);
                        }
                    }
                }
            }
        }
    }

    private void updateList() {
        // Rebuilt from scratch on each call, keeping the state's item order and only downloaded
        // items.
        mItems.clear();

        for (PodcastItem item : mPodcastState.getItems()) {
            if (item.isDownloaded()) {
                mItems.add(item);
            }
        }

        // An open mode is prepared again so its share entry matches the current checked count.
        if (mActionMode != null) {
            mActionMode.invalidate();
        }

        mDownloadsListAdapter.notifyDataSetChanged();
    }

    private void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; mDownloadService stays null until
        // onServiceConnected runs.
        getActivity().bindService(new Intent(getActivity(), PodcastDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService() {
        // Only unbinds after a bind, since onDestroyView runs even when no podcast was set.
        if (mIsBound) {
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }
}
