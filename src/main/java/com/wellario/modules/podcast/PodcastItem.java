package com.wellario.modules.podcast;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.wellario.seattleclouds.App;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * One episode of a podcast feed (an RSS item with its enclosure).
 * Items are equal when they have the same media url, so that they are found again after the feed is reloaded.
 */
public class PodcastItem implements Serializable {
	/**
	 * Saved inside PodcastInfo and passed between pages in Bundles, so all fields must stay
	 * serializable.
	 */
	private static final long serialVersionUID = 0L;

	public String title;
	public String description;
	public Date publishedDate;
	public String category;
	/** The enclosure: the episode's media file on the server */
	public String mediaUrl;
	public String mediaType;
	/** What to play: the downloaded file when there is one, else mediaUrl (see updateMediaUri) */
	public String mediaUri;
	public String imageUrl;
	/** The feed this item came from and that feed's image */
	public String podcastUrl;
	public String podcastImageUrl;
	/** The last download error, or null */
	public String error;

	public String getFormattedDate(Context context) {
		return publishedDate != null ? android.text.format.DateFormat.getMediumDateFormat(context).format(publishedDate) : "";
	}

	/**
	 * The item's own image, else its podcast's.
	 */
	public String getAnyImageUrl() {
		return imageUrl != null ? imageUrl : podcastImageUrl;
	}

	/**
	 * Where the media file is kept once downloaded: the app's external files dir (its files dir without one).
	 */
	public String getLocalFilePath() {
		// External storage can be unavailable (null); the internal files dir is used then, so an
		// item's path can change between calls.
		File dir = App.getContext().getExternalFilesDir(null);
		if (dir == null) {
			dir = App.getContext().getFilesDir();
		}
		dir = new File(dir, "podcast");
		dir.mkdirs();
		// mediaUrl must not be null here. The url's extension is kept, e.g. ".../ep1.mp3" gives
		// "<hash>.mp3"; a url without one gives the bare hash.
		String extension = MimeTypeMap.getFileExtensionFromUrl(mediaUrl);
		return new File(dir, PodcastUtil.hash(mediaUrl) + (extension.length() > 0 ? "." + extension : "")).getAbsolutePath();
	}

	/**
	 * True when the media file is complete on the device (downloads are written elsewhere and moved here when done).
	 */
	public boolean isDownloaded() {
		return mediaUrl != null && new File(getLocalFilePath()).isFile();
	}

	public void updateMediaUri() {
		mediaUri = isDownloaded() ? Uri.fromFile(new File(getLocalFilePath())).toString() : mediaUrl;
	}

	@Override
	public boolean equals(Object o) {
		// Only the media url counts, so an item from a reloaded feed matches the same episode in
		// PodcastDownloadService's map.
		return o instanceof PodcastItem && mediaUrl != null && mediaUrl.equals(((PodcastItem) o).mediaUrl);
	}

	@Override
	public int hashCode() {
		return mediaUrl != null ? mediaUrl.hashCode() : 0;
	}
}
