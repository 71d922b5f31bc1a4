package com.wellario.modules.podcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellario.modules.podcast.download.PodcastDownloadService;
import com.wellario.modules.podcast.download.PodcastDownloadsActivity;
import com.wellario.modules.podcast.download.PodcastDownloadsFragment;
import com.wellario.modules.podcast.multi.MultiPodcastFeedLoadTask;
import com.wellario.modules.podcast.multi.MultiPodcastFragment;
import com.wellario.modules.podcast.multi.download.MultiPodcastDownloadsFragment;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCPageFragmentActivity;
import com.wellario.seattleclouds.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs podcast pages against a local HTTP server that serves a feed, a cover and media that
 * succeed, answer 404, stall or cut off.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	/**
	 * 20000 bytes. The slow and cut responses announce twice this length.
	 */
	private static final byte[] MEDIA = new byte[20000];

	private HttpServer mServer;
	private String mBase;
	private String mFeed;
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
	/** /slow... media send half their bytes, then the rest once released */
	private final CountDownLatch mRelease = new CountDownLatch(1);
	/** Paths whose requests are answered by closing the connection */
	private final Set<String> mDropped = ConcurrentHashMap.newKeySet();

	@Before
	public void setUp() throws IOException {
		// Refilled in every setUp with the same value.
		Arrays.fill(MEDIA, (byte) 7);
		// Port 0 lets the OS pick a free port, which mBase then reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::serve);
		// A cached pool, so a stalled /slow response does not block other requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mFeed = mBase + "/feed";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		// A real 60x60 PNG, so the cover decodes into a BitmapDrawable.
		mFiles.put("/cover.png", png.toByteArray());
		mFiles.put("/ok.mp3", MEDIA);
		// Ok has no category, Missing answers 404, Slow and Slow two stall half way, and Cut
		// closes half way. Days 1 to 5 set the pubDates.
		serveFeed("/feed", "Tech Talk", item("Ok", 1, null, "/ok.mp3"), item("Missing", 2, "News", "/missing.mp3"),
				item("Slow", 3, "News", "/slow.mp3"), item("Slow two", 4, null, "/slow2.mp3"), item("Cut", 5, "Extra", "/cut.mp3"));
	}

	@After
	public void tearDown() throws InterruptedException {
		// Releases any stalled /slow response first, so background work can finish before the
		// server stops.
		mRelease.countDown();
		Start.waitForBackgroundWork();
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = mFiles.get(path);
		OutputStream out = exchange.getResponseBody();
		// Dropped paths are closed without headers, so the client's request fails.
		if (mDropped.contains(path)) {
			exchange.close();
			return;
		}
		// Both announce 40000 bytes and send 20000. /slow sends the rest once released, /cut never
		// does.
		if (path.startsWith("/slow") || path.startsWith("/cut")) {
			exchange.sendResponseHeaders(200, 2 * MEDIA.length);
			out.write(MEDIA);
			out.flush();
			try {
				// await gives false after 20 s, leaving the response short like /cut.
				if (path.startsWith("/slow") && mRelease.await(20, TimeUnit.SECONDS)) {
					out.write(MEDIA);
				}
			} catch (InterruptedException ignored) {
			}
		} else {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/**
	 * serveFeed replaces BASE with the server address. A null category leaves out the tag.
	 */
	private static String item(String title, int day, String category, String media) {
		return "<item><title>" + title + "</title><description>About " + title + "</description><pubDate>" + day
				+ " May 2024 10:00:00 +0000</pubDate>" + (category != null ? "<category>" + category + "</category>" : "")
				+ "<enclosure url=\"BASE" + media + "\" type=\"audio/mpeg\"/></item>";
	}

	private void serveFeed(String path, String title, String... items) {
		// The channel image points at /cover.png. Replacing this body changes what the next load
		// sees.
		mFiles.put(path, ("<rss version=\"2.0\"><channel><title>" + title + "</title><image><url>BASE/cover.png</url></image>"
				+ String.join("", items) + "</channel></rss>").replace("BASE", mBase).getBytes());
	}

	/**
	 * Searches every category and fails the test when no item has the title.
	 */
	private PodcastItem episode(String title) throws Exception {
		for (PodcastCategory category : PodcastUtil.loadPodcastInfo(mFeed).categories) {
			for (PodcastItem item : category.items) {
				if (title.equals(item.title)) {
					return item;
				}
			}
		}
		throw new AssertionError(title);
	}

	private static SCPageFragmentActivity open(Class<?> page, String key, Serializable value) throws InterruptedException {
		Bundle args = new Bundle();
		args.putSerializable(key, value);
		return Start.open(new FragmentInfo(page.getName(), args));
	}

	private static <T> T page(Activity activity) {
		// Unchecked cast: the caller's variable type picks the fragment class.
		return (T) ((SCPageFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("page");
	}

	/** The next page the activity opened: its fragment class and arguments */
	private static FragmentInfo nextPage(Activity activity) {
		// Consumes the next started activity, so each call sees the following one.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO);
	}

	private static Intent nextShared(Activity activity) {
		// Shares go through a chooser, and the share Intent itself is its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only visible, non-empty TextViews, in depth-first order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** A list's rows as its adapter makes them */
	private static List<View> rows(ListFragment fragment) {
		List<View> rows = new ArrayList<>();
		ListView list = fragment.getListView();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter, not the attached children, so off-screen rows count
			// too.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The rows' titles */
	private static List<String> titles(ListFragment fragment) {
		List<String> titles = new ArrayList<>();
		for (View row : rows(fragment)) {
			titles.add(((TextView) row.findViewById(R.id.textView)).getText().toString());
		}
		return titles;
	}

	private static ListFragment tab(Activity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.downloads_pager);
		// instantiateItem returns the fragment already made for that position, or makes it.
		return (ListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
	}

	private static ActionMode longPress(ListFragment fragment, int position) throws Exception {
		ListView list = fragment.getListView();
		// Calls the listener directly, then reads the action mode from the fragment's private
		// mActionMode.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Field field = fragment.getClass().getDeclaredField("mActionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(fragment);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to about 10 s, running the main looper between polls so posted work is
		// seen.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void pull(View view) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// A downward drag from y 20 to y 300 at x 50, which triggers pull to refresh.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, action == MotionEvent.ACTION_DOWN ? 20 : 300, 0));
		}
	}

	@Test
	public void podcastPageShowsTheFeedRefreshesAndOpensPages() throws Exception {
		Activity activity = open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mFeed);
		PodcastFragment page = page(activity);
		assertEquals("Podcast", ((SCPageFragmentActivity) activity).getSupportActionBar().getTitle());
		// The header shows the feed title. A one-item category shows its item (Cut, not Extra),
		// and News shows its name.
		assertEquals(Arrays.asList("Tech Talk", "Ok", "News", "Slow two", "Cut"), titles(page));
		View header = page.getListView().getAdapter().getView(0, null, page.getListView());
		assertTrue(((ImageView) header.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) header.findViewById(R.id.backgroundImageView)).getDrawable() instanceof BitmapDrawable);
		// Position 0 is the header, so position 2 is News with its two items.
		page.getListView().performItemClick(null, 2, 2);
		FragmentInfo categoryPage = nextPage(activity);
		assertEquals(PodcastCategoryListFragment.class.getName(), categoryPage.fragmentClassName);
		assertEquals(2, ((PodcastCategory) categoryPage.args.getSerializable("ARG_CATEGORY_ITEM")).items.size());

		// No item has a category now, so the items are listed themselves, and position 2 below is
		// Fresh.
		serveFeed("/feed", "Tech Talk", item("Ok", 1, null, "/ok.mp3"), item("Fresh", 6, null, "/fresh.mp3"));
		pull(activity.findViewById(R.id.ptr_layout));
		Start.waitForBackgroundWork();
		assertEquals(Arrays.asList("Tech Talk", "Ok", "Fresh"), titles(page));

		// Downloads opens PodcastDownloadsActivity with the feed URL.
		shadowOf(activity).clickMenuItem(R.id.downloads);
		Intent downloads = shadowOf(activity).getNextStartedActivity();
		assertEquals(PodcastDownloadsActivity.class.getName(), downloads.getComponent().getClassName());
		FragmentInfo downloadsPage = downloads.getParcelableExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO);
		assertEquals(PodcastDownloadsFragment.class.getName(), downloadsPage.fragmentClassName);
		assertEquals(mFeed, downloadsPage.args.getString(PodcastDownloadsFragment.ARG_PODCAST_URL));
		shadowOf(activity).clickMenuItem(R.id.share);
		assertTrue(nextShared(activity).getStringExtra(Intent.EXTRA_TEXT).contains(mFeed));

		page.getListView().performItemClick(null, 2, 2);
		FragmentInfo itemPage = nextPage(activity);
		assertEquals(PodcastItemInfoFragment.class.getName(), itemPage.fragmentClassName);
		assertEquals("Fresh", ((PodcastItem) itemPage.args.getSerializable("ARG_PODCAST_ITEM")).title);
	}

	@Test
	public void podcastPageToastsWhatWentWrong() throws Exception {
		// Served with status 200, so it fails as a parse error, not a network error.
		mFiles.put("/bad", "not a feed".getBytes());
		open(MultiPodcastFragment.class, MultiPodcastFragment.ARG_PODCAST_FEED_URL_LIST, new ArrayList<>(Arrays.asList(mBase + "/bad")));
		assertEquals("The podcast feed could not be read.", ShadowToast.getTextOfLatestToast());
		// The reset keeps the next assertion from passing on the old toast.
		ShadowToast.reset();
		open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mBase + "/bad");
		assertEquals("The podcast feed could not be read.", ShadowToast.getTextOfLatestToast());
		// /none answers 404, which is reported as a network error.
		open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mBase + "/none");
		assertEquals("A network error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// With no active network, the page says so instead.
		open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mBase + "/none");
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedLoadErrorsReachTheListenerOnTheMainThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Boolean> onMainThread = new ArrayList<>();
		// Both tasks hit a 404 and must report it on the main looper, one flag per call.
		new PodcastFeedLoadTask(activity, new PodcastFeedLoadTask.TaskListener() {
			public void onPreFeedLoad() {
			}

			public void onPostFeedLoad(PodcastInfo podcastInfo, boolean isLocalData) {
			}

			public void onFeedLoadError(String error) {
				onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}
		}, false).execute(mBase + "/none");
		new MultiPodcastFeedLoadTask(activity, new MultiPodcastFeedLoadTask.TaskListener() {
			public void onPreFeedLoad() {
			}

			public void onFeedLoadError(String error) {
				onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}

			public void onPostFeedLoad(ArrayList<PodcastInfo> podcastInfoList, boolean isLocalCache) {
			}
		}, false).execute(mBase + "/none");
		Start.waitForBackgroundWork();
		assertEquals(Arrays.asList(true, true), onMainThread);
	}

	@Test
	public void coverIsDownloadedAgainAfterAFailedConnection() throws Exception {
		// The first cover request is dropped. The second open must fetch the cover again and store
		// the full bytes.
		mDropped.add("/cover.png");
		open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mFeed);
		mDropped.clear();
		open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mFeed);
		File cover = new File(PodcastUtil.getCoverImagePath(mBase + "/cover.png"));
		assertArrayEquals(mFiles.get("/cover.png"), Files.readAllBytes(cover.toPath()));
	}

	@Test
	public void podcastPageRefreshStopsTheOldHeadersCoverLoading() throws Exception {
		Activity activity = open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mFeed);
		PodcastFragment page = page(activity);
		ListView list = page.getListView();
		byte[] feed = mFiles.get("/feed");
		// Refreshes to a cover that stalls, waits for its progress bar, then refreshes back.
		// Releasing the stall afterwards must not replace the cover now shown.
		mFiles.put("/feed", new String(feed).replace("/cover.png", "/slow-cover.png").getBytes());
		pull(activity.findViewById(R.id.ptr_layout));
		waitUntil(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
		mFiles.put("/feed", feed);
		pull(activity.findViewById(R.id.ptr_layout));
		waitUntil(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		ImageView cover = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView);
		Drawable shown = cover.getDrawable();
		mRelease.countDown();
		Start.waitForBackgroundWork();
		assertSame(shown, cover.getDrawable());
	}

	@Test
	public void podcastPageShowsTheCachedFeedWhenTheNetworkFails() throws Exception {
		open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mFeed);
		// The second open cannot reach the server and must show the first load's cached feed
		// without a toast.
		mServer.stop(0);
		PodcastFragment page = page(open(PodcastFragment.class, PodcastFragment.ARG_PODCAST_FEED_URL, mFeed));
		assertEquals(Arrays.asList("Tech Talk", "Ok", "News", "Slow two", "Cut"), titles(page));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void categoriesGroupItemsByCategoryOrAllWhenNoneHasOne() throws Exception {
		PodcastInfo info = PodcastUtil.loadPodcastInfo(mFeed);
		assertEquals(4, info.categories.size());
		// Each entry is a category title followed by its items. An item without a category gets
		// one of its own named after it. lastPodcastItem is Slow (day 3), not Missing (day 2).
		String[][] expected = {{"Ok", "Ok"}, {"News", "Missing", "Slow"}, {"Slow two", "Slow two"}, {"Extra", "Cut"}};
		for (int i = 0; i < expected.length; i++) {
			PodcastCategory category = info.categories.get(i);
			assertEquals(expected[i][0], category.title);
			assertEquals(expected[i].length - 1, category.items.size());
			for (int j = 1; j < expected[i].length; j++) {
				assertEquals(expected[i][j], category.items.get(j - 1).title);
			}
		}
		assertEquals("Slow", info.categories.get(1).lastPodcastItem.title);

		// Only blank or missing categories: all items go into one category named after the feed.
		// Three is last by date though listed second.
		serveFeed("/feed", "Plain", item("One", 1, null, "/1.mp3"), item("Three", 3, " ", "/3.mp3"), item("Two", 2, null, "/2.mp3"));
		info = PodcastUtil.loadPodcastInfo(mFeed);
		assertEquals(1, info.categories.size());
		assertEquals("Plain", info.categories.get(0).title);
		assertEquals(3, info.categories.get(0).items.size());
		assertEquals("Three", info.categories.get(0).lastPodcastItem.title);
	}

	@Test
	public void multiPodcastPageListsAllFeedsNewestFirst() throws Exception {
		serveFeed("/f1", "Alpha", item("A1", 1, null, "/a1.mp3"));
		// Beta has no image element, so its header shows a placeholder.
		mFiles.put("/f2", ("<rss version=\"2.0\"><channel><title>Beta</title>" + item("B2", 2, null, "/b2.mp3") + "</channel></rss>").replace("BASE", mBase).getBytes());
		// Gamma's only item has no pubDate.
		serveFeed("/f3", "Gamma", "<item><title>G</title><enclosure url=\"BASE/g.mp3\" type=\"audio/mpeg\"/></item>");
		// Feeds are given out of order, and the page sorts them by newest episode.
		ArrayList<String> feeds = new ArrayList<>(Arrays.asList(mBase + "/f2", mBase + "/f3", mBase + "/f1"));
		Activity activity = open(MultiPodcastFragment.class, MultiPodcastFragment.ARG_PODCAST_FEED_URL_LIST, feeds);
		MultiPodcastFragment page = page(activity);
		// undated episodes and feeds go last
		assertEquals(Arrays.asList("B2", "A1", "G"), titles(page).subList(1, 4));
		ViewPager headers = (ViewPager) activity.findViewById(R.id.view_pager);
		// Three headers, but the pager only creates the current one and its neighbour, so texts
		// sees two.
		assertEquals(3, headers.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.circle_indicator).getVisibility());
		assertEquals(Arrays.asList("Beta", "Alpha"), texts(headers));
		for (int i = 0; i < headers.getChildCount(); i++) { // Beta has no cover: its placeholder shows
			assertNotNull(((ImageView) headers.getChildAt(i).findViewById(R.id.imageView)).getDrawable());
		}

		// a refresh that sorts the feeds anew shows each feed's own header
		serveFeed("/f1", "Alpha", item("A1", 1, null, "/a1.mp3"), item("A3", 3, null, "/a3.mp3"));
		// A3 (day 3) makes Alpha the newest feed.
		pull(activity.findViewById(R.id.ptr_layout));
		Start.waitForBackgroundWork();
		assertEquals(Arrays.asList("A3", "B2", "A1", "G"), titles(page).subList(1, 5));
		headers = (ViewPager) activity.findViewById(R.id.view_pager);
		assertEquals(Arrays.asList("Alpha", "Beta"), texts(headers));

		((ViewGroup) headers.getChildAt(0)).getChildAt(0).performClick();
		// The first header is now Alpha's.
		FragmentInfo podcastPage = nextPage(activity);
		assertEquals(PodcastFragment.class.getName(), podcastPage.fragmentClassName);
		assertEquals(mBase + "/f1", podcastPage.args.getString(PodcastFragment.ARG_PODCAST_FEED_URL));
		shadowOf(activity).clickMenuItem(R.id.downloads);
		FragmentInfo downloadsPage = nextPage(activity);
		assertEquals(MultiPodcastDownloadsFragment.class.getName(), downloadsPage.fragmentClassName);
		// The downloads page gets the list as passed, unsorted.
		assertEquals(feeds, downloadsPage.args.getStringArrayList(MultiPodcastDownloadsFragment.ARG_PODCAST_FEED_URL_LIST));
	}

	@Test
	public void categoryPageListsItsItemsAndTheEpisodePagePlaysAndDownloads() throws Exception {
		// Category 1 is News: Missing and Slow.
		Activity activity = open(PodcastCategoryListFragment.class, "ARG_CATEGORY_ITEM", PodcastUtil.loadPodcastInfo(mFeed).categories.get(1));
		PodcastCategoryListFragment category = page(activity);
		assertEquals("News", ((SCPageFragmentActivity) activity).getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Missing", "Slow"), titles(category));
		category.getListView().performItemClick(null, 1, 1);
		assertEquals("Slow", ((PodcastItem) nextPage(activity).args.getSerializable("ARG_PODCAST_ITEM")).title);

		activity = open(PodcastItemInfoFragment.class, "ARG_PODCAST_ITEM", episode("Ok"));
		assertTrue(texts(activity.findViewById(android.R.id.content)).containsAll(Arrays.asList("Ok", "May 1, 2024", "About Ok")));
		activity.findViewById(R.id.play).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(mBase + "/ok.mp3", play.getDataString());
		activity.findViewById(R.id.download).performClick();
		Start.waitForBackgroundWork();
		// The stored item is the one just downloaded.
		PodcastItem downloaded = PodcastState.getState(mFeed).getItems().get(0);
		assertArrayEquals(MEDIA, Files.readAllBytes(new File(downloaded.getLocalFilePath()).toPath()));
		// Download is disabled once done, and play then uses the local file.
		assertFalse(activity.findViewById(R.id.download).isEnabled());
		activity.findViewById(R.id.play).performClick();
		assertEquals("file", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void downloadServiceDownloadsInTheBackgroundCancelsAndDeletes() throws Exception {
		Activity activity = open(PodcastDownloadsFragment.class, PodcastDownloadsFragment.ARG_PODCAST_URL, mFeed);
		PodcastDownloadService service = Start.downloadService;
		int[] changes = {0};
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes[0]++;
			}
		}, new IntentFilter(PodcastDownloadService.getDownloadsChangedAction(activity)));
		PodcastItem ok = episode("Ok"), missing = episode("Missing"), slow = episode("Slow"), slow2 = episode("Slow two");
		// Queued out of order. Ok finishes and Missing fails at once, Slow stalls at 50 %, and
		// Slow two is still listed as ongoing.
		service.downloadItems(Arrays.asList(slow, ok, slow2, missing));
		ListFragment downloading = tab(activity, 1);
		ListView list = downloading.getListView();
		// The first row (Slow) shows its download's progress: half of it, until the server is released
		waitUntil(() -> !service.isDownloading(ok) && !service.isDownloading(missing) && list.getChildCount() == 3
				&& ((ProgressBar) list.getChildAt(0).findViewById(R.id.progressBar)).getProgress() == 50);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
		assertTrue(ok.isDownloaded());
		assertEquals(Arrays.asList(slow, slow2), service.getOngoingDownloads(mFeed));
		// The downloading tab lists ongoing items, then failed ones.
		assertEquals(Arrays.asList("Slow", "Slow two", "Missing"), titles(downloading));

		// Slow two is cancelled before the release, so it must leave neither a file nor a .part
		// file.
		service.cancelDownloads(Arrays.asList(slow2));
		mRelease.countDown();
		Start.waitForBackgroundWork();
		assertTrue(slow.isDownloaded());
		assertFalse(slow2.isDownloaded() || new File(slow2.getLocalFilePath() + ".part").exists());
		service.deleteDownloads(Arrays.asList(ok));
		idle();
		assertFalse(ok.isDownloaded() || PodcastState.getState(mFeed).getItems().contains(ok));
		// The total number of downloads-changed broadcasts. Changing how often the service
		// broadcasts changes it.
		assertEquals(1 + 3 + 1 + 1, changes[0]);
	}

	/**
	 * Shared by the single and multi downloads pages.
	 */
	private void checkDownloadsPage(Class<?> page, String key, Serializable value) throws Exception {
		Activity activity = open(page, key, value);
		PodcastItem missing = episode("Missing");
		Start.downloadService.downloadItems(Arrays.asList(episode("Ok"), missing));
		Start.waitForBackgroundWork();
		assertEquals("Downloaded", ((SCPageFragmentActivity) activity).getSupportActionBar().getTitle());
		ListFragment downloaded = tab(activity, 0), downloading = tab(activity, 1);
		assertEquals(Arrays.asList("Ok"), titles(downloaded));
		downloaded.getListView().performItemClick(null, 0, 0);
		assertEquals("file", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		ActionMode mode = longPress(downloaded, 0);
		assertTrue(mode.getMenu().findItem(R.id.share).isVisible());
		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		idle();
		assertEquals(Arrays.asList(), titles(downloaded));

		((ViewPager) activity.findViewById(R.id.downloads_pager)).setCurrentItem(1);
		assertEquals("Downloaded", ((SCPageFragmentActivity) activity).getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Missing"), titles(downloading));
		rows(downloading).get(0).findViewById(R.id.warningButton).performClick();
		// The failed row's warning shows the stored error.
		assertEquals("HTTP 404 Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		mode = longPress(downloading, 0);
		assertTrue(mode.getMenu().findItem(R.id.retry).isVisible());
		mode.getMenu().performIdentifierAction(R.id.share, 0);
		assertTrue(nextShared(activity).getStringExtra(Intent.EXTRA_TEXT).contains(missing.mediaUrl));
		longPress(downloading, 0).getMenu().performIdentifierAction(R.id.cancel, 0);
		idle();
		assertEquals(Arrays.asList(), titles(downloading));
		// Cancelling a failed item also removes it from the state.
		assertTrue(PodcastState.getState(mFeed).getItems().isEmpty());
	}

	@Test
	public void downloadsPageListsDownloadedAndFailedItemsWithTheirActions() throws Exception {
		checkDownloadsPage(PodcastDownloadsFragment.class, PodcastDownloadsFragment.ARG_PODCAST_URL, mFeed);
	}

	@Test
	public void multiPodcastDownloadsPageListsDownloadedAndFailedItemsWithTheirActions() throws Exception {
		checkDownloadsPage(MultiPodcastDownloadsFragment.class, MultiPodcastDownloadsFragment.ARG_PODCAST_FEED_URL_LIST,
				new ArrayList<>(Arrays.asList(mBase + "/other", mFeed)));
	}

	/** Rows checked while a download ends stay checked on their items, not on their positions */
	private void checkCheckedRowsFollowTheirItems(Class<?> page, String key, Serializable value) throws Exception {
		Activity activity = open(page, key, value);
		PodcastItem slow = episode("Slow"), missing = episode("Missing");
		Start.downloadService.downloadItems(Arrays.asList(slow, missing));
		ListFragment downloading = tab(activity, 1);
		waitUntil(() -> !Start.downloadService.isDownloading(missing) && downloading.getListView().getChildCount() == 2);
		assertEquals(Arrays.asList("Slow", "Missing"), titles(downloading));
		// Missing is checked. When Slow finishes and leaves the tab, the check must move to row 0
		// with its item.
		longPress(downloading, 1);
		mRelease.countDown();
		waitUntil(() -> slow.isDownloaded() && downloading.getListView().getChildCount() == 1);
		assertEquals(Arrays.asList("Missing"), titles(downloading));
		assertEquals(1, downloading.getListView().getCheckedItemCount());
		assertTrue(downloading.getListView().isItemChecked(0));
	}

	@Test
	public void downloadsPageKeepsChecksOnTheirItems() throws Exception {
		checkCheckedRowsFollowTheirItems(PodcastDownloadsFragment.class, PodcastDownloadsFragment.ARG_PODCAST_URL, mFeed);
	}

	@Test
	public void multiPodcastDownloadsPageKeepsChecksOnTheirItems() throws Exception {
		checkCheckedRowsFollowTheirItems(MultiPodcastDownloadsFragment.class, MultiPodcastDownloadsFragment.ARG_PODCAST_FEED_URL_LIST,
				new ArrayList<>(Arrays.asList(mFeed)));
	}

	@Test
	public void multiPodcastDownloadedTabKeepsChecksOnTheirItems() throws Exception {
		serveFeed("/f1", "Alpha", item("A1", 1, null, "/slow-a1.mp3"));
		Activity activity = open(MultiPodcastDownloadsFragment.class, MultiPodcastDownloadsFragment.ARG_PODCAST_FEED_URL_LIST,
				new ArrayList<>(Arrays.asList(mBase + "/f1", mFeed)));
		// The slow- path makes A1 stall, so Ok finishes first.
		PodcastItem slow = PodcastUtil.loadPodcastInfo(mBase + "/f1").categories.get(0).items.get(0), ok = episode("Ok");
		Start.downloadService.downloadItems(Arrays.asList(slow, ok));
		ListFragment downloaded = tab(activity, 0);
		waitUntil(() -> ok.isDownloaded() && downloaded.getListView().getChildCount() == 1);
		longPress(downloaded, 0);
		mRelease.countDown();
		waitUntil(() -> slow.isDownloaded() && downloaded.getListView().getChildCount() == 2);
		assertEquals(Arrays.asList("A1", "Ok"), titles(downloaded));
		assertEquals(1, downloaded.getListView().getCheckedItemCount());
		// A1 lands in row 0, so the check on Ok moves from row 0 to row 1.
		assertTrue(downloaded.getListView().isItemChecked(1));
	}

	/** A downloads page recreated (a rotation, a restore) activates its first tab again */
	private void checkTabIsActivatedAfterRecreation(Class<?> page, String key, Serializable value) throws Exception {
		Intent intent = open(page, key, value).getIntent();
		// A second activity from the same Intent, so recreate() takes the restored-page branch.
		ActivityController<SCPageFragmentActivity> controller = Robolectric.buildActivity(SCPageFragmentActivity.class, intent).setup();
		controller.recreate();
		idle();
		// The tab sets this title, so seeing it shows the tab was activated again.
		assertEquals("Downloaded", controller.get().getSupportActionBar().getTitle());
	}

	@Test
	public void downloadsPageActivatesItsTabAfterRecreation() throws Exception {
		checkTabIsActivatedAfterRecreation(PodcastDownloadsFragment.class, PodcastDownloadsFragment.ARG_PODCAST_URL, mFeed);
	}

	@Test
	public void multiPodcastDownloadsPageActivatesItsTabAfterRecreation() throws Exception {
		checkTabIsActivatedAfterRecreation(MultiPodcastDownloadsFragment.class, MultiPodcastDownloadsFragment.ARG_PODCAST_FEED_URL_LIST,
				new ArrayList<>(Arrays.asList(mFeed)));
	}

	@Test
	public void retryDownloadsAFailedItemAgain() throws Exception {
		Activity activity = open(PodcastDownloadsFragment.class, PodcastDownloadsFragment.ARG_PODCAST_URL, mFeed);
		Start.downloadService.downloadItems(Arrays.asList(episode("Missing")));
		Start.waitForBackgroundWork();
		// Now served, so the retry succeeds.
		mFiles.put("/missing.mp3", MEDIA);
		ListFragment downloading = tab(activity, 1);
		longPress(downloading, 0).getMenu().performIdentifierAction(R.id.retry, 0);
		Start.waitForBackgroundWork();
		assertEquals(Arrays.asList(), titles(downloading));
		assertEquals(Arrays.asList("Missing"), titles(tab(activity, 0)));
		// Success clears the earlier error.
		assertNull(PodcastState.getState(mFeed).getItems().get(0).error);
	}

	@Test
	public void stateKeepsFinishedAndFailedDownloadsAcrossRestarts() throws Exception {
		PodcastDownloadService service = Robolectric.buildService(PodcastDownloadService.class).create().get();
		PodcastItem ok = episode("Ok"), missing = episode("Missing"), slow = episode("Slow");
		service.downloadItems(Arrays.asList(ok, missing, slow));
		// Slow stays half way, yet the state already holds all three items.
		waitUntil(() -> !service.isDownloading(ok) && !service.isDownloading(missing));
		assertEquals(3, PodcastState.getState(mFeed).getItems().size());
		// Clearing the static map stands for a restart. Reloading keeps the finished and failed
		// items but not the unfinished Slow.
		Field states = PodcastState.class.getDeclaredField("sPodcastStates");
		states.setAccessible(true);
		((Map<?, ?>) states.get(null)).clear();
		List<PodcastItem> kept = PodcastState.getState(mFeed).getItems();
		assertEquals(Arrays.asList(ok, missing), kept);
		assertEquals("HTTP 404 Not Found", kept.get(1).error);
	}

	@Test
	public void failedDownloadsKeepTheirErrorAndLeaveNoFile() throws Exception {
		PodcastDownloadService service = Robolectric.buildService(PodcastDownloadService.class).create().get();
		PodcastItem cut = episode("Cut"), ok = episode("Ok");
		service.downloadItems(Arrays.asList(cut));
		Start.waitForBackgroundWork();
		// The second failure comes from a stopped server.
		mServer.stop(0);
		service.downloadItems(Arrays.asList(ok));
		Start.waitForBackgroundWork();
		// Cut announced 40000 bytes and sent 20000.
		assertEquals("Incomplete download: 20000 of 40000 bytes", cut.error);
		for (PodcastItem item : Arrays.asList(cut, ok)) {
			assertNotNull(item.error);
			assertFalse(item.isDownloaded() || new File(item.getLocalFilePath() + ".part").exists());
			// A failed item keeps its remote URL as mediaUri.
			assertEquals(item.mediaUrl, item.mediaUri);
		}
		assertEquals(Arrays.asList(cut, ok), PodcastState.getState(mFeed).getItems());
	}
}
