/*
 * Hosts a two-page ViewPager: page 0 is a MultiPodcastDownloadedFragment and page 1 a
 * MultiPodcastDownloadingFragment, each given the same feed URL list. The pager adapter records
 * every instantiated page by position. The page change listener tells the old page it is inactive
 * and the new one it is active through onActiveChanged. A posted runnable activates the first
 * page, which gets no page-selected event.
 */
package com.wellario.modules.podcast.multi.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellario.modules.podcast.download.IDownloadsFragment;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragment;

import java.util.ArrayList;

public class MultiPodcastDownloadsFragment extends SCFragment
{
    public static final String ARG_PODCAST_FEED_URL_LIST = "ARG_PODCAST_FEED_URL_LIST";

    private ArrayList<String> mFeedUrlList;

    /**
     * Pages by position, filled in instantiateItem; a position is absent until its page exists.
     */
    private SparseArray<IDownloadsFragment> mFragments = new SparseArray<IDownloadsFragment>();
    /**
     * The page last told it is active, or the first page instantiated if no page has been selected
     * yet.
     */
    private IDownloadsFragment mCurrentFragment;

    private FragmentStatePagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mFeedUrlList = args.getStringArrayList(ARG_PODCAST_FEED_URL_LIST);
        }

        mPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override public CharSequence getPageTitle(int position)
            {
                return (position == 0) ? getString(R.string.podcast_downloaded_page_title) : getString(R.string.podcast_downloading_page_title);
            }

            @Override
            public android.support.v4.app.Fragment getItem(int position) {

                Fragment fragment;

                if (position == 0) {
                    fragment = new MultiPodcastDownloadedFragment();
                }else {
                    fragment = new MultiPodcastDownloadingFragment();
                }

                Bundle args = new Bundle();
                // This key's string equals the children's own ARG_PODCAST_FEED_URL_LIST, which is
                // how MultiPodcastDownloadingFragment reads the list.
                args.putStringArrayList (MultiPodcastDownloadsFragment.ARG_PODCAST_FEED_URL_LIST, mFeedUrlList);

                fragment.setArguments(args);

                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // Every page passes here, also one restored from saved state that getItem does not make
                Object fragment = super.instantiateItem(container, position);

                // The cast requires each page class to implement IDownloadsFragment.
                mFragments.put(position, (IDownloadsFragment)fragment);
                if(mCurrentFragment == null) {
                    mCurrentFragment = (IDownloadsFragment)fragment;
                }

                return fragment;
            }

            @Override
            public int getCount() {
                // Two fixed pages; getItem and getPageTitle treat any position other than 0 as the
                // downloading page.
                return 2;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_podcast_downloads, container, false);
        pager.setAdapter(mPagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position)
            {
                // The old page is deactivated first, so it closes its selection and flushes its
                // cache before the new page updates the title.
                if (mCurrentFragment != null) {
                    mCurrentFragment.onActiveChanged(false);
                }

                // Null if the selected page has not been instantiated yet, in which case no page
                // is activated.
                mCurrentFragment = mFragments.get(position);

                if(mCurrentFragment != null) {
                    mCurrentFragment.onActiveChanged(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The first tab is shown without a page change: activate it once the pager has added it
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.onActiveChanged(true);
                }
            }
        });

        return pager;
    }
}
