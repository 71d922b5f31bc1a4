package com.wellario.modules.bailbonds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.wellario.modules.bailbonds.model.CaptiraCheckIn;
import com.wellario.seattleclouds.FragmentInfo;
import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCPageFragmentActivity;

/**
 * The notifications of the bail-bonds module.
 */
public class BBNotifications
{
    /**
     * Each ID holds one notification; a new one with the same ID replaces the shown one.
     */
    public static final int PLAY_SERVICES_ERROR_NOTIFICATION_ID = 1001;
    public static final int CHECK_IN_NOTIFICATION_ID = 1002;

    /**
     * Tells the user that Google Play services, needed for location updates, are not available; the notification
     * opens Google's resolution of the error where there is one.
     * @param resultCode what GooglePlayServicesUtil.isGooglePlayServicesAvailable answered
     */
    public static void sendPlayServicesErrorNotification(int resultCode, Context context)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(context.getString(R.string.bail_bonds_play_services_error_title))
            .setContentText(context.getString(R.string.bail_bonds_play_services_error))
            .setAutoCancel(true);
        // GooglePlayServicesUtil gives null when the error has no resolution; then the
        // notification opens nothing.
        PendingIntent resolution = GooglePlayServicesUtil.getErrorPendingIntent(resultCode, context, 0);
        if(resolution != null)
        {
            builder.setContentIntent(resolution);
        }
        notify(context, PLAY_SERVICES_ERROR_NOTIFICATION_ID, builder.build());
    }

    /**
     * Reminds the user of a scheduled check-in; the notification opens the check-in page for it.
     */
    public static void sendCheckInNotification(Context context, CaptiraCheckIn checkIn)
    {
        Bundle args = new Bundle();
        args.putString(DefendantCheckinFragment.ARG_CHECK_IN_ID, checkIn.getId());
        Intent intent = new Intent(context, SCPageFragmentActivity.class);
        intent.putExtra(SCPageFragmentActivity.ARG_PAGE_FRAGMENT_INFO,
            new FragmentInfo(DefendantCheckinFragment.class.getName(), args));
        // The activity is started from a notification, outside any existing activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification = new NotificationCompat.Builder(context)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.bail_bonds_check_in_notification_title))
            .setContentText(context.getString(R.string.bail_bonds_check_in_notification_text))
            .setContentIntent(PendingIntent.getActivity(context, CHECK_IN_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build();
        notify(context, CHECK_IN_NOTIFICATION_ID, notification);
    }

    private static void notify(Context context, int id, Notification notification)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
