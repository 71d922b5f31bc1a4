package com.wellario.modules.bailbonds.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.wellario.modules.bailbonds.background.BBAlarmReceiver;

/**
 * Requests location updates from the fused location provider of Google Play services; they are delivered to
 * BBAlarmReceiver.
 */
public class LocationUpdateRequester
{
    /**
     * Log tag; the class's simple name.
     */
    private static final String TAG = LocationUpdateRequester.class.getSimpleName();

    private final Context mContext;

    public LocationUpdateRequester(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public void requestLocationUpdates(LocationRequest request)
    {
        try
        {
            // The request is asynchronous; a failure is only logged, and the caller is not told.
            LocationServices.getFusedLocationProviderClient(mContext)
                .requestLocationUpdates(request, getRequestPendingIntent(mContext))
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        Log.e(TAG, "Requesting location updates failed: " + e);
                    }
                });
        }
        catch(SecurityException e)
        {
            Log.e(TAG, "No permission to request location updates: " + e);
        }
    }

    /**
     * The PendingIntent the location updates are sent with: a broadcast to BBAlarmReceiver.
     */
    public static PendingIntent getRequestPendingIntent(Context context)
    {
        // This action keeps the intent apart from the check-in alarm, which uses the same receiver
        // and request code 0.
        Intent intent = new Intent(context, BBAlarmReceiver.class).setAction(BBAlarmReceiver.ACTION_LOCATION_UPDATE);
        // mutable: the provider adds the locations to it
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
