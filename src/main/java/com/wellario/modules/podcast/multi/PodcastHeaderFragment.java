/*
 * Shows one podcast's header: its title, a cover image and a blurred copy behind it, with the
 * cover loaded in the background by a PodcastCoverLoadTask that reports back through this
 * fragment's callbacks. onCreate reads the feed URL, title and image URL from the arguments, and
 * onResume starts the load. onPodcastCoverPostExecute keeps the bitmaps and marks the load done,
 * so a rebuilt view reuses them instead of loading again. Tapping the header opens a
 * PodcastFragment for the same feed URL through App.showPage, and onDestroy cancels any load still
 * running.
 */
package com.wellario.modules.podcast.multi;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellario.modules.podcast.PodcastCoverLoadTask;
import com.wellario.modules.podcast.PodcastFragment;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceUtil;

public class PodcastHeaderFragment extends Fragment implements PodcastCoverLoadTask.TaskCallbacks {
    public static final String ARG_FEED_URL = "ARG_PODCAST_URL";
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_IMAGE_URL = "ARG_IMAGE_URL";

	private String mFeedUrl;
	private String mTitle;
	private String mImageUrl;
    private Bitmap mCoverBitmap;
    private Bitmap mBlurredCoverBitmap;
    /**
     * Set once a load has finished, whether or not a bitmap came back; true with a null
     * mCoverBitmap means the placeholder should show.
     */
    private boolean mImageLoaded;

	private ImageView mImageView;
	private ImageView mBackgroundImageView;
	private ProgressBar mProgressBar;

	private PodcastCoverLoadTask mLoadCoverTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null)
		{
			mFeedUrl = args.getString(ARG_FEED_URL);
			mTitle = args.getString(ARG_TITLE);
			mImageUrl = args.getString(ARG_IMAGE_URL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = (FrameLayout) inflater.inflate(R.layout.podcast_header_view, container, false);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putString(PodcastFragment.ARG_PODCAST_FEED_URL, mFeedUrl);
				FragmentInfo fragmentInfo = new FragmentInfo(PodcastFragment.class.getName(), arguments);

				App.showPage(fragmentInfo, PodcastHeaderFragment.this);
			}
		});

		TextView titleTextView = (TextView) view.findViewById(R.id.textView);
		titleTextView.setText(mTitle);

		mImageView = (ImageView) view.findViewById(R.id.imageView);
		mBackgroundImageView = (ImageView) view.findViewById(R.id.backgroundImageView);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// The bitmaps outlive the view, so a view rebuilt after the load shows the stored images
		// at once, with no progress bar.
		if (mCoverBitmap != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
			mImageView.setImageBitmap(mCoverBitmap);
			mBackgroundImageView.setImageBitmap(mBlurredCoverBitmap);
		}
        else if (mImageLoaded) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mImageView.setImageResource(R.drawable.podcast_cover_placeholder);
        }

		return view;
	}


	@Override
	public void onDestroy() {
		cancelLoadImage();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		loadImage();
	}

	private void loadImage() {
		// A finished load sets mImageLoaded and a running one is held in mLoadCoverTask, so
		// repeated onResume calls start at most one task.
		if (!mImageLoaded && mLoadCoverTask == null) {
			// The cover is capped at 140dp in pixels, for example 280 px on a screen with density
			// 2.
			int maxSize = DeviceUtil.dpToPx(getActivity(), 140);
			mLoadCoverTask = new PodcastCoverLoadTask(maxSize);

			mLoadCoverTask.setTaskCallbacks(this);

			// From Honeycomb on, execute() runs tasks one after another on a single thread; the
			// thread pool lets several headers load their covers at the same time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLoadCoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImageUrl);
			}
			else {
				mLoadCoverTask.execute(mImageUrl);
			}
		}

	}

	private void cancelLoadImage() {
		if (mLoadCoverTask != null) {
			mLoadCoverTask.cancel(true);
		}
	}

	@Override
	public void onPodcastCoverPreExecute() {
		// The views may not exist when a callback arrives, so each view is checked before use.
		if (mProgressBar != null) {
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPodcastCoverPostExecute(Bitmap bitmap, Bitmap blurredBitmap) {
		mCoverBitmap = bitmap;
		mBlurredCoverBitmap = blurredBitmap;
		// The finished task is dropped, and mImageLoaded now blocks any new load on later resumes.
		mLoadCoverTask = null;
        mImageLoaded = true;

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		if (bitmap != null && mImageView != null && mBackgroundImageView != null) {
			mImageView.setImageBitmap(bitmap);
			mBackgroundImageView.setImageBitmap(blurredBitmap);

			// Fades from transparent to opaque over 200 ms after a 500 ms delay; fillAfter keeps
			// the opaque end state. Both views share this one animation, so they fade together.
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(200);
			animation.setStartOffset(500);
			animation.setFillAfter(true);

			mImageView.startAnimation(animation);
			mBackgroundImageView.startAnimation(animation);
		}
		else if (mImageView != null) {
			mImageView.setImageResource(R.drawable.podcast_cover_placeholder);
		}
	}
}
