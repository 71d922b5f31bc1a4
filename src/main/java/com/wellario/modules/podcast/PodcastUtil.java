package com.wellario.modules.podcast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.wellario.seattleclouds.App;
import com.wellario.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Loads podcast feeds and works out where their copies, covers and downloads are kept.
 */
public class PodcastUtil {
	/** RSS dates (RFC 822), with and without the day's name */
	private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z"};

	/**
	 * Loads the RSS 2.0 feed at url and keeps a copy for PodcastInfo.load. Items are grouped into categories by their
	 * category; an item without one is a category of its own, unless no item has one: then all items are one category.
	 */
	public static PodcastInfo loadPodcastInfo(String url) throws IOException, XPathExpressionException,
			ParserConfigurationException, SAXException {
		Document document;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 10 s to connect and 10 s per read; a stalled server fails the load with an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int response = connection.getResponseCode();
			// Any response but 200 is an error rather than a page to parse.
			if (response != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + response + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		Node channel = (Node) xpath.evaluate("/rss/channel", document, XPathConstants.NODE);
		// Well-formed XML without /rss/channel, such as an Atom feed, is rejected.
		if (channel == null) {
			throw new SAXException("Not an RSS 2.0 feed: " + url);
		}
		PodcastInfo info = new PodcastInfo();
		info.url = url;
		info.title = text(xpath, "title", channel);
		info.imageUrl = text(xpath, "image/url", channel);
		if (info.imageUrl == null) {
			// The default parser isn't namespace-aware, so the prefixed name is matched as
			// written.
			info.imageUrl = text(xpath, "*[name()='itunes:image']/@href", channel);
		}
		info.lastBuildDate = parseDate(text(xpath, "lastBuildDate", channel));
		if (info.lastBuildDate == null) {
			info.lastBuildDate = parseDate(text(xpath, "pubDate", channel));
		}

		ArrayList<PodcastItem> items = new ArrayList<PodcastItem>();
		boolean anyCategory = false;
		NodeList itemNodes = (NodeList) xpath.evaluate("item", channel, XPathConstants.NODESET);
		for (int i = 0; i < itemNodes.getLength(); i++) {
			Node node = itemNodes.item(i);
			PodcastItem item = new PodcastItem();
			item.mediaUrl = text(xpath, "enclosure/@url", node);
			if (item.mediaUrl == null) {
				// Nothing to play or download: not an episode
				continue;
			}
			item.mediaType = text(xpath, "enclosure/@type", node);
			item.title = text(xpath, "title", node);
			item.description = text(xpath, "description", node);
			item.publishedDate = parseDate(text(xpath, "pubDate", node));
			item.category = text(xpath, "category", node);
			item.imageUrl = text(xpath, "*[name()='itunes:image']/@href", node);
			item.podcastUrl = url;
			// Copied into each item, as items are shown and passed on without their PodcastInfo.
			item.podcastImageUrl = info.imageUrl;
			item.updateMediaUri();
			anyCategory |= item.category != null;
			items.add(item);
		}

		LinkedHashMap<String, PodcastCategory> namedCategories = new LinkedHashMap<String, PodcastCategory>();
		for (PodcastItem item : items) {
			// Without any category all items are one; else an item without one is a category of its own (name null)
			String name = anyCategory ? item.category : "";
			PodcastCategory category = name != null ? namedCategories.get(name) : null;
			if (category == null) {
				category = new PodcastCategory();
				// E.g. categories "News", none, "News" give "News" with two items and one category
				// titled after the middle item; no categories at all give one titled after the
				// feed.
				category.title = name == null ? item.title : anyCategory ? name : info.title;
				info.categories.add(category);
				if (name != null) {
					namedCategories.put(name, category);
				}
			}
			category.items.add(item);
			// The newest dated item wins; an undated one is kept only until a dated item comes.
			if (category.lastPodcastItem == null || item.publishedDate != null
					&& (category.lastPodcastItem.publishedDate == null || item.publishedDate.after(category.lastPodcastItem.publishedDate))) {
				category.lastPodcastItem = item;
			}
		}

		// Saved only after a complete parse, so a failed load leaves the previous copy for
		// PodcastInfo.load.
		info.save();
		return info;
	}

	/**
	 * The text the expression finds from node, trimmed, or null when there is none.
	 */
	private static String text(XPath xpath, String expression, Node node) throws XPathExpressionException {
		String text = xpath.evaluate(expression, node);
		// evaluate gives "" when nothing matches; that and whitespace-only text both count as
		// missing.
		return StringUtil.isNullOrWhitespace(text) ? null : text.trim();
	}

	private static Date parseDate(String text) {
		if (text != null) {
			for (String format : DATE_FORMATS) {
				try {
					// Locale.US because RSS day and month names are English whatever the device's
					// language; a new format each time, as SimpleDateFormat isn't thread-safe.
					return new SimpleDateFormat(format, Locale.US).parse(text);
				} catch (ParseException e) {
					// try the next format
				}
			}
		}
		return null;
	}

	/**
	 * Where PodcastState keeps the downloads of the feed at podcastUrl.
	 */
	public static String getDownloadsInfoPath(String podcastUrl) {
		return file(App.getContext().getFilesDir(), "podcast", hash(podcastUrl) + ".downloads");
	}

	/**
	 * Where the cover image at imageUrl is kept; a feed without one (null) gets a path that no download fills.
	 */
	public static String getCoverImagePath(String imageUrl) {
		return file(App.getContext().getCacheDir(), "podcast/covers", hash(String.valueOf(imageUrl)));
	}

	/**
	 * Where the copy of the feed at url is kept (see PodcastInfo.load).
	 */
	static String getPodcastInfoPath(String url) {
		return file(App.getContext().getCacheDir(), "podcast/feeds", hash(url));
	}

	private static String file(File base, String dirName, String name) {
		File dir = new File(base, dirName);
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}

	/**
	 * A file name for the given url.
	 */
	static String hash(String text) {
		try {
			// Hex of the MD5 digest; leading zeros are dropped, so names have up to 32 digits.
			// text must not be null.
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).toString(16);
		} catch (NoSuchAlgorithmException | IOException e) {
			// Java requires MD5 and UTF-8, so this only keeps the method from throwing.
			return Integer.toHexString(text.hashCode());
		}
	}

	public static void sharePodcast(Activity activity, PodcastInfo podcastInfo) {
		share(activity, podcastInfo.title, podcastInfo.url);
	}

	public static void sharePodcastItem(Activity activity, PodcastItem item) {
		share(activity, item.title, item.mediaUrl);
	}

	private static void share(Activity activity, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title != null ? title + "\n" + url : url);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Plays the item in the device's player: its downloaded file, or else its media on the server.
	 */
	public static void showPodcastPlayer(Activity activity, PodcastItem item) {
		// Refreshed, as the file may have been downloaded or deleted since the item was loaded.
		item.updateMediaUri();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(item.mediaUri), item.mediaType != null ? item.mediaType : "audio/*");
		activity.startActivity(intent);
	}
}
