/*
 * Loads several podcast feeds on a background thread and sorts them newest first. Each URL yields
 * at most one PodcastInfo: a locally stored copy when tryLocalData is set and one exists,
 * otherwise a network load. A URL that fails is left out, so the result can be shorter than the
 * URL array. The listener hears onPreFeedLoad before the work, onFeedLoadError on the main thread
 * for each failing URL, then onPostFeedLoad with the sorted list.
 */
package com.wellario.modules.podcast.multi;

import android.app.Activity;
import android.os.AsyncTask;

import com.wellario.modules.podcast.PodcastCategory;
import com.wellario.modules.podcast.PodcastInfo;
import com.wellario.modules.podcast.PodcastUtil;
import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class MultiPodcastFeedLoadTask extends AsyncTask<String, Void, ArrayList<PodcastInfo>> {

    private final Activity mActivity;
    private final TaskListener mTaskListener;
    private final boolean mTryLocalData;
    /**
     * Set in doInBackground and read in onPostExecute after the background work ends. One locally
     * served feed is enough to make it true, even if the other feeds came from the network.
     */
    private boolean mLocalCacheLoaded;

    public interface TaskListener {

        void onPreFeedLoad();

        void onFeedLoadError(String error);

        void onPostFeedLoad(ArrayList<PodcastInfo> podcastInfoList, boolean isLocalCache);
    }

    public MultiPodcastFeedLoadTask(Activity activity, TaskListener taskListener, boolean tryLocalData) {

        mActivity = activity;
        mTaskListener = taskListener;
        mTryLocalData = tryLocalData;
    }

    @Override
    protected void onPreExecute() {

        if (mTaskListener != null) {

            mTaskListener.onPreFeedLoad();
        }
    }

    @Override
    protected ArrayList<PodcastInfo> doInBackground(String... params) {

        ArrayList<PodcastInfo> podcastInfoList = new ArrayList<PodcastInfo>();

        for (String podcastUrl : params) {

            try {

                // A null from PodcastInfo.load falls through to the network load, so a missing
                // local copy costs nothing but the lookup.
                if (mTryLocalData) {

                    PodcastInfo localPodcastInfo = PodcastInfo.load(podcastUrl);

                    if (localPodcastInfo != null) {

                        mLocalCacheLoaded = true;

                        podcastInfoList.add(localPodcastInfo);
                        continue;
                    }
                }

                PodcastInfo podcastInfo = PodcastUtil.loadPodcastInfo(podcastUrl);

                podcastInfoList.add(podcastInfo);
            }
            catch (IOException e) {

                // Connectivity is checked only after the failure, to choose between the no-network
                // and the generic network message.
                if (!DeviceUtil.isConnectedToInternet(mActivity)) {

                    postLoadError(R.string.common_no_network);
                }
                else {

                    postLoadError(R.string.common_network_error);
                }
            }
            catch (XPathExpressionException e) {

                // Each parse failure maps to the same message; the URL is dropped and the loop
                // goes on with the next one.
                postLoadError(R.string.podcast_failed_to_parse_feed);
            }
            catch (ParserConfigurationException e) {

                postLoadError(R.string.podcast_failed_to_parse_feed);
            }
            catch (SAXException e) {

                postLoadError(R.string.podcast_failed_to_parse_feed);
            }
        }

        // Sort key per feed: its first category's last item publish date, or else its last build
        // date. Example: feed A's first category dates to the 5th, and feed B has no categories
        // and a build date of the 7th, so B sorts before A.
        Collections.sort(podcastInfoList, new Comparator<PodcastInfo>() {

            public int compare(PodcastInfo lhs, PodcastInfo rhs) {

                Date lhsDate;
                Date rhsDate;

                if (lhs.categories.size() > 0) {

                    PodcastCategory category = lhs.categories.get(0);

                    if (category.getLastItemPublishDate() != null) {

                        lhsDate = category.getLastItemPublishDate();
                    }
                    else {

                        lhsDate = lhs.getLastBuildDate();
                    }
                }
                else {

                    lhsDate = lhs.getLastBuildDate();
                }

                if (rhs.categories.size() > 0) {

                    PodcastCategory category = rhs.categories.get(0);

                    if (category.getLastItemPublishDate() != null) {

                        rhsDate = category.getLastItemPublishDate();
                    }
                    else {

                        rhsDate = rhs.getLastBuildDate();
                    }
                }
                else {

                    rhsDate = rhs.getLastBuildDate();
                }

                // newest first, undated last: an undated feed equal to all would leave the list unsorted
                return lhsDate == null ? (rhsDate == null ? 0 : 1) : rhsDate == null ? -1 : rhsDate.compareTo(lhsDate);
            }
        });

        return podcastInfoList;
    }

    @Override
    protected void onPostExecute(ArrayList<PodcastInfo> podcastInfoList) {

        if (mTaskListener != null) {

            // The flag is true if any feed came from local storage, so a mixed result reports
            // true.
            mTaskListener.onPostFeedLoad(podcastInfoList, mLocalCacheLoaded);
        }
    }

    /**
     * Called once per failing URL, so three failing feeds give three separate callbacks. Nothing
     * is posted when there is no listener.
     */
    private void postLoadError(final int messageId) {

        if (mTaskListener != null) {

            // The error is found in the background: the listener gets it on the main thread
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mTaskListener.onFeedLoadError(mActivity.getString(messageId));
                }
            });
        }
    }
}
