package com.wellario.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageUtil {
	/**
	 * Decodes the image file so that neither side is larger than size.
	 */
	public static Bitmap decodeExternalBitmap(String path, int size) {
		// The same bound on both sides, so the longer side ends up at most size.
		return getScaledExternalBitmap(path, size, size, true);
	}

	public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
		// createScaledBitmap rejects sizes below 1. Clamping keeps a thin image from throwing,
		// e.g. a 1000x1 image at scale 0.3 would round its height to 0.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), filter);
	}

	/**
	 * Decodes the image file and scales it, keeping its proportions, to fit in width x height.
	 */
	public static Bitmap getScaledExternalBitmap(String path, int width, int height, boolean filter) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Non-positive bounds mean the file is missing or could not be decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Picks the largest power-of-two sample that still leaves both sides at least width x
		// height. Example: 4000x3000 into 512x512 stops at 4, about 1000x750.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		// The second pass decodes the pixels at that sample size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// The smaller ratio keeps proportions inside the box. For 1000x750 into 512x512 it is
		// 0.512, giving 512x384.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Never upscales: a smaller image is returned as decoded.
		if (scale >= 1) {
			return bitmap;
		}
		return getScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), filter);
	}

	/**
	 * Rotates the bitmap decoded from path as the file's EXIF orientation says.
	 */
	public static Bitmap correctImageOrientation(String path, Bitmap bitmap) {
		int degrees;
		try {
			// A missing tag reads as normal and leaves the bitmap as is.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
				// Any other orientation value returns the bitmap unchanged.
				default:
					return bitmap;
			}
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtered rotation. For 90 and 270 degrees, width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Blurs a copy of the bitmap: a box blur of the given radius, run horizontally and then vertically.
	 */
	public static Bitmap fastBlur(Bitmap bitmap, int radius) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Stride equals width, so the rows are packed with no padding.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] buffer = new int[pixels.length];
		// Horizontal pass: lines are rows, starting at y * width with step 1. The second pass
		// swaps the roles: lines are columns, starting at x with step width, and the result goes
		// back into pixels.
		boxBlur(pixels, buffer, width, height, radius, 1, width);
		boxBlur(buffer, pixels, height, width, radius, width, 1);
		// ARGB_8888 whatever the source config, since pixels holds ARGB ints.
		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	/**
	 * Averages each pixel of each line with its neighbours within radius along the line.
	 * A line of length pixels starts at line * lineStep; its pixels are step apart.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, so border pixels average fewer neighbours,
				// and count keeps the mean right. Example: radius 2 at i = 0 averages 3 pixels.
				// Cost is about length * (2 * radius + 1) reads per line.
				for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
					int pixel = in[start + j * step];
					// An unsigned shift keeps alpha within 0..255 instead of going negative for
					// opaque pixels.
					a += pixel >>> 24;
					r += (pixel >> 16) & 0xff;
					g += (pixel >> 8) & 0xff;
					b += pixel & 0xff;
					count++;
				}
				// Integer division truncates. Each mean stays within 0..255, so repacking never
				// spills into the next channel.
				out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
			}
		}
	}
}
