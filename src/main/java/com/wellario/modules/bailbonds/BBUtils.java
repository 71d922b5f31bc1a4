package com.wellario.modules.bailbonds;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.wellario.location.LocationUtil;
import com.wellario.modules.bailbonds.background.BBAlarmReceiver;
import com.wellario.modules.bailbonds.location.LocationUpdateRemover;
import com.wellario.modules.bailbonds.location.LocationUpdateRequester;
import com.wellario.modules.bailbonds.model.CaptiraInfo;
import com.wellario.util.DeviceUtil;
import com.wellario.util.PreferencesUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class BBUtils
{
    private static final boolean ALLOW_MOCKED_LOCATIONS = false;
    private static final boolean DEBUG = false;
    private static final String TAG = BBUtils.class.getSimpleName();

    public static final String LOCATION_CACHE_PREF = "osabb.defendant.locationCache";
    public static final String CAPTIRA_ALARMS_PREF = "osabb.defendant.captiraAlarms";
    public static final long CAPTIRA_INFO_REFRESH_INTERVAL = AlarmManager.INTERVAL_HOUR * 7;
    public static final long HEARTBEAT_FIRST_TRIGGER = 60000L;
    public static final long HEARTBEAT_INTERVAL = AlarmManager.INTERVAL_HOUR * 7 + AlarmManager.INTERVAL_HOUR / 2;
    public static final long LOCATION_UPDATE_INTERVAL = 10; //in seconds
    public static final long LOCATION_FASTEST_UPDATE_INTERVAL = 5; //in seconds
    public static final long LOCATION_UPDATE_EXPIRATION = 60; //in seconds
    private static final String CAPTIRA_INFO_PREF = "osabb.defendant.captiraInfo";
    private static CaptiraInfo sCaptiraInfo;
    private static boolean sNextLocationInitiatedByServer = false;

    public static final boolean GLOBAL_DEBUG = DEBUG;



    /**
     * Checks if the user is in OSA mode.
     * OSA mode assumes all communication with Captira happens through our API.
     */
    public static boolean isOsaMode(Context context)
    {
        return PreferencesUtil.getInstance(context).getBoolean("OSABB.osaMode", false);
    }

    /**
     * Set OSA mode (true/false).
     * OSA mode assumes all communication with Captira happens through our API.
     */
    public static void setOsaMode(Context context, boolean osaMode)
    {
        PreferencesUtil.getInstance(context).putBoolean("OSABB.osaMode", osaMode).apply();
    }

    /**
     * Returns true if the device has been registered either through OSA or directly. So this method will return true
     * when the device is in OSA mode and is registered through OSA as well as when the device is in non-OSA mode and
     * is registered through Captira immediately.
     */
    public static boolean isDeviceRegistered(Context context)
    {
        return isOsaMode(context) ? OsaApi.getInstance(context).isDeviceRegistered()
            : CaptiraApi.getInstance(context).isDeviceRegistered();
    }

    /**
     * Returns a LocationRequest object
     * @return a LocationRequest object
     */
    public static LocationRequest getLocationRequest()
    {
        return LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(TimeUnit.SECONDS.toMillis(LOCATION_UPDATE_INTERVAL))
            .setFastestInterval(TimeUnit.SECONDS.toMillis(LOCATION_FASTEST_UPDATE_INTERVAL))
            .setExpirationDuration(TimeUnit.SECONDS.toMillis(LOCATION_UPDATE_EXPIRATION)).setNumUpdates(1);
    }

    /**
     * Starts the location update process
     * @param context Context in which the request is running
     */
    public static void startUpdatingLocation(Context context)
    {
        if(checkPlayServicesAvailable(context))
        {
            LocationUpdateRequester updateRequester = new LocationUpdateRequester(context);
            updateRequester.requestLocationUpdates(getLocationRequest());
        }
    }

    /**
     * Stops the location update process
     * @param context Context in which the removal is running
     */
    public static void stopUpdatingLocation(Context context)
    {
        if(checkPlayServicesAvailable(context))
        {
            LocationUpdateRemover updateRemover = new LocationUpdateRemover(context);
            updateRemover.removeLocationUpdates(LocationUpdateRequester.getRequestPendingIntent(context));
            LocationUpdateRequester.getRequestPendingIntent(context).cancel();
        }
    }

    /**
     * Checks if the play services is available
     * @return true if it is available and false if it isn't
     */
    private static boolean checkPlayServicesAvailable(Context context)
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        boolean isPlayServicesAvailable = resultCode == ConnectionResult.SUCCESS;

        if(!isPlayServicesAvailable)
        {
            BBNotifications.sendPlayServicesErrorNotification(resultCode, context);
        }

        return isPlayServicesAvailable;
    }

    /**
     * Returns the InfoObject containing the Captira info, retrieved by calling "getAllInfo", which is cached in memory.
     */
    public static CaptiraInfo getCaptiraInfo(Context context)
    {
        if(sCaptiraInfo == null)
        {
            readPersistedCaptiraInfo(context);
        }
        return sCaptiraInfo;
    }

    /**
     * Retrieves the latest Captira info, caches it in memory and updates the persisted value.
     * @throws IOException If the network communication with Captira fails.
     * @throws XPathExpressionException If parsing fails.
     * @throws CaptiraApiException If Captira returns an error.
     */
    public static void refreshCaptiraInfo(Context context) throws IOException, XPathExpressionException,
        CaptiraApiException
    {
        if(context == null)
        {
            return;
        }
        try
        {
            sCaptiraInfo = CaptiraApi.getInstance(context).getAllInfoObject();
            persistCaptiraInfo(context);
            BBAlarmReceiver.rescheduleCaptiraAlarms(context, getCaptiraInfo(context));
        }
        catch(IOException ex)
        {
            getCaptiraInfo(context);
            throw ex;
        }
        catch(XPathExpressionException ex)
        {
            getCaptiraInfo(context);
            throw ex;
        }
        catch(CaptiraApiException ex)
        {
            getCaptiraInfo(context);
            throw ex;
        }
    }

    public static void clearCaptiraInfo(Context context)
    {
        sCaptiraInfo = null;
        persistCaptiraInfo(context);
    }

    /**
     * Persists the Captira info.
     */
    public static void persistCaptiraInfo(Context context)
    {
        if(context == null)
        {
            return;
        }
        try
        {
            PreferencesUtil.getInstance(context).putJsonSerializable(CAPTIRA_INFO_PREF, sCaptiraInfo).apply();
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Error persisting Captira info: " + e);
        }
    }

    /**
     * Reads the persisted Captira info object.
     */
    private static void readPersistedCaptiraInfo(Context context)
    {
        if(context == null)
        {
            return;
        }
        try
        {
            sCaptiraInfo = PreferencesUtil.getInstance(context).getJsonSerializable(CAPTIRA_INFO_PREF, new
                CaptiraInfo());
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Error reading persisted Captira info: " + e);
        }

        if(sCaptiraInfo == null)
        {
            sCaptiraInfo = new CaptiraInfo();
        }
    }

    /**
     * Returns true if the locations meets certain criteria such as not from a MockLocationProvider or in agreement
     * with Android's Developer Setting that lets you specify the location.
     * @return False if the location is invalid and true if it's valid.
     */
    public static boolean isValidLocation(Context context, Location location)
    {
        if(LocationUtil.isFromMockProvider(location) && !ALLOW_MOCKED_LOCATIONS)
        {
            return false;
        }

        if(LocationUtil.isMockLocationSettingEnabled(context) && !ALLOW_MOCKED_LOCATIONS)
        {
            return false;
        }

        if(LocationUtil.areBlacklistedMockPermissionAppsInstalled(context) && !ALLOW_MOCKED_LOCATIONS)
        {
            return false;
        }

        if(DeviceUtil.isRooted(context))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns whether or not the next location request was initiated by the Captira server.
     */
    public static boolean isNextLocationInitiatedByServer()
    {
        return sNextLocationInitiatedByServer;
    }

    /**
     * Sets whether or not the next location request was initiated by the Captira server.
     */
    public static void setNextLocationInitiatedByServer(boolean nextLocationInitiatedByServer)
    {
        BBUtils.sNextLocationInitiatedByServer = nextLocationInitiatedByServer;
    }
}
