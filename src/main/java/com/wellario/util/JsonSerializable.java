package com.wellario.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that PreferencesUtil can store as JSON.
 */
public interface JsonSerializable {
	JSONObject toJson() throws JSONException;

	/**
	 * Fills this object in place. PreferencesUtil passes an instance made by the caller.
	 */
	void fromJson(JSONObject json) throws JSONException;
}
