/*
 * Loads a podcast cover bitmap off the main thread and also builds a blurred copy of it.
 * doInBackground reads the cover from a local path derived from its URL, downloading it there
 * first when the file is absent. It then decodes the file at its original size or scaled to the
 * size passed in. The blurred copy is held in a field and handed, with the cover, to the weakly
 * held callbacks in onPostExecute, after onPreExecute has notified them first. Any failure or
 * cancellation yields a null cover.
 */
package com.wellario.modules.podcast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.wellario.util.ImageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class PodcastCoverLoadTask extends AsyncTask<String, Void, Bitmap> {
  /**
   * Sentinel for mSize: decode the file as is instead of through ImageUtil.decodeExternalBitmap,
   * and base the blur's reduced size on the bitmap's own dimensions.
   */
  public static final int ORIGINAL_SIZE = -1;

  public interface TaskCallbacks {
    public void onPodcastCoverPreExecute();

    public void onPodcastCoverPostExecute(Bitmap coverBitmap, Bitmap blurredCoverBitmap);
  }

  /**
   * Held weakly so the task does not keep the callback owner alive; if it has been collected, the
   * pre and post notifications are silently skipped.
   */
  private WeakReference<TaskCallbacks> mWeakTaskCallbacks;
  /**
   * Set only in doInBackground, after a cover decodes and the task is not cancelled; otherwise it
   * stays null and is passed on as null.
   */
  private Bitmap mBlurredBitmap;
  private int mSize;

  /**
   * @param size either original image size or size the bitmap to.
   */
  public PodcastCoverLoadTask(int size) {
    mSize = size;
  }

  public void setTaskCallbacks(TaskCallbacks callbacks) {
    mWeakTaskCallbacks = new WeakReference<TaskCallbacks>(callbacks);
  }

  @Override
  protected void onPreExecute() {
    if (mWeakTaskCallbacks != null) {
      final TaskCallbacks taskCallbacks = mWeakTaskCallbacks.get();
      if (taskCallbacks != null) taskCallbacks.onPodcastCoverPreExecute();
    }
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    Bitmap coverBitmap;

    try {
      String coverImageUrlString = params[0];
      String coverImagePath = PodcastUtil.getCoverImagePath(coverImageUrlString);

      File localImageFile = new File(coverImagePath);

      if (!localImageFile.exists()) {
        boolean downloaded = false;
        URL coverImageUrl = new URL(coverImageUrlString);

        HttpURLConnection conn = (HttpURLConnection) coverImageUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.connect();
        int response = conn.getResponseCode();
        // Any answer other than 200 ends the task with no file written and no cover.
        if (response != HttpURLConnection.HTTP_OK) {
          conn.disconnect();
          return null;
        }

        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
          // the file is made only once the server answers, so a failed connection leaves none to be taken for the cover
          out = new BufferedOutputStream(new FileOutputStream(localImageFile));
          in = new BufferedInputStream(coverImageUrl.openStream());

          byte[] data = new byte[4096];
          int count;

          while ((count = in.read(data)) > -1) {
            out.write(data, 0, count);
            // Cancelling mid-download leaves downloaded false, so the finally block deletes the
            // partial file.
            if (isCancelled()) return null;
          }

          // Set before closing, so a complete file survives even if a later step throws; only an
          // incomplete transfer is deleted.
          downloaded = true;

          out.close();
          // Nulling each closed resource keeps the finally block from closing it a second time.
          out = null;
          in.close();
          in = null;

          conn.disconnect();
          conn = null;

          if (isCancelled()) return null;

          if (mSize == ORIGINAL_SIZE)
            coverBitmap = BitmapFactory.decodeFile(localImageFile.getAbsolutePath());
          else
            coverBitmap = ImageUtil.decodeExternalBitmap(localImageFile.getAbsolutePath(), mSize);
        } catch (IOException e) {
          coverBitmap = null;
        } finally {
          if (!downloaded) {
            localImageFile.delete();
          }

          if (out != null) {
            try {
              out.close();
            } catch (IOException ignored) {
            }
          }
          if (in != null) {
            try {
              in.close();
            } catch (IOException ignored) {
            }
          }
          if (conn != null) {
            conn.disconnect();
          }
        }
      } else {
        if (mSize == ORIGINAL_SIZE)
          coverBitmap = BitmapFactory.decodeFile(localImageFile.getAbsolutePath());
        else
          coverBitmap = ImageUtil.decodeExternalBitmap(localImageFile.getAbsolutePath(), mSize);
      }

      // A cancelled task drops even a decoded cover, and no blurred copy is made.
      if (isCancelled()) coverBitmap = null;
      else if (coverBitmap != null) {
        // Blurring a shrunken copy is cheaper: a 600x600 original becomes 100x100 before fastBlur,
        // and with mSize 300 the copy is 50x50.
        int scaleDivisor = 6;
        Bitmap reducedBitmap;
        if (mSize == ORIGINAL_SIZE)
          reducedBitmap = ImageUtil.getScaledBitmap(coverBitmap, coverBitmap.getWidth() / scaleDivisor, coverBitmap.getHeight() / scaleDivisor, false);
        else
          reducedBitmap = ImageUtil.getScaledBitmap(coverBitmap, mSize / scaleDivisor, mSize / scaleDivisor, false);
        mBlurredBitmap = ImageUtil.fastBlur(reducedBitmap, 5);
      }
    } catch (IOException | OutOfMemoryError e) {
      coverBitmap = null;
    }

    return coverBitmap;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    // Runs on the main thread, with a null bitmap when loading or decoding failed; after a cancel
    // AsyncTask calls onCancelled instead.
    if (mWeakTaskCallbacks != null) {
      final TaskCallbacks taskCallbacks = mWeakTaskCallbacks.get();
      if (taskCallbacks != null) taskCallbacks.onPodcastCoverPostExecute(bitmap, mBlurredBitmap);
    }
  }
}
