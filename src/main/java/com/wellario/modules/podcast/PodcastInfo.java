package com.wellario.modules.podcast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A podcast feed: its channel and its items grouped into categories.
 */
public class PodcastInfo implements Serializable {
	/**
	 * Kept on disk with Java serialization; after an incompatible change to the fields, old copies
	 * fail to read and load returns null.
	 */
	private static final long serialVersionUID = 0L;

	public String url;
	public String title;
	public String imageUrl;
	public ArrayList<PodcastCategory> categories = new ArrayList<PodcastCategory>();

	/**
	 * Package-private for PodcastUtil, which sets it from the channel's lastBuildDate, else its
	 * pubDate; null when neither parses.
	 */
	Date lastBuildDate;

	public Date getLastBuildDate() {
		return lastBuildDate;
	}

	/**
	 * The copy of the feed kept on the device by the last network load, or null.
	 */
	public static PodcastInfo load(String url) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(PodcastUtil.getPodcastInfoPath(url)));
			return (PodcastInfo) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Keeps this copy for load(url); a feed that can't be kept is still shown, so failures are ignored.
	 */
	void save() {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(PodcastUtil.getPodcastInfoPath(url)));
			out.writeObject(this);
		} catch (IOException e) {
			// OK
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
