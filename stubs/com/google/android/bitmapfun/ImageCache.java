// Stand-in for bitmapfun's ImageCache (Android's "Displaying Bitmaps Efficiently" sample, not served by any registry
// here), written from its callers: a memory cache of bitmaps in front of a disk cache of image files under a folder
// of the app's cache dir.
package com.google.android.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {
	private static final int COMPRESS_QUALITY = 70;

	private final ImageCacheParams mParams;
	private final LruCache<String, Bitmap> mMemoryCache;

	public static class ImageCacheParams {
		public int memCacheSize = 5 * 1024; // KB
		public File diskCacheDir;
		public boolean diskCacheEnabled = true;
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		/** This stand-in keeps no pool of reusable bitmaps: nothing else to clear */
		public boolean clearReusableBitmapsOnClearCache;

		/**
		 * @param diskCacheDirectoryName the disk cache's folder, inside the app's cache dir
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * Sizes the memory cache as a share (0.01 to 0.8) of the memory the app may use.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * The bitmap stored on disk for key, or null.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		if (!mParams.diskCacheEnabled) {
			return null;
		}
		File file = getDiskCacheFile(key);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * Keeps the bitmap in memory and, when enabled and not there yet, on disk.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		if (mParams.diskCacheEnabled && !getDiskCacheFile(key).exists() && (mParams.diskCacheDir.isDirectory() || mParams.diskCacheDir.mkdirs())) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(getDiskCacheFile(key));
				bitmap.compress(mParams.compressFormat, COMPRESS_QUALITY, out);
			} catch (IOException e) {
				getDiskCacheFile(key).delete();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Empties the memory cache and deletes the disk cache's files.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		File[] files = mParams.diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Disk writes are made when a bitmap is added: nothing is left to write.
	 */
	public void flush() {
	}

	/**
	 * Releases the memory cache; the disk cache stays for the next use.
	 */
	public void close() {
		mMemoryCache.evictAll();
	}

	private File getDiskCacheFile(String key) {
		String name;
		try {
			name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))).toString(16);
		} catch (NoSuchAlgorithmException | IOException e) {
			name = String.valueOf(key.hashCode());
		}
		return new File(mParams.diskCacheDir, name);
	}
}
