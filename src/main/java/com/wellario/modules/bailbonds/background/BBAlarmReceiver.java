package com.wellario.modules.bailbonds.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.wellario.modules.bailbonds.BBNotifications;
import com.wellario.modules.bailbonds.BBUtils;
import com.wellario.modules.bailbonds.model.BBLocation;
import com.wellario.modules.bailbonds.model.CaptiraCheckIn;
import com.wellario.modules.bailbonds.model.CaptiraInfo;
import com.wellario.util.PreferencesUtil;

import org.json.JSONException;

/**
 * Receives the alarm of the scheduled Captira check-in (and notifies the user of it) and the location updates
 * requested by LocationUpdateRequester (and keeps the newest valid location).
 */
public class BBAlarmReceiver extends BroadcastReceiver
{
    /**
     * Log tag; the class's simple name.
     */
    private static final String TAG = BBAlarmReceiver.class.getSimpleName();

    public static final String ACTION_CHECK_IN_ALARM = "com.wellario.modules.bailbonds.action.CHECK_IN_ALARM";
    public static final String ACTION_LOCATION_UPDATE = "com.wellario.modules.bailbonds.action.LOCATION_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The check-in alarm is told by its action; location updates by carrying a LocationResult.
        if(ACTION_CHECK_IN_ALARM.equals(intent.getAction()))
        {
            onCheckInAlarm(context);
        }
        else if(LocationResult.hasResult(intent))
        {
            onLocationResult(context, LocationResult.extractResult(intent));
        }
    }

    /**
     * Replaces the alarm of the scheduled check-in with one for the check-in of captiraInfo (none when it has no
     * check-in still to come). The check-in of the alarm is kept under BBUtils.CAPTIRA_ALARMS_PREF.
     */
    public static void rescheduleCaptiraAlarms(Context context, CaptiraInfo captiraInfo)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0, this receiver and this action identify the one alarm intent, so cancel
        // removes any earlier alarm before a new one is set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
            new Intent(context, BBAlarmReceiver.class).setAction(ACTION_CHECK_IN_ALARM),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);

        CaptiraCheckIn checkIn = captiraInfo != null ? captiraInfo.getCheckIn() : null;
        // A check-in with no date or one already past clears the alarm and its stored check-in.
        boolean scheduled = checkIn != null && checkIn.getDate() != null
            && checkIn.getDate().getTime() > System.currentTimeMillis();
        try
        {
            // The check-in is stored before the alarm is set; if storing fails no alarm is set, so
            // an alarm never fires without its check-in.
            PreferencesUtil.getInstance(context).putJsonSerializable(BBUtils.CAPTIRA_ALARMS_PREF,
                scheduled ? checkIn : null).apply();
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Error persisting the check-in alarm: " + e);
            return;
        }
        if(scheduled)
        {
            // RTC_WAKEUP uses wall-clock time and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, checkIn.getDate().getTime(), alarmIntent);
        }
    }

    private void onCheckInAlarm(Context context)
    {
        PreferencesUtil preferences = PreferencesUtil.getInstance(context);
        try
        {
            CaptiraCheckIn checkIn = preferences.getJsonSerializable(BBUtils.CAPTIRA_ALARMS_PREF, new CaptiraCheckIn());
            if(checkIn != null)
            {
                BBNotifications.sendCheckInNotification(context, checkIn);
                preferences.putJsonSerializable(BBUtils.CAPTIRA_ALARMS_PREF, null).apply();
            }
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Error reading the check-in alarm: " + e);
        }
    }

    private void onLocationResult(Context context, LocationResult result)
    {
        PreferencesUtil preferences = PreferencesUtil.getInstance(context);
        try
        {
            BBLocation cached = preferences.getJsonSerializable(BBUtils.LOCATION_CACHE_PREF, new BBLocation());
            BBLocation newest = cached;
            for(Location location : result.getLocations())
            {
                // Older locations and ones BBUtils rejects are skipped; for example, with a cached
                // fix at t=1000, fixes at 900 and 1200 leave only the 1200 one, if valid.
                if((newest == null || location.getTime() > newest.getTime())
                    && BBUtils.isValidLocation(context, location))
                {
                    newest = new BBLocation(location);
                }
            }
            // Identity comparison: the cache is written only when a location in this result
            // replaced it.
            if(newest != cached)
            {
                preferences.putJsonSerializable(BBUtils.LOCATION_CACHE_PREF, newest).apply();
            }
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Error caching the location: " + e);
        }
    }
}
