package com.wellario.modules.podcast;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.bitmapfun.ImageFetcher;
import com.wellario.util.ImageUtil;

/**
 * Loads podcast and episode images into list rows.
 */
public class PodcastImageFetcher extends ImageFetcher {
	private final boolean mBlurred;

	/**
	 * @param blurred true to show the images blurred, as the podcast header's background
	 */
	public PodcastImageFetcher(Context context, int imageSize, boolean blurred) {
		super(context, imageSize);
		mBlurred = blurred;
	}

	@Override
	protected Bitmap processBitmap(String url) {
		// A failed load (null) is returned as is; only decoded bitmaps are blurred.
		Bitmap bitmap = super.processBitmap(url);
		return mBlurred && bitmap != null ? ImageUtil.fastBlur(bitmap, 5) : bitmap;
	}
}
