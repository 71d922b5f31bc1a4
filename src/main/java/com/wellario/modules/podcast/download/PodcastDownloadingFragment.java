/*
 * Shows one feed's podcast items that are still downloading or whose download failed, and lets the
 * user select rows to share, cancel or retry them. Once the view exists and a feed URL was given,
 * it binds to PodcastDownloadService and listens for its local downloads-changed broadcast. Each
 * connection change or broadcast runs updateList, which rebuilds the rows from the service's
 * ongoing downloads plus the errored items in PodcastState. A long click opens an action mode;
 * while it is open, taps toggle selection, and the ListView's checked rows and mCheckedItems are
 * kept in step. The parent pager calls onActiveChanged, and a hidden tab closes the action mode
 * and flushes the thumbnail cache.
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
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.util.DeviceUtil;
import com.wellario.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class PodcastDownloadingFragment extends SCListFragment implements IDownloadsFragment {
  /**
   * Argument key for the feed URL; with no URL the fragment neither binds the service nor sets an
   * adapter.
   */
  public static final String ARG_PODCAST_URL = "ARG_PODCAST_URL";

  private ListView mListView;
  private ActionMode mActionMode;
  private PodcastDownloadService mDownloadService;
  /**
   * Set as soon as bindService is requested, not when the connection arrives, so doUnbindService
   * unbinds at most once per bind.
   */
  private boolean mIsBound;
  private LocalBroadcastManager mLocalBroadcastManager;
  private ImageFetcher mImageFetcher;
  private String mFeedUrl;
  private PodcastState mPodcastState;
  /**
   * Rows shown by the adapter; updateList clears and refills this same list.
   */
  private ArrayList<PodcastItem> mItems = new ArrayList<PodcastItem>();
  /**
   * Selected items; updateList replaces this with a new filtered list, so other code should not
   * keep a reference to it.
   */
  private ArrayList<PodcastItem> mCheckedItems = new ArrayList<PodcastItem>();

  private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.podcast_downloading_action_menu, menu);
      // Multiple choice mode is needed for setItemChecked to mark rows while the mode is open.
      mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      if (mCheckedItems.size() > 1) {
        // disallow share if we have more than one item selected
        menu.findItem(R.id.share).setVisible(false);
      } else {
        menu.findItem(R.id.share).setVisible(true);
      }
      // Retry is shown only when the service is bound and none of the checked items is in
      // progress; e.g. with two checked items where one is downloading, it is hidden.
      boolean showRetry = false;
      if (mDownloadService != null) {
        showRetry = true;
        // disallow retry if we have at least one item that is being downloaded
        for (PodcastItem item : mCheckedItems) {
          if (mDownloadService.isDownloading(item)) {
            showRetry = false;
            break;
          }
        }
      }
      menu.findItem(R.id.retry).setVisible(showRetry);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
        case R.id.share:
          // While the mode is open at least one item is checked, because toggleItemChecked and
          // updateList finish the mode when the selection empties.
          PodcastUtil.sharePodcastItem(getActivity(), mCheckedItems.get(0));
          mode.finish();
          result = true;
          break;
        case R.id.cancel:
          // If the service is not bound, cancel and retry return false and the mode stays open.
          if (mDownloadService != null) {
            mDownloadService.cancelDownloads(mCheckedItems);
            mPodcastState.removeDownloadedItems(mCheckedItems);
            mode.finish();
            result = true;
          }
          break;
        case R.id.retry:
          if (mDownloadService != null) {
            // Existing downloads of the checked items are deleted first, then the same items are
            // queued again.
            mDownloadService.deleteDownloads(mCheckedItems);
            mDownloadService.downloadItems(mCheckedItems);
            mode.finish();
            result = true;
          }
          break;
      }
      return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      mActionMode = null;
      // Every row is unchecked by position before the selection list itself is cleared.
      for (int i = 0; i < mDownloadsListAdapter.getCount(); i++) {
        mListView.setItemChecked(i, false);
      }
      mCheckedItems.clear();
      // Reset the choice mode once the current event has been handled
      mListView.post(new Runnable() {
        @Override
        public void run() {
          mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
      });
    }
  };

  private final BroadcastReceiver mDownloadChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any downloads-changed broadcast rebuilds the whole list.
      updateList();
    }
  };

  private final BaseAdapter mDownloadsListAdapter = new BaseAdapter() {
    @Override
    public boolean hasStableIds() {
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

    // A position past the end of mItems returns -1 instead of throwing.
    @Override
    public long getItemId(int position) {
      // the item's own id, so that checked rows stay with their items when the list changes
      return position < mItems.size() ? mItems.get(position).hashCode() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // A new row is inflated and its child views cached in a ViewHolder only when no recycled
      // view is passed in.
      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.podcast_downloads_list_item, parent, false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
          // Set activatedBackgroundIndicator - color indicating that the item is checked
          // Not working for pre-honeycomb android versions
          TypedValue typedValue = new TypedValue();
          getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, typedValue, true);
          convertView.setBackgroundResource(typedValue.resourceId);
        }

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.text = (TextView) convertView.findViewById(R.id.textView);
        viewHolder.detail = (TextView) convertView.findViewById(R.id.detailTextView);
        viewHolder.cover = (ImageView) convertView.findViewById(R.id.imageView);
        viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
        viewHolder.warningView = (ImageButton) convertView.findViewById(R.id.warningButton);
        convertView.setTag(viewHolder);
      }
      holder = (ViewHolder) convertView.getTag();

      PodcastItem item = getItem(position);
      holder.text.setText(item.title);
      if (item.publishedDate != null) {
        holder.detail.setText(item.getFormattedDate(getActivity()));
      } else {
        holder.detail.setText("");
      }
      // With no image URL the cover is cleared, so a recycled row does not keep the previous
      // item's picture.
      String imageUrl = item.getAnyImageUrl();
      if (imageUrl != null) {
        mImageFetcher.loadImage(imageUrl, holder.cover);
      } else {
        holder.cover.setImageBitmap(null);
      }

      // Hidden first because rows are recycled; only an item the service reports as downloading
      // gets the bar attached and shown.
      holder.progress.setVisibility(View.INVISIBLE);
      if (mDownloadService != null && mDownloadService.isDownloading(item)) {
        mDownloadService.setProgressUpdate(item, holder.progress);
        holder.progress.setVisibility(View.VISIBLE);
      }

      // Copied to a final local for the click listener, which is set again on every bind of the
      // row.
      final String error = item.error;
      if (error != null) {
        holder.warningView.setVisibility(View.VISIBLE);
        holder.warningView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            DialogUtil.showAlert(getActivity(), R.string.podcast_error, error);
          }
        });
      } else {
        holder.warningView.setVisibility(View.INVISIBLE);
      }

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        // Set gray for checked background. We use this solution for Android <3.0
        if (mCheckedItems.contains(item)) {
          convertView.setBackgroundColor(Color.DKGRAY);
        } else {
          convertView.setBackgroundColor(Color.TRANSPARENT);
        }
      }
      return convertView;
    }
  };

  private final ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The local binder gives direct access to the service object; the list is rebuilt once it is
      // available.
      mDownloadService = ((PodcastDownloadService.LocalBinder) service).getService();
      updateList();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Without the service, updateList can only show the errored items from PodcastState.
      mDownloadService = null;
      updateList();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      mFeedUrl = bundle.getString(ARG_PODCAST_URL);
      // Feed state used to find failed items and to remove cancelled ones.
      mPodcastState = PodcastState.getState(mFeedUrl);
    }
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

    // initialize image loader / caching
    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");
    cacheParams.diskCacheEnabled = true;
    cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
    cacheParams.setMemCacheSizePercent(0.05f);
    cacheParams.clearReusableBitmapsOnClearCache = true;
    // Covers are requested at 140 dp converted to pixels.
    int coverSize = DeviceUtil.dpToPx(getActivity(), 140);
    mImageFetcher = new PodcastImageFetcher(getActivity(), coverSize, false);
    mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
    mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mListView = getListView();
    mListView.setDivider(null);
    setEmptyText("No ongoing downloads");
    // Without a feed URL only the empty text is shown.
    if (mFeedUrl != null) {
      doBindService();
      setListAdapter(mDownloadsListAdapter);

      // Paired with the unregister call in onDestroyView.
      mLocalBroadcastManager.registerReceiver(mDownloadChangedReceiver, new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(getActivity())));

      mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
          // Returning false while a mode is open leaves the event to the normal click, which
          // toggles the row.
          if (mActionMode != null) {
            return false;
          }
          // The mode must exist before toggling, since toggleItemChecked invalidates or finishes
          // mActionMode.
          mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
          toggleItemChecked(position);
          return true;
        }
      });
    } else {
      setListAdapter(null);
    }
  }

  @Override
  public void onDestroyView() {
    doUnbindService();
    mLocalBroadcastManager.unregisterReceiver(mDownloadChangedReceiver);
    super.onDestroyView();
  }

  @Override
  public void onActiveChanged(boolean active) {
    super.onActiveChanged(active);
    // When the tab is hidden, the selection mode is closed and pending thumbnails are flushed to
    // the cache.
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

  public void onDestroy() {
    if (mImageFetcher != null) {
      mImageFetcher.closeCache();
    }
    super.onDestroy();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // While the action mode is open a tap changes the selection; otherwise it opens the player for
    // that item.
    if (mActionMode != null) {
      toggleItemChecked(position);
    } else {
      PodcastItem item = (PodcastItem) mDownloadsListAdapter.getItem(position);
      PodcastUtil.showPodcastPlayer(getActivity(), item);
    }
  }

  /**
   * Keeps the ListView check state and mCheckedItems in step, then refreshes the menu or finishes
   * the mode when nothing is left checked; mActionMode must not be null.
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

  private void updateTitle(boolean active) {
    if (active) {
      SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
      if (activity != null) {
        // we need to change default title to a more accurate one before it's displayed
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null && actionBar.getTitle() != null) {
          String currentTitle = actionBar.getTitle().toString();
          // The title is replaced only when it still equals the app name, ignoring case, so a
          // title set elsewhere is kept.
          if (currentTitle.equalsIgnoreCase(App.appName)) {
            actionBar.setTitle(R.string.podcast_downloading_page_title);
          }
        }
      }
    }
  }

  /**
   * Ongoing downloads come first, then errored items in PodcastState order; e.g. one running
   * download and two failed items give three rows in that order.
   */
  private void updateList() {
    mItems.clear();
    if (mDownloadService != null) {
      List<PodcastItem> ongoingItems = mDownloadService.getOngoingDownloads(mFeedUrl);
      if (ongoingItems != null) {
        mItems.addAll(ongoingItems);
      }
    }
    // add all broken downloads
    for (PodcastItem podcastItem : mPodcastState.getItems()) {
      if (podcastItem.error != null) {
        mItems.add(podcastItem);
      }
    }
    // Drops selected items that are no longer listed; e.g. with A and B checked and B gone from
    // the list, only A stays selected and the menu is refreshed, while an empty result finishes
    // the mode.
    if (mActionMode != null) {
      // update action mode in case we checked / unchecked something
      ArrayList<PodcastItem> checkedItems = new ArrayList<PodcastItem>();
      for (PodcastItem item : mItems) {
        if (mCheckedItems.contains(item)) {
          checkedItems.add(item);
        }
      }
      mCheckedItems = checkedItems;

      if (mCheckedItems.size() > 0) {
        mActionMode.invalidate();
      } else {
        mActionMode.finish();
      }
    }
    // Notified only after mItems and the selection are rebuilt.
    mDownloadsListAdapter.notifyDataSetChanged();
  }

  private void doBindService() {
    getActivity().bindService(new Intent(getActivity(), PodcastDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
  }

  private void doUnbindService() {
    if (mIsBound) {
      getActivity().unbindService(mConnection);
      mIsBound = false;
    }
  }

  /**
   * Caches a row's child views so getView avoids repeated findViewById calls.
   */
  static class ViewHolder {
    TextView text;
    TextView detail;
    ImageView cover;
    ProgressBar progress;
    ImageButton warningView;
  }
}
