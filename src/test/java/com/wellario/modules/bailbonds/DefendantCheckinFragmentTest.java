package com.wellario.modules.bailbonds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.captira.standin.CaptiraServer;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCPageFragmentActivity;
import com.wellario.seattleclouds.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DefendantCheckinFragmentTest.ShadowAddressGeocoder.class, DefendantCheckinFragmentTest.ShadowMediaScanner.class})
public class DefendantCheckinFragmentTest {
	/** The media scanner that Android asks to turn the camera's file uri into a content uri: the file uri stays */
	@Implements(MediaStore.class)
	public static class ShadowMediaScanner {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	/** Geocodes every location to sAddress (none when null) */
	@Implements(Geocoder.class)
	public static class ShadowAddressGeocoder {
		static String sAddress;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so the page tries reverse geocoding.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, sAddress);
			// An empty list, not null, stands for "no address found".
			return sAddress == null ? new ArrayList<Address>() : Collections.singletonList(address);
		}
	}

	private final Context mContext = RuntimeEnvironment.getApplication();
	private CaptiraServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new CaptiraServer(0);
		mServer.addDevice("device-1");
		// Same setup as BBUtilsTest: device-1 registered and pointed at the local server.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(CaptiraApi.PREF_BASE_URL, mServer.getBaseUrl())
				.putString(CaptiraApi.PREF_DEVICE_ID, "device-1").apply();
		BBUtils.clearCaptiraInfo(mContext);
		// A static field, so it is reset before every test: no address unless a test sets one.
		ShadowAddressGeocoder.sAddress = null;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void scheduledCheckInSendsPhotoAndLocationAndClearsTodaysCheckIn() throws Exception {
		// Due today, so a successful check-in must clear it.
		mServer.scheduleCheckIn("device-1", "42", new Date());
		BBUtils.refreshCaptiraInfo(mContext);
		ShadowAddressGeocoder.sAddress = "1 Main St, Seattle";
		SCPageFragmentActivity activity = open("42");
		// With a check-in id the title is "Scheduled Check-In". Without one it is "Check-In".
		assertEquals("Scheduled Check-In", activity.getSupportActionBar().getTitle());

		takePhoto(activity);
		// Fit factor min(512/600, 512/400) ≈ 0.853 gives 512x341. The 90 degree rotation swaps it
		// to 341x512.
		Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable()).getBitmap();
		assertEquals(341, photo.getWidth()); // 600x400, fitted in 512x512, turned upright as its EXIF says
		assertEquals(512, photo.getHeight());
		locate(false);
		// The geocoded address replaces the coordinates.
		assertEquals("1 Main St, Seattle", text(activity, R.id.location));

		checkIn(activity);
		Map<String, String> sent = mServer.getCheckIns().get(0);
		assertEquals("42", sent.get("checkInId"));
		// Coordinates are sent as decimal strings, hence the tolerance.
		assertEquals(47.6, Double.parseDouble(sent.get("latitude")), 1e-9);
		assertEquals(-122.3, Double.parseDouble(sent.get("longitude")), 1e-9);
		assertFalse(sent.get("photo").isEmpty());
		assertEquals("Check-in recorded.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// Success finishes the page and clears the stored check-in.
		assertNull(BBUtils.getCaptiraInfo(mContext).getCheckIn());
	}

	@Test
	public void locationShowsAsCoordinatesWithoutAddressAndAsFailedAfterTheTimeout() throws Exception {
		SCPageFragmentActivity activity = open(null);
		assertEquals("Check-In", activity.getSupportActionBar().getTitle());
		locate(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// With no address from the geocoder, the location shows as "lat, lon".
		assertEquals("47.6, -122.3", text(activity, R.id.location));

		SCPageFragmentActivity unlocated = open(null);
		// A second page that never gets a fix. Its timeout executor is read by reflection.
		ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) field("mLocatingTimeoutExecutor").get(page(unlocated));
		// Runs the queued tasks directly instead of waiting. The page must then post the failure
		// to the main thread.
		for (Object timeout : timer.getQueue().toArray()) {
			((Runnable) timeout).run(); // the 20 s locating timeout, run now
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Locating failed", text(unlocated, R.id.location));
	}

	@Test
	public void checkInIsRefusedWithoutFreshPhotoAndLocationAndClosesOnMockLocation() throws Exception {
		// Checks come in order: photo, photo age, location, location age, mock. Each refusal is a
		// dialog, and nothing is sent.
		SCPageFragmentActivity activity = open(null);
		checkIn(activity);
		assertEquals("Please take a photo of yourself first.", alertMessage());

		takePhoto(activity);
		// A timestamp six minutes old is refused. A current one passes.
		field("mPhotoTimestamp").setLong(page(activity), System.currentTimeMillis() - 6 * 60 * 1000);
		checkIn(activity);
		assertEquals("The photo is too old. Please take a new one.", alertMessage());

		field("mPhotoTimestamp").setLong(page(activity), System.currentTimeMillis());
		checkIn(activity);
		assertEquals("Your location has not been found yet.", alertMessage());

		// A fix aged 61 seconds is refused as too old.
		locate(false);
		((Location) field("mBestLocation").get(page(activity))).setTime(System.currentTimeMillis() - 61 * 1000);
		checkIn(activity);
		assertEquals("Your location is too old. Please wait for a new one.", alertMessage());

		// A mocked fix is final: OK closes the page without sending.
		locate(true);
		checkIn(activity);
		assertEquals("Your location can't be verified on this device. Check-in is not possible.", alertMessage());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(mServer.getCheckIns().isEmpty());
	}

	@Test
	public void serverErrorAndNetworkFailureAreShownAndThePageStays() throws Exception {
		// No check-in 99 is scheduled, so the server's error text is shown as is.
		SCPageFragmentActivity activity = open("99");
		takePhoto(activity);
		locate(false);
		checkIn(activity);
		assertEquals("No check-in 99 is scheduled", alertMessage());

		// With the server stopped, the generic network message shows, and the page stays open with
		// its content.
		mServer.stop();
		checkIn(activity);
		assertEquals("A network error occurred. Please try again.", alertMessage());
		assertFalse(activity.isFinishing());
		assertTrue(activity.findViewById(R.id.content).isShown());
		assertTrue(mServer.getCheckIns().isEmpty());
	}

	@Test
	public void checkInFailedOnTheServerCanBeRetriedWithAFreshLocation() throws Exception {
		SCPageFragmentActivity activity = open("99");
		takePhoto(activity);
		locate(false);
		checkIn(activity);
		assertEquals("No check-in 99 is scheduled", alertMessage());

		// Now scheduled. The earlier fix is aged, so the retry needs the fresh fix that follows.
		mServer.scheduleCheckIn("device-1", "99", new Date());
		((Location) field("mBestLocation").get(page(activity))).setTime(System.currentTimeMillis() - 61 * 1000);
		locate(false);
		checkIn(activity);
		assertEquals("99", mServer.getCheckIns().get(0).get("checkInId"));
		assertTrue(activity.isFinishing());
	}

	private static SCPageFragmentActivity open(String checkInId) throws InterruptedException {
		Bundle args = new Bundle();
		// Without an id the argument is left out, which gives the unscheduled "Check-In" page.
		if (checkInId != null) {
			args.putString(DefendantCheckinFragment.ARG_CHECK_IN_ID, checkInId);
		}
		return Start.open(new FragmentInfo(DefendantCheckinFragment.class.getName(), args));
	}

	/** Taps the photo and answers the camera with a 600x400 JPEG taken sideways */
	private static void takePhoto(Activity activity) throws Exception {
		activity.findViewById(R.id.photo).performClick();
		// The page must start the camera for a result, with EXTRA_OUTPUT naming the file it will
		// read.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A blank 600x400 JPEG tagged as rotated 90 degrees, which the page must turn upright.
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// Null data: the page must take the photo from its own output file.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Start.waitForBackgroundWork();
	}

	private void locate(boolean mock) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the page's minimal time between updates
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.6);
		location.setLongitude(-122.3);
		// 10 m accuracy, with time and elapsed realtime set to now so the fix counts as fresh.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setMock(mock);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivered through the shadow LocationManager to the page's listener.
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Start.waitForBackgroundWork();
	}

	private static void checkIn(Activity activity) throws InterruptedException {
		activity.findViewById(R.id.check_in).performClick();
		Start.waitForBackgroundWork();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static DefendantCheckinFragment page(SCPageFragmentActivity activity) {
		// "page" is SCPageFragmentActivity's fragment tag.
		return (DefendantCheckinFragment) activity.getSupportFragmentManager().findFragmentByTag("page");
	}

	// Private fields are reached by reflection to age timestamps and read the timer.
	private static Field field(String name) throws NoSuchFieldException {
		Field field = DefendantCheckinFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
