package com.wellario.modules.bailbonds.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.LocationServices;

/**
 * Stops the location updates that LocationUpdateRequester requested from the fused location provider.
 */
public class LocationUpdateRemover
{
    private final Context mContext;

    public LocationUpdateRemover(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Must be given the PendingIntent from LocationUpdateRequester.getRequestPendingIntent, or the
     * updates are not matched.
     */
    public void removeLocationUpdates(PendingIntent pendingIntent)
    {
        LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(pendingIntent);
    }
}
