// Stand-in for bitmapfun's ImageFetcher (Android's "Displaying Bitmaps Efficiently" sample, not served by any
// registry here), written from its callers: loads an image URL into an ImageView in the background (memory cache,
// then disk cache, then HTTP), decoded no larger than the fetcher's image size, showing the loading image meanwhile.
package com.google.android.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageFetcher {
	protected final Context mContext;
	protected final int mImageSize;
	private int mLoadingImageResId;
	private ImageCache mImageCache;
	private final Map<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context.getApplicationContext();
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	/**
	 * Gives the fetcher its cache. The original keeps it in a retained fragment of fragmentManager across
	 * configuration changes; this stand-in opens a new one (its disk part is shared by folder).
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Shows the image at url in imageView: at once from memory, else in the background.
	 */
	public void loadImage(String url, ImageView imageView) {
		BitmapWorkerTask running = mTasks.get(imageView);
		if (running != null) {
			if (running.mUrl.equals(url)) {
				return;
			}
			running.cancel(true);
			mTasks.remove(imageView);
		}
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mLoadingImageResId != 0) {
			imageView.setImageResource(mLoadingImageResId);
		} else {
			imageView.setImageBitmap(null);
		}
		BitmapWorkerTask task = new BitmapWorkerTask(url, imageView);
		mTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	public void flushCache() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	/**
	 * Downloads the image at url and decodes it no larger than the image size; null when that fails.
	 * Runs in the background.
	 */
	protected Bitmap processBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return decodeSampledBitmap(bytes.toByteArray(), mImageSize);
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Bitmap decodeSampledBitmap(byte[] data, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null || bitmap.getWidth() <= size && bitmap.getHeight() <= size) {
			return bitmap;
		}
		float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		final String mUrl;
		private final ImageView mImageView;

		BitmapWorkerTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(mUrl) : null;
			if (bitmap == null && !isCancelled()) {
				bitmap = processBitmap(mUrl);
			}
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mTasks.get(mImageView) == this) {
				mTasks.remove(mImageView);
				if (bitmap != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
