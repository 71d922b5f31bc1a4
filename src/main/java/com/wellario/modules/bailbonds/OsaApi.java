package com.wellario.modules.bailbonds;

import android.content.Context;

import com.wellario.util.PreferencesUtil;
import com.wellario.util.StringUtil;

/**
 * The OSA API, through which all communication with Captira happens in OSA mode.
 */
public class OsaApi
{
    /** The device id that the OSA registration (made elsewhere in the app) stores */
    public static final String PREF_DEVICE_ID = "osabb.osa.deviceId";

    private final Context mContext;

    private OsaApi(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns a new instance on every call.
     */
    public static OsaApi getInstance(Context context)
    {
        return new OsaApi(context);
    }

    /**
     * True when the device has been registered through OSA.
     */
    public boolean isDeviceRegistered()
    {
        // A blank stored id counts as not registered, like a missing one.
        return !StringUtil.isNullOrWhitespace(PreferencesUtil.getInstance(mContext).getString(PREF_DEVICE_ID, null));
    }
}
