package com.wellario.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's default shared preferences, with JSON-stored objects.
 */
public class PreferencesUtil {
	private final SharedPreferences mPreferences;

	private PreferencesUtil(Context context) {
		// Application context, so the instance holds no activity.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static PreferencesUtil getInstance(Context context) {
		// A new wrapper on every call, always over the default shared preferences.
		return new PreferencesUtil(context);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	/**
	 * Returns the editor uncommitted: the caller must apply() or commit() for the value to be
	 * kept.
	 */
	public SharedPreferences.Editor putBoolean(String key, boolean value) {
		return mPreferences.edit().putBoolean(key, value);
	}

	public String getString(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	/**
	 * Stores the value as JSON; null removes the key.
	 */
	public SharedPreferences.Editor putJsonSerializable(String key, JsonSerializable value) throws JSONException {
		SharedPreferences.Editor editor = mPreferences.edit();
		// Also uncommitted, as with putBoolean.
		return value == null ? editor.remove(key) : editor.putString(key, value.toJson().toString());
	}

	/**
	 * Fills target from the JSON stored under key and returns it, or null when nothing is stored.
	 */
	public <T extends JsonSerializable> T getJsonSerializable(String key, T target) throws JSONException {
		String json = mPreferences.getString(key, null);
		// Returns null, not target, so the caller can tell nothing was stored.
		if (json == null) {
			return null;
		}
		// Throws JSONException when the stored text is not valid JSON. target is changed in place.
		target.fromJson(new JSONObject(json));
		return target;
	}
}
