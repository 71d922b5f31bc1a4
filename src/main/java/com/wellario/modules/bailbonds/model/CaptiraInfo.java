package com.wellario.modules.bailbonds.model;

import com.wellario.util.JsonSerializable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Captira's "GetAllInfo" answers: the scheduled check-in (if any), and when it was fetched.
 */
public class CaptiraInfo implements JsonSerializable
{
    private CaptiraCheckIn mCheckIn;
    private Date mLastUpdateDate;

    public CaptiraCheckIn getCheckIn()
    {
        return mCheckIn;
    }

    public void setCheckIn(CaptiraCheckIn checkIn)
    {
        mCheckIn = checkIn;
    }

    public void setLastUpdateDate(Date lastUpdateDate)
    {
        mLastUpdateDate = lastUpdateDate;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // A missing check-in or date is left out rather than written as a JSON null; fromJson
        // reads an absent key back as null.
        if(mCheckIn != null)
        {
            json.put("checkIn", mCheckIn.toJson());
        }
        if(mLastUpdateDate != null)
        {
            json.put("lastUpdateDate", mLastUpdateDate.getTime());
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException
    {
        // Reset first, so reading json without a check-in into a used object leaves none.
        mCheckIn = null;
        if(json.has("checkIn"))
        {
            mCheckIn = new CaptiraCheckIn();
            mCheckIn.fromJson(json.getJSONObject("checkIn"));
        }
        // Milliseconds since the epoch, as toJson writes them.
        mLastUpdateDate = json.has("lastUpdateDate") ? new Date(json.getLong("lastUpdateDate")) : null;
    }
}
