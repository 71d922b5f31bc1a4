package com.wellario.modules.podcast.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import com.wellario.modules.podcast.PodcastItem;
import com.wellario.modules.podcast.PodcastState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Downloads podcast items' media files in the background. An item is kept in its podcast's PodcastState from the
 * start of its download; when the download fails, it stays there with its error. Every change is broadcast locally
 * with the action getDownloadsChangedAction.
 */
public class PodcastDownloadService extends Service {
  private final IBinder mBinder = new LocalBinder();
  /**
   * Keyed by item equality, i.e. media url; holds only downloads still running.
   */
  private final LinkedHashMap<PodcastItem, DownloadTask> mDownloads = new LinkedHashMap<PodcastItem, DownloadTask>();

  public class LocalBinder extends Binder {
    public PodcastDownloadService getService() {
      return PodcastDownloadService.this;
    }
  }

  public static String getDownloadsChangedAction(Context context) {
    return context.getPackageName() + ".PODCAST_DOWNLOADS_CHANGED";
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started only to outlive unbinding while downloads run; not restarted after the process is
    // killed, so running downloads are then lost.
    return START_NOT_STICKY;
  }

  /**
   * Starts downloading the items that are neither downloaded nor being downloaded.
   */
  public void downloadItems(List<PodcastItem> items) {
    // Iterates a copy, so the loop doesn't depend on the caller's list staying unchanged.
    for (PodcastItem item : new ArrayList<PodcastItem>(items)) {
      if (mDownloads.containsKey(item)) {
        continue;
      }
      // The state keeps this item, without the error of an earlier try
      PodcastState state = PodcastState.getState(item.podcastUrl);
      state.removeDownloadedItem(item);
      item.error = null;
      state.addDownloadedItem(item);
      // An item already on the device is only recorded in the state; no task starts.
      if (!item.isDownloaded()) {
        DownloadTask task = new DownloadTask(item);
        mDownloads.put(item, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }
    if (!mDownloads.isEmpty()) {
      // Keep running while downloading, also when no page is bound
      startService(new Intent(this, PodcastDownloadService.class));
    }
    notifyDownloadsChanged();
  }

  public void cancelDownloads(List<PodcastItem> items) {
    for (PodcastItem item : items) {
      DownloadTask task = mDownloads.remove(item);
      if (task != null) {
        // Interrupts the task; onCancelled runs instead of onPostExecute, so the item stays in the
        // state without an error.
        task.cancel(true);
      }
    }
    stopIfIdle();
    notifyDownloadsChanged();
  }

  /**
   * Removes the items' files, errors and state.
   */
  public void deleteDownloads(List<PodcastItem> items) {
    for (PodcastItem item : new ArrayList<PodcastItem>(items)) {
      // Also reached for items never downloaded; delete then does nothing.
      new File(item.getLocalFilePath()).delete();
      item.error = null;
      PodcastState.getState(item.podcastUrl).removeDownloadedItem(item);
      // mediaUri falls back to the server url.
      item.updateMediaUri();
    }
    notifyDownloadsChanged();
  }

  public boolean isDownloading(PodcastItem item) {
    return mDownloads.containsKey(item);
  }

  /**
   * Makes progressBar follow the item's download (and no longer another item's: list rows are reused).
   */
  public void setProgressUpdate(PodcastItem item, ProgressBar progressBar) {
    for (DownloadTask task : mDownloads.values()) {
      // Weak, so a task never keeps a discarded row's view alive.
      if (task.mProgressBar != null && task.mProgressBar.get() == progressBar) {
        task.mProgressBar = null;
      }
    }
    DownloadTask task = mDownloads.get(item);
    if (task != null) {
      task.mProgressBar = new WeakReference<ProgressBar>(progressBar);
      task.showProgress();
    }
  }

  public List<PodcastItem> getOngoingDownloads(String feedUrl) {
    List<PodcastItem> items = new ArrayList<PodcastItem>();
    for (PodcastItem item : mDownloads.keySet()) {
      if (item.podcastUrl != null && item.podcastUrl.equalsIgnoreCase(feedUrl)) {
        items.add(item);
      }
    }
    return items;
  }

  private void stopIfIdle() {
    if (mDownloads.isEmpty()) {
      stopSelf();
    }
  }

  private void notifyDownloadsChanged() {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getDownloadsChangedAction(this)));
  }

  /**
   * Downloads an item's media to a partial file that becomes its local file when complete; the result is the
   * error, or null.
   */
  private class DownloadTask extends AsyncTask<Void, Integer, String> {
    private final PodcastItem mItem;
    private WeakReference<ProgressBar> mProgressBar;
    /**
     * -1 shows an indeterminate bar; it stays -1 when the server sends no length.
     */
    private int mProgress = -1;

    DownloadTask(PodcastItem item) {
      mItem = item;
    }

    @Override
    protected String doInBackground(Void... params) {
      File file = new File(mItem.getLocalFilePath());
      File partFile = new File(file.getPath() + ".part");
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(mItem.mediaUrl).openConnection();
        connection.setConnectTimeout(10000);
        // A stall over 30 s between reads fails the download with an IOException.
        connection.setReadTimeout(30000);
        int response = connection.getResponseCode();
        if (response != HttpURLConnection.HTTP_OK) {
          return "HTTP " + response + " " + connection.getResponseMessage();
        }
        long length = connection.getContentLength();
        long done = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(partFile);
        try {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = in.read(buffer)) != -1) {
            // Checked per 8 KB buffer, so a cancel stops the download within one read.
            if (isCancelled()) {
              return null;
            }
            out.write(buffer, 0, count);
            done += count;
            if (length > 0) {
              // Percent, e.g. 4096 of 8192 bytes gives 50; done is a long, so done * 100 doesn't
              // overflow for large files.
              publishProgress((int) (done * 100 / length));
            }
          }
        } finally {
          out.close();
          in.close();
        }
        // A connection closed early ends the loop like a normal end; only the byte count tells
        // them apart.
        if (length > 0 && done < length) {
          return "Incomplete download: " + done + " of " + length + " bytes";
        }
        // A cancel after the last read skips the rename; otherwise a failed rename is the error.
        if (isCancelled() || !partFile.renameTo(file)) {
          return isCancelled() ? null : "Could not save " + file;
        }
        return null;
      } catch (IOException e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
      } finally {
        // Always removes the partial file; after a successful rename none is left, so this does
        // nothing.
        partFile.delete();
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      mProgress = values[0];
      showProgress();
    }

    void showProgress() {
      ProgressBar progressBar = mProgressBar != null ? mProgressBar.get() : null;
      if (progressBar != null) {
        progressBar.setIndeterminate(mProgress < 0);
        progressBar.setMax(100);
        progressBar.setProgress(Math.max(mProgress, 0));
      }
    }

    @Override
    protected void onPostExecute(String error) {
      // Removed first, so stopIfIdle below sees the finished task gone.
      mDownloads.remove(mItem);
      PodcastState state = PodcastState.getState(mItem.podcastUrl);
      if (error != null) {
        // Kept with its error, so that the Downloading page lists it; stored again as it changed
        mItem.error = error;
        state.removeDownloadedItem(mItem);
      }
      state.addDownloadedItem(mItem);
      mItem.updateMediaUri();
      stopIfIdle();
      notifyDownloadsChanged();
    }

    @Override
    protected void onCancelled(String error) {
      // A download cancelled just as it completed leaves no file either
      new File(mItem.getLocalFilePath()).delete();
    }
  }
}
