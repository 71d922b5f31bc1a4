package com.wellario.modules.bailbonds;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.captira.standin.CaptiraServer;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.wellario.modules.bailbonds.location.LocationUpdateRequester;
import com.wellario.modules.bailbonds.model.BBLocation;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.SCPageFragmentActivity;
import com.wellario.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs against a local CaptiraServer with device-1 registered, starting each test with cleared
 * check-in info.
 */
@RunWith(RobolectricTestRunner.class)
public class BBUtilsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	private CaptiraServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new CaptiraServer(0);
		mServer.addDevice("device-1");
		// The base URL and device id go into default preferences so BBUtils talks to this server
		// as device-1.
		mPreferences.edit().putString(CaptiraApi.PREF_BASE_URL, mServer.getBaseUrl()).putString(CaptiraApi.PREF_DEVICE_ID, "device-1").apply();
		BBUtils.clearCaptiraInfo(mContext);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void captiraInfoIsFetchedKeptAndClearedAndItsAlarmOpensTheCheckInPage() throws Exception {
		// Whole seconds, so the exact millisecond comparisons below can hold.
		long inAnHour = (System.currentTimeMillis() / 1000 + 3600) * 1000;
		mServer.scheduleCheckIn("device-1", "7", new Date(inAnHour));
		BBUtils.refreshCaptiraInfo(mContext);
		assertEquals("7", BBUtils.getCaptiraInfo(mContext).getCheckIn().getId());
		// The second refresh must replace check-in 7 with 8.
		mServer.scheduleCheckIn("device-1", "8", new Date(inAnHour + 3600000));
		BBUtils.refreshCaptiraInfo(mContext);

		// Clearing the static cache stands for a restart. The next getCaptiraInfo must load
		// check-in 8 from storage.
		Field memory = BBUtils.class.getDeclaredField("sCaptiraInfo");
		memory.setAccessible(true);
		memory.set(null, null); // a restart
		assertEquals("8", BBUtils.getCaptiraInfo(mContext).getCheckIn().getId());
		assertEquals(inAnHour + 3600000, BBUtils.getCaptiraInfo(mContext).getCheckIn().getDate().getTime());

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// The refresh replaces the alarm instead of adding one: a single alarm, at the newer
		// check-in's time.
		assertEquals(1, alarms.size());
		assertEquals(inAnHour + 3600000, alarms.get(0).triggerAtTime);
		// Firing the alarm must post the check-in notification once the main looper runs.
		alarms.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(BBNotifications.CHECK_IN_NOTIFICATION_ID);
		// The notification opens SCPageFragmentActivity on DefendantCheckinFragment with the
		// check-in id.
		Intent page = shadowOf(notification.contentIntent).getSavedIntent();
		FragmentInfo info = page.getParcelableExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO);
		assertEquals(DefendantCheckinFragment.class.getName(), info.fragmentClassName);
		assertEquals("8", info.args.getString(DefendantCheckinFragment.ARG_CHECK_IN_ID));

		BBUtils.clearCaptiraInfo(mContext);
		assertNull(BBUtils.getCaptiraInfo(mContext).getCheckIn());
	}

	@Test
	public void osaModeDecidesWhoseRegistrationCounts() {
		// Outside OSA mode the device id set in setUp counts. In OSA mode only OsaApi's device id
		// counts, and it stays unset until written below.
		assertFalse(BBUtils.isOsaMode(mContext));
		assertTrue(BBUtils.isDeviceRegistered(mContext));
		BBUtils.setOsaMode(mContext, true);
		assertTrue(BBUtils.isOsaMode(mContext));
		assertFalse(BBUtils.isDeviceRegistered(mContext));
		mPreferences.edit().putString(OsaApi.PREF_DEVICE_ID, "osa-1").apply();
		assertTrue(BBUtils.isDeviceRegistered(mContext));
	}

	@Test
	public void withoutPlayServicesLocationUpdatesNotifyTheErrorAndReceivedUpdatesKeepTheNewestValidLocation() throws Exception {
		// One high-accuracy fix is requested.
		LocationRequest request = BBUtils.getLocationRequest();
		assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.getPriority());
		assertEquals(1, request.getMaxUpdates());
		// Without Play services, starting updates must post the error notification.
		BBUtils.startUpdatingLocation(mContext);
		assertNotNull(shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(BBNotifications.PLAY_SERVICES_ERROR_NOTIFICATION_ID));

		long now = System.currentTimeMillis();
		// The cached fix must be newest. mock is later but must be skipped, and older loses to
		// newest.
		Location older = location(now - 5000), newest = location(now), mock = location(now + 1000);
		mock.setMock(true);
		// LocationResult reads an update from this extra.
		Intent update = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
				LocationResult.create(Arrays.asList(older, newest, mock)));
		LocationUpdateRequester.getRequestPendingIntent(mContext).send(mContext, 0, update);
		shadowOf(Looper.getMainLooper()).idle();
		BBLocation cached = PreferencesUtil.getInstance(mContext).getJsonSerializable(BBUtils.LOCATION_CACHE_PREF, new BBLocation());
		assertEquals(now, cached.getTime());
	}

	@Test
	public void locationIsInvalidWhenMockedInAnyWay() {
		Location location = location(System.currentTimeMillis());
		assertTrue(BBUtils.isValidLocation(mContext, location));
		location.setMock(true);
		assertFalse(BBUtils.isValidLocation(mContext, location));
		location.setMock(false);

		// The mock-location developer setting alone makes even a real fix invalid.
		Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		assertFalse(BBUtils.isValidLocation(mContext, location));
		Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
		assertTrue(BBUtils.isValidLocation(mContext, location));

		// Any installed app that requests ACCESS_MOCK_LOCATION also makes fixes invalid.
		PackageInfo fakeGps = new PackageInfo();
		fakeGps.packageName = "com.example.fakegps";
		fakeGps.applicationInfo = new ApplicationInfo();
		fakeGps.applicationInfo.packageName = fakeGps.packageName;
		fakeGps.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
		shadowOf(mContext.getPackageManager()).installPackage(fakeGps);
		assertFalse(BBUtils.isValidLocation(mContext, location));
	}

	/**
	 * Fixed coordinates, 47.6 and -122.3, which the check-in tests also expect.
	 */
	private static Location location(long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.6);
		location.setLongitude(-122.3);
		location.setTime(time);
		return location;
	}
}
