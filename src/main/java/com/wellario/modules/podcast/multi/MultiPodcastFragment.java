/*
 * Shows the episodes of several podcast feeds in one list, with a swipeable header page for each
 * feed above the list. refreshFeed starts MultiPodcastFeedLoadTask on the feed URLs from the
 * arguments. Its onPostFeedLoad passes the sorted feeds to setPodcastInfoList, which flattens them
 * into rows via createListItems and rebuilds the header and adapter in updateUi. The loaded feeds
 * and the needs-refresh flag are kept in the saved state, and onResume reloads only while that
 * flag is set. A local broadcast about changed downloads rebuilds the rows so their download
 * markers follow the files.
 */
package com.wellario.modules.podcast.multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.bitmapfun.ImageCache;
import com.google.android.bitmapfun.ImageFetcher;
import com.wellario.modules.podcast.PodcastCategory;
import com.wellario.modules.podcast.PodcastCategoryListFragment;
import com.wellario.modules.podcast.PodcastImageFetcher;
import com.wellario.modules.podcast.PodcastInfo;
import com.wellario.modules.podcast.PodcastItem;
import com.wellario.modules.podcast.PodcastItemInfoFragment;
import com.wellario.modules.podcast.download.PodcastDownloadService;
import com.wellario.modules.podcast.download.PodcastDownloadsActivity;
import com.wellario.modules.podcast.multi.download.MultiPodcastDownloadsFragment;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.seattleclouds.SCPageFragmentActivity;
import com.wellario.util.DeviceUtil;
import com.wellario.util.StringUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class MultiPodcastFragment extends SCListFragment implements OnRefreshListener, MultiPodcastFeedLoadTask.TaskListener {

    /**
     * Argument key for an ArrayList<String> of feed URLs. Without it the fragment inflates no menu
     * and refreshFeed loads nothing.
     */
    public static final String ARG_PODCAST_FEED_URL_LIST = "ARG_PODCAST_FEED_URL_LIST";

    private static final String STATE_PODCAST_INFO_LIST = "STATE_PODCAST_INFO_LIST";
    private static final String STATE_NEEDS_REFRESH = "STATE_NEEDS_REFRESH";

    private ArrayList<String> mFeedUrlList;
    private ArrayList<PodcastInfo> mPodcastInfoList;
    private ListView mListView;
    private FrameLayout mHeaderView;

    private ImageFetcher mImageFetcher;
    /**
     * Starts true so the first onResume loads, trying local data first. refreshFeed clears it
     * before the load starts.
     */
    private boolean mNeedsRefresh = true;
    /**
     * Flat rows drawn from mPodcastInfoList. createListItems assigns a new list instead of
     * clearing this one, and the adapter reads the field on each call.
     */
    private ArrayList<ListItem> mItemList = new ArrayList<ListItem>();
    private PullToRefreshLayout mPtrLayout;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {

            mFeedUrlList = args.getStringArrayList(ARG_PODCAST_FEED_URL_LIST);
        }

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(STATE_NEEDS_REFRESH)) {

                mNeedsRefresh = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
            }

            if (savedInstanceState.containsKey(STATE_PODCAST_INFO_LIST)) {

                // Holds what onSaveInstanceState stored under this key, which is null when nothing
                // had loaded yet.
                mPodcastInfoList = (ArrayList<PodcastInfo>)savedInstanceState.getSerializable(STATE_PODCAST_INFO_LIST);
            }

            // A saved state without a list forces a reload in onResume, whatever flag was saved.
            if (mPodcastInfoList == null) {

                mNeedsRefresh = true;
            }
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Thumbnails are cached on disk as PNG, with five percent of memory for the in-memory
        // cache.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");

        cacheParams.diskCacheEnabled = true;
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.05f);
        cacheParams.clearReusableBitmapsOnClearCache = true;

        // Thumbnails are requested at 140 dp converted to pixels for this device.
        int imageSize = DeviceUtil.dpToPx(getActivity(), 140);

        mImageFetcher = new PodcastImageFetcher(getActivity(), imageSize, false);
        mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_podcast, container, false);

        mPtrLayout = (PullToRefreshLayout)v.findViewById(R.id.ptr_layout);

        ActionBarPullToRefresh.from(getActivity())
            //The Refreshable View is now wrapped in a PullToRefreshLayout which can be
            //set up using the ActionBarPullToRefresh helper
            .allChildrenArePullable()
            .useViewDelegate(TextView.class, new ViewDelegate() {
                @Override
                public boolean isReadyForPull(View view, float x, float y) {
                    //We need to set this ViewDelegate so that the TextView is also pullable to refresh
                    return true;
                }
            })
            .listener(this)
            .setup(mPtrLayout);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mListView = getListView();

        // A list restored from saved state is shown at once, without waiting for a load.
        if (mPodcastInfoList != null) {

            setPodcastInfoList(mPodcastInfoList);
        }

        // Registered per view and unregistered in onDestroyView, so download broadcasts only reach
        // the fragment while its list view exists.
        mLocalBroadcastManager.registerReceiver(mDownloadChangedReceiver, new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));
    }

    @Override
    public void onDestroyView() {

        mLocalBroadcastManager.unregisterReceiver(mDownloadChangedReceiver);

        super.onDestroyView();
    }

    @Override
    public void onActiveChanged(boolean active) {

        super.onActiveChanged(active);

        // Going inactive writes pending thumbnails to disk. The title is only touched when
        // becoming active.
        if (!active) {

            if (mImageFetcher != null) {

                mImageFetcher.flushCache();
            }
        }

        updateTitle(active);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (mNeedsRefresh) {

            refreshFeed(true);
        }
    }

    @Override
    public void onDestroy() {

        if (mImageFetcher != null) {

            // The cache is closed only on destroy, after which mImageFetcher must not load again.
            mImageFetcher.closeCache();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_NEEDS_REFRESH, mNeedsRefresh);
        // The whole feed list is serialized, so restoring skips the network. A null list here
        // makes onCreate force a refresh.
        outState.putSerializable(STATE_PODCAST_INFO_LIST, mPodcastInfoList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        if (mFeedUrlList != null) {

            inflater.inflate(R.menu.podcast_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (mFeedUrlList != null) {

            // Downloads stays hidden until a feed list exists, and share is always hidden for this
            // screen.
            menu.findItem(R.id.downloads).setVisible(mPodcastInfoList != null);
            menu.findItem(R.id.share).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        if (item.getItemId() == R.id.downloads) {

            Bundle args = new Bundle();

            // The downloads screen receives the same feed URL list under the same key.
            args.putSerializable(ARG_PODCAST_FEED_URL_LIST, mFeedUrlList);

            FragmentInfo fragmentInfo = new FragmentInfo(MultiPodcastDownloadsFragment.class.getName(), args);
            Intent intent = new Intent(getActivity(), PodcastDownloadsActivity.class);

            intent.putExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO, fragmentInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().startActivity(intent);
        }
        else {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRefreshStarted(View view) {

        // A manual pull always goes to the network, passing false so local copies are skipped.
        refreshFeed(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // ListView reports the header row with id -1, so a tap on the feed pager is ignored. The
        // offset of one matches the single header added in updateUi.
        if (id != -1) {

            ListItem listItem = (ListItem)mListAdapter.getItem(position - 1); // the adapter is constructed without knowledge of the header view

            // Each row built by createListItems holds exactly one of category or item. Category
            // rows open the category list, and episode rows open the episode details.
            if (listItem.category != null) {

                Bundle args = new Bundle();
                args.putSerializable(PodcastCategoryListFragment.ARG_CATEGORY_ITEM, listItem.category);

                FragmentInfo podcastCategoryListFragmentInfo = new FragmentInfo(PodcastCategoryListFragment.class.getName(), args);

                App.showPage(podcastCategoryListFragmentInfo, this);
            }
            else if (listItem.item != null) {

                Bundle args = new Bundle();
                args.putSerializable(PodcastItemInfoFragment.ARG_PODCAST_ITEM, listItem.item);

                FragmentInfo podcastItemInfoFragmentInfo = new FragmentInfo(PodcastItemInfoFragment.class.getName(), args);

                App.showPage(podcastItemInfoFragmentInfo, this);
            }
        }
    }

    /**
     * Serves mItemList by position. Positions here do not count the header, which ListView wraps
     * around this adapter.
     */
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = getLayoutInflater(null).inflate(R.layout.podcast_list_item, parent, false);

                holder = new ViewHolder();

                holder.text = (TextView)convertView.findViewById(R.id.textView);
                holder.detail = (TextView)convertView.findViewById(R.id.detailTextView);
                holder.cover = (ImageView)convertView.findViewById(R.id.imageView);
                holder.downloaded = (ImageView)convertView.findViewById(R.id.downloadedImageView);
                holder.warning = (ImageView)convertView.findViewById(R.id.warningImageView);

                convertView.setTag(holder);
            }
            else {

                holder = (ViewHolder)convertView.getTag();
            }

            ListItem listItem = getItem(position);

            holder.text.setText(listItem.title);
            holder.detail.setText(listItem.detail);

            // Clearing the cover matters because a recycled row would otherwise keep the previous
            // row's image.
            if (listItem.imageUrl != null) {

                mImageFetcher.loadImage(listItem.imageUrl, holder.cover);
            }
            else {

                holder.cover.setImageBitmap(null);
            }

            // The download marker uses INVISIBLE so the text layout does not shift, while the
            // warning collapses with GONE.
            holder.downloaded.setVisibility(listItem.hasDownload ? View.VISIBLE : View.INVISIBLE);
            holder.warning.setVisibility(listItem.hasError ? View.VISIBLE : View.GONE);

            return convertView;
        }
    };

    /**
     * Replaces the action bar title only when it equals the app name, ignoring case, so a
     * page-specific title set elsewhere is kept.
     */
    private void updateTitle(boolean active) {

        if (active) {

            SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);

            if (activity != null) {

                ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar != null && actionBar.getTitle() != null) {

                    String title = actionBar.getTitle().toString();

                    if (title.equalsIgnoreCase(App.appName)) {

                        actionBar.setTitle(R.string.podcast_title);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the header pager and the adapter from mPodcastInfoList. The old header's pager
     * adapter is detached and the header removed before a new one is made. The header is added
     * while no list adapter is set, and the adapter is set afterwards, the order that older
     * ListView versions require.
     */
    private void updateUi() {

        if (mHeaderView != null) {

            ViewPager viewPager = (ViewPager)mHeaderView.findViewById(R.id.view_pager);
            viewPager.setAdapter(null);

            mListView.removeHeaderView(mHeaderView);
            mHeaderView = null;
        }

        setListAdapter(null);

        // Without data there is neither a header nor an adapter. The menu is still invalidated so
        // Downloads hides.
        if (mPodcastInfoList == null) {

            invalidateOptionsMenu();
            return;
        }

        // An empty feed list gets the adapter with no rows and no header, so the tap offset in
        // onListItemClick never comes into play.
        if (mPodcastInfoList.size() > 0) {

            mHeaderView = (FrameLayout)getLayoutInflater(null).inflate(R.layout.multipodcast_header_view, mListView, false);

            ViewPager viewPager = (ViewPager)mHeaderView.findViewById(R.id.view_pager);
            CirclePageIndicator indicator = (CirclePageIndicator)mHeaderView.findViewById(R.id.circle_indicator);

            // One PodcastHeaderFragment per feed, in sorted feed order, built from the feed's URL,
            // title and image URL.
            viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {

                    PodcastInfo podcastInfo = mPodcastInfoList.get(position);

                    Bundle args = new Bundle();

                    args.putString(PodcastHeaderFragment.ARG_FEED_URL, podcastInfo.url);
                    args.putString(PodcastHeaderFragment.ARG_TITLE, podcastInfo.title);
                    args.putString(PodcastHeaderFragment.ARG_IMAGE_URL, podcastInfo.imageUrl);

                    PodcastHeaderFragment headerFragment = new PodcastHeaderFragment();

                    headerFragment.setArguments(args);

                    return headerFragment;
                }

                @Override
                public int getCount() {

                    return mPodcastInfoList.size();
                }

                @Override
                public long getItemId(int position) {

                    // pages are found again by this id: a feed's own, as a refresh may sort the feeds anew
                    PodcastInfo podcastInfo = mPodcastInfoList.get(position);

                    return Objects.hash(podcastInfo.url, podcastInfo.title, podcastInfo.imageUrl);
                }
            });

            // With a single feed the page indicator is never attached to the pager.
            if (mPodcastInfoList.size() > 1) {

                indicator.setViewPager(viewPager);
            }

            mListView.addHeaderView(mHeaderView);
        }

        setListAdapter(mListAdapter);
        updateTitle(true);

        invalidateOptionsMenu();
    }

    /**
     * Rows are rebuilt even while detached, but views are only touched when an activity exists.
     * onViewCreated redraws later from the stored list.
     */
    private void setPodcastInfoList(ArrayList<PodcastInfo> podcastInfoList) {

        mPodcastInfoList = podcastInfoList;

        createListItems();

        if (getActivity() != null) {

            updateUi();
        }
    }

    /**
     * Turns feeds into rows. Each item of a feed with exactly one category becomes a row. In a
     * feed with several categories, each category becomes one row, holding its first item or a
     * category summary. Feeds without categories add nothing. Example: categories A with one item
     * and B with three items whose first has category "News" give A's item row plus a B category
     * row.
     */
    private void createListItems() {

        mItemList = new ArrayList<ListItem>();

        if (mPodcastInfoList != null) {

            for (PodcastInfo podcastInfo : mPodcastInfoList) {

                if (podcastInfo.categories.size() == 1) {

                    PodcastCategory podcastCategory = podcastInfo.categories.get(0);

                    for (PodcastItem item : podcastCategory.items) {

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
                }
                else if (podcastInfo.categories.size() > 1) {

                    for (PodcastCategory category : podcastInfo.categories) {

                        // A category shows as a plain episode when it has one item, or when its
                        // first item has a blank category field. Otherwise it becomes a folder
                        // row.
                        if (category.items.size() == 1 || (category.items.size() > 0 && StringUtil.isNullOrWhitespace(category.items.get(0).category))) {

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
                        }
                        else {

                            ListItem listItem = new ListItem();

                            listItem.title = category.title;

                            // Without a last item, the category row has only a title, with no
                            // detail, image or download marker.
                            if (category.lastPodcastItem != null) {

                                category.lastPodcastItem.updateMediaUri();

                                if (category.lastPodcastItem.publishedDate != null) {

                                    // The detail holds two lines, the latest episode's title and
                                    // its date, and is left empty when that episode is undated.
                                    listItem.detail = category.lastPodcastItem.title + "\n" + category.lastPodcastItem.getFormattedDate(getActivity());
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

            // Rows from all feeds are interleaved by date, so list order can differ from the
            // header pager's feed order. Episode rows use their own date and category rows their
            // last item's date.
            Collections.sort(mItemList, new Comparator<ListItem>() {

                public int compare(ListItem lhs, ListItem rhs) {

                    Date lhsDate = null;
                    Date rhsDate = null;

                    if (lhs.item != null && lhs.item.publishedDate != null) {

                        lhsDate = lhs.item.publishedDate;
                    }
                    else if (lhs.category != null && lhs.category.getLastItemPublishDate() != null) {

                        lhsDate = lhs.category.getLastItemPublishDate();
                    }


                    if (rhs.item != null && rhs.item.publishedDate != null) {

                        rhsDate = rhs.item.publishedDate;
                    }
                    else if (rhs.category != null && rhs.category.getLastItemPublishDate() != null) {

                        rhsDate = rhs.category.getLastItemPublishDate();
                    }

                    // newest first, undated last: an undated entry equal to all would leave the list unsorted
                    return lhsDate == null ? (rhsDate == null ? 0 : 1) : rhsDate == null ? -1 : rhsDate.compareTo(lhsDate);
                }
            });
        }
    }

    /**
     * Caches a row's child views in the view tag, so recycling skips the findViewById lookups.
     */
    static class ViewHolder {

        TextView text;
        TextView detail;
        ImageView cover;
        ImageView downloaded;
        ImageView warning;
    }

    private class ListItem {

        String title;
        String detail;
        String imageUrl;
        PodcastCategory category;
        PodcastItem item;
        boolean hasDownload;
        boolean hasError;
    }

    /**
     * The flag is cleared first so that onResume starts no second load while this one runs. With
     * no URLs nothing loads and the flag stays false. From Honeycomb on, the thread pool lets this
     * task run beside other AsyncTasks instead of waiting in the serial queue.
     */
    private void refreshFeed(boolean tryLocalData) {

        mNeedsRefresh = false;

        if (mFeedUrlList != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                new MultiPodcastFeedLoadTask(getActivity(), this, tryLocalData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFeedUrlList.toArray(new String[mFeedUrlList.size()]));
            }
            else {

                new MultiPodcastFeedLoadTask(getActivity(), this, tryLocalData).execute(mFeedUrlList.toArray(new String[mFeedUrlList.size()]));
            }
        }
    }

    /**
     * The activity is checked again inside the runnable, because the fragment can detach between
     * posting and running.
     */
    protected void processError(final String errorMessage) {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (MultiPodcastFragment.this.getActivity() != null) {

                        showError(errorMessage);
                    }
                }
            });
        }
    }

    protected void showError(String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds rows from the same feeds to refresh their download markers, leaving the header
     * pager as it is.
     */
    private BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            createListItems();

            mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onPreFeedLoad() {

        // Shows the refresh indicator for loads started by onResume as well, not only for a pull.
        mPtrLayout.setRefreshing(true);
    }

    @Override
    public void onFeedLoadError(String error) {

        processError(error);
    }

    @Override
    public void onPostFeedLoad(ArrayList<PodcastInfo> podcastInfoList, boolean isLocalCache) {

        // Clear the image cache when the data did not come from the local cache
        if (!isLocalCache) {

            mImageFetcher.clearCache();
        }

        // The refresh indicator stops before the list is replaced. Feeds that failed to load are
        // simply absent from the new list.
        mPtrLayout.setRefreshComplete();

        setPodcastInfoList(podcastInfoList);
    }
}
