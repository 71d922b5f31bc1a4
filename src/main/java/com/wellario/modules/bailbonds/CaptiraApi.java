package com.wellario.modules.bailbonds;

import android.content.Context;
import android.util.Log;

import com.wellario.modules.bailbonds.model.BBLocation;
import com.wellario.modules.bailbonds.model.CaptiraCheckIn;
import com.wellario.modules.bailbonds.model.CaptiraInfo;
import com.wellario.util.PreferencesUtil;
import com.wellario.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Client of the Captira server: form-encoded POST requests, XML answers.
 * Every answer is a {@code <CaptiraResponse>}; an {@code <Error>} in it is the server's error message.
 */
public class CaptiraApi
{
    /**
     * Log tag; the class's simple name.
     */
    private static final String TAG = CaptiraApi.class.getSimpleName();

    /** The address of the Captira server, e.g. http://host:port/captira, stored with the registration */
    public static final String PREF_BASE_URL = "osabb.captira.baseUrl";
    /** The device id that the Captira registration (made elsewhere in the app) stores */
    public static final String PREF_DEVICE_ID = "osabb.captira.deviceId";

    /**
     * Applies to both connecting and reading, 30 s each.
     */
    private static final int TIMEOUT = 30000; // in milliseconds
    /**
     * The 'Z' is a literal; newDateFormat sets UTC so the text really is UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final Context mContext;
    /**
     * XPath objects are not thread-safe; each instance has its own, so one instance must not be
     * shared between threads.
     */
    private final XPath mXPath = XPathFactory.newInstance().newXPath();

    private CaptiraApi(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns a new instance on every call.
     */
    public static CaptiraApi getInstance(Context context)
    {
        return new CaptiraApi(context);
    }

    /**
     * True when the device has been registered with Captira.
     */
    public boolean isDeviceRegistered()
    {
        return !StringUtil.isNullOrWhitespace(getPreference(PREF_DEVICE_ID));
    }

    /**
     * Calls "GetAllInfo": the defendant's scheduled check-in, if any.
     */
    public CaptiraInfo getAllInfoObject() throws IOException, XPathExpressionException, CaptiraApiException
    {
        Node answer = request("GetAllInfo", new LinkedHashMap<String, String>());

        CaptiraInfo info = new CaptiraInfo();
        // An empty or blank Id means no check-in is scheduled; the info then has none.
        String checkInId = mXPath.evaluate("CheckIn/Id", answer);
        if(!StringUtil.isNullOrWhitespace(checkInId))
        {
            // A missing Date evaluates to an empty string, which fails to parse below.
            String date = mXPath.evaluate("CheckIn/Date", answer);
            try
            {
                info.setCheckIn(new CaptiraCheckIn(checkInId.trim(), newDateFormat().parse(date.trim())));
            }
            catch(ParseException e)
            {
                // A bad date is reported like a malformed answer, so callers catch one exception
                // type for both.
                throw new XPathExpressionException("Invalid check-in date: " + date);
            }
        }
        // Set only after a successful answer.
        info.setLastUpdateDate(new Date());
        return info;
    }

    /**
     * Calls "CheckIn": records a check-in with the location and the photo (a base64 JPEG).
     * @param checkInId the scheduled check-in this one answers, or null for an unscheduled check-in
     * @return true if Captira accepted the check-in
     */
    public boolean checkIn(String checkInId, BBLocation location, String photoBase64) throws IOException,
        XPathExpressionException, CaptiraApiException
    {
        // LinkedHashMap keeps the parameters in insertion order in the body.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if(checkInId != null)
        {
            params.put("checkInId", checkInId);
        }
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        params.put("accuracy", String.valueOf(location.getAccuracy()));
        // Sent as UTC in DATE_FORMAT, the same form the server's dates are parsed from.
        params.put("time", newDateFormat().format(new Date(location.getTime())));
        // A null photo is left out of the body by request.
        params.put("photo", photoBase64);

        Node answer = request("CheckIn", params);
        // A missing Success element evaluates to "" and counts as not accepted.
        return "true".equalsIgnoreCase(mXPath.evaluate("Success", answer).trim());
    }

    /**
     * Adds deviceId to the caller's map, so params must be mutable.
     */
    private Node request(String method, Map<String, String> params) throws IOException, XPathExpressionException,
        CaptiraApiException
    {
        String baseUrl = getPreference(PREF_BASE_URL);
        if(StringUtil.isNullOrWhitespace(baseUrl))
        {
            throw new IOException("The Captira server address is not set");
        }
        // An unset device id is null and is then left out of the body.
        params.put("deviceId", getPreference(PREF_DEVICE_ID));

        StringBuilder body = new StringBuilder();
        for(Map.Entry<String, String> param : params.entrySet())
        {
            // Parameters with null values are dropped rather than sent empty.
            if(param.getValue() != null)
            {
                body.append(body.length() > 0 ? "&" : "").append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + method).openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try
            {
                out.write(body.toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }

            int responseCode = connection.getResponseCode();
            // For HTTP errors the error stream is read, so that a Captira Error message still
            // reaches the user.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if(in == null)
            {
                throw new IOException("Captira answered HTTP " + responseCode);
            }
            Node answer;
            try
            {
                // Anything whose root is not CaptiraResponse gives null and is treated as a failed
                // request.
                answer = (Node) mXPath.evaluate("/CaptiraResponse", new InputSource(in), XPathConstants.NODE);
            }
            finally
            {
                in.close();
            }
            if(answer == null)
            {
                throw new IOException("Not a Captira answer (HTTP " + responseCode + ")");
            }

            // A Captira Error wins over the HTTP status: the user sees the server's message
            // instead of a network error.
            String error = mXPath.evaluate("Error", answer);
            if(!StringUtil.isNullOrWhitespace(error))
            {
                Log.w(TAG, method + ": " + error);
                throw new CaptiraApiException(error.trim());
            }
            if(responseCode >= 400)
            {
                throw new IOException("Captira answered HTTP " + responseCode);
            }
            return answer;
        }
        finally
        {
            // Runs on every path, errors included.
            connection.disconnect();
        }
    }

    private String getPreference(String key)
    {
        // Null when the key has never been stored.
        return PreferencesUtil.getInstance(mContext).getString(key, null);
    }

    private static SimpleDateFormat newDateFormat()
    {
        // Locale.US keeps the digits ASCII whatever the device language; a new format per call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
