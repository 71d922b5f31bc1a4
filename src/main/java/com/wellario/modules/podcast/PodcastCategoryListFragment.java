package com.wellario.modules.podcast;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.bitmapfun.ImageCache;
import com.google.android.bitmapfun.ImageFetcher;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCFragmentHelper;
import com.wellario.seattleclouds.SCListFragment;
import com.wellario.util.DeviceUtil;

/**
 * Lists the items of one category of a podcast; an item opens its PodcastItemInfoFragment.
 */
public class PodcastCategoryListFragment extends SCListFragment {
	public static final String ARG_CATEGORY_ITEM = "ARG_CATEGORY_ITEM";

	private PodcastCategory mCategory;
	private ImageFetcher mImageFetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments mCategory stays null, no adapter is set and the list stays empty.
		if (getArguments() != null) {
			mCategory = (PodcastCategory) getArguments().getSerializable(ARG_CATEGORY_ITEM);
		}

		// Thumbnails are kept on disk as PNG under "podcast/thumbnails" and in a small memory
		// cache (0.05).
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "podcast/thumbnails");
		cacheParams.diskCacheEnabled = true;
		cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
		cacheParams.setMemCacheSizePercent(0.05f);
		cacheParams.clearReusableBitmapsOnClearCache = true;
		// Sized for 140 dp rows and not blurred.
		mImageFetcher = new PodcastImageFetcher(getActivity(), DeviceUtil.dpToPx(getActivity(), 140), false);
		mImageFetcher.setLoadingImage(R.drawable.podcast_cover_placeholder_small);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mCategory == null) {
			return;
		}
		// The adapter reads mCategory.items directly, so a row's position is also its index in
		// onListItemClick.
		setListAdapter(new ArrayAdapter<PodcastItem>(getActivity(), R.layout.podcast_list_item, mCategory.items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: every view below is set on each call, and the cover is
				// cleared when there is no image, so nothing of a row's earlier item remains.
				if (convertView == null) {
					convertView = getLayoutInflater(null).inflate(R.layout.podcast_list_item, parent, false);
				}
				PodcastItem item = getItem(position);
				((TextView) convertView.findViewById(R.id.textView)).setText(item.title);
				((TextView) convertView.findViewById(R.id.detailTextView)).setText(item.getFormattedDate(getActivity()));
				ImageView cover = (ImageView) convertView.findViewById(R.id.imageView);
				if (item.getAnyImageUrl() != null) {
					mImageFetcher.loadImage(item.getAnyImageUrl(), cover);
				} else {
					cover.setImageBitmap(null);
				}
				convertView.findViewById(R.id.downloadedImageView).setVisibility(item.isDownloaded() ? View.VISIBLE : View.INVISIBLE);
				convertView.findViewById(R.id.warningImageView).setVisibility(View.GONE);
				return convertView;
			}
		});
	}

	@Override
	public void onActiveChanged(boolean isActive) {
		super.onActiveChanged(isActive);
		if (!isActive) {
			// Pending thumbnails are written to disk whenever the page stops being active.
			mImageFetcher.flushCache();
		} else if (mCategory != null) {
			// The category's title replaces the page's default title only
			SherlockFragmentActivity activity = SCFragmentHelper.getSherlockActivity(this);
			if (activity != null && activity.getSupportActionBar() != null
					&& App.appName.equalsIgnoreCase(String.valueOf(activity.getSupportActionBar().getTitle()))) {
				SCFragmentHelper.setActionBarTitle(this, mCategory.title);
			}
		}
	}

	@Override
	public void onDestroy() {
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		// The item travels in the new page's Intent, so that page works on its own copy of it.
		args.putSerializable(PodcastItemInfoFragment.ARG_PODCAST_ITEM, mCategory.items.get(position));
		App.showPage(new FragmentInfo(PodcastItemInfoFragment.class.getName(), args), this);
	}
}
