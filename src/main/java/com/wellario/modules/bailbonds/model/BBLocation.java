package com.wellario.modules.bailbonds.model;

import android.location.Location;

import com.wellario.util.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as sent to Captira and kept in the location cache.
 */
public class BBLocation implements JsonSerializable
{
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    private long mTime;

    /**
     * Empty instance to be filled by fromJson.
     */
    public BBLocation()
    {
    }

    public BBLocation(Location location)
    {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAccuracy = location.getAccuracy();
        mTime = location.getTime();
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public float getAccuracy()
    {
        return mAccuracy;
    }

    public long getTime()
    {
        return mTime;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("latitude", mLatitude);
        json.put("longitude", mLongitude);
        // Stored as a double and cast back to float in fromJson.
        json.put("accuracy", (double) mAccuracy);
        json.put("time", mTime);
        return json;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException
    {
        // Every key is required; a missing one throws JSONException.
        mLatitude = json.getDouble("latitude");
        mLongitude = json.getDouble("longitude");
        mAccuracy = (float) json.getDouble("accuracy");
        mTime = json.getLong("time");
    }
}
