/*
 * Fetches a podcast feed in the background and reports the outcome to a listener on the main
 * thread. When tryLocalData is set, a locally stored PodcastInfo is returned without a network
 * request, and the result is flagged as local. Otherwise the feed is loaded from its URL. IO and
 * parsing failures become localized error messages posted through the activity, while
 * onPostFeedLoad still runs with a null result.
 */
package com.wellario.modules.podcast;

import android.app.Activity;
import android.os.AsyncTask;

import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class PodcastFeedLoadTask extends AsyncTask<String, Void, PodcastInfo> {
  public interface TaskListener {
    void onPreFeedLoad();

    void onPostFeedLoad(PodcastInfo podcastInfo, boolean isLocalData);

    void onFeedLoadError(String error);
  }

  private final TaskListener mTaskListener;
  private final boolean mTryLocalData;
  private final Activity mActivity;
  private boolean mLocalCacheLoaded;

  public PodcastFeedLoadTask(Activity activity, TaskListener taskListener, boolean tryLocalData) {
    mActivity = activity;
    mTaskListener = taskListener;
    mTryLocalData = tryLocalData;
  }

  @Override
  protected void onPreExecute() {
    if (mTaskListener != null) mTaskListener.onPreFeedLoad();
  }

  @Override
  protected PodcastInfo doInBackground(String... params) {
    PodcastInfo podcastInfo = null;

    try {
      String podcastUrl = params[0];
      if (mTryLocalData) {
        podcastInfo = PodcastInfo.load(podcastUrl);
        if (podcastInfo != null) {
          // Read in onPostExecute, which AsyncTask runs after doInBackground, so the flag reaches
          // the listener as isLocalData.
          mLocalCacheLoaded = true;
          return podcastInfo;
        }
      }

      podcastInfo = PodcastUtil.loadPodcastInfo(podcastUrl);
    } catch (IOException e) {
      // Connectivity decides the message: when offline the no-network text is shown, otherwise a
      // generic network error.
      if (!DeviceUtil.isConnectedToInternet(mActivity))
        postLoadError(R.string.common_no_network);
      else
        postLoadError(R.string.common_network_error);
    } catch (XPathExpressionException | ParserConfigurationException | SAXException e) {
      postLoadError(R.string.podcast_failed_to_parse_feed);
    }

    // Null after any error, so the listener gets both onFeedLoadError and an onPostFeedLoad with
    // null.
    return podcastInfo;
  }

  @Override
  protected void onPostExecute(PodcastInfo podcastInfo) {
    if (mTaskListener != null) mTaskListener.onPostFeedLoad(podcastInfo, mLocalCacheLoaded);
  }

  private void postLoadError(final int stringRes) {
    // The error is found in the background: the listener gets it on the main thread
    if (mTaskListener != null) mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mTaskListener.onFeedLoadError(mActivity.getString(stringRes));
      }
    });
  }
}
