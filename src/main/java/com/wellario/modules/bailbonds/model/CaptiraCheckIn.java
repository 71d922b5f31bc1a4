package com.wellario.modules.bailbonds.model;

import com.wellario.util.JsonSerializable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A check-in scheduled by Captira: its id (sent back with the check-in) and when it is due.
 */
public class CaptiraCheckIn implements JsonSerializable
{
    private String mId;
    private Date mDate;

    /**
     * Empty instance to be filled by fromJson.
     */
    public CaptiraCheckIn()
    {
    }

    public CaptiraCheckIn(String id, Date date)
    {
        mId = id;
        mDate = date;
    }

    public String getId()
    {
        return mId;
    }

    public Date getDate()
    {
        return mDate;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", mId);
        if(mDate != null)
        {
            // Stored as epoch milliseconds; without a date the key is left out.
            json.put("date", mDate.getTime());
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException
    {
        // The id is required; a missing date reads back as null.
        mId = json.getString("id");
        mDate = json.has("date") ? new Date(json.getLong("date")) : null;
    }
}
