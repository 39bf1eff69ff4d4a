/*
 * Wraps a JSON object parsed from a string and reads typed values from it. When a lookup fails, it
 * logs and returns a fallback instead of throwing. Each string and array getter checks presence
 * through isSet first. The exclude and date helpers build on getString for fixed key names.
 */
package cn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameters {
	private JSONObject params;

	public Parameters(String data) {
		cn.Log.log(data);
		// The raw text is logged before parsing, so malformed JSON still shows up in the log when
		// the JSONObject constructor throws.
		params = new JSONObject(data);
	}

	public boolean isSet(String property) {
		return  params.has(property);
	}
	public boolean isSetUM(String property) {
		// A missing key gives false. A present value that org.json cannot read as a boolean raises
		// JSONException, which is not caught here.
		return (isSet(property) ? params.getBoolean(property) : false);
	}
	public String getString(String property) {
		String result = null;

		if (isSet(property)) {
			try {
				result = params.getString(property);
			} catch (JSONException e) {
				cn.Log.log("Parameters cannot find string "+property);
			}
		}
		return result;
	}

	public int getInt(String property) {
		try {
			return params.getInt(property);
		} catch (JSONException e) {
			cn.Log.log("Parameters cannot find int "+property+", returning -1");
		}
		// A missing or non-numeric value yields -1, which cannot be told apart from a stored -1.
		return -1;
	}

	public String[] getStringArray(String property) {
		// Null is returned when the key is missing or its value is not an array. A non-string
		// element stops the copy and leaves the remaining slots null.
		String[] stringarray = null;
		if (isSet(property)) {
			try {
				JSONArray jsonarray = params.optJSONArray(property);
				if (jsonarray != null) {
					stringarray = new String[jsonarray.length()];
					for (int i = 0; i < jsonarray.length(); i++) {
						stringarray[i] = jsonarray.getString(i);
					}
				}
			} catch (JSONException e) {
				cn.Log.log("Parameters cannot find string array "+property);
			}
		}
		return stringarray;
	}

	public String toString() {
		return params.toString();
	}

	public boolean excludeLockedUsers() {
		boolean excludeLocked = false;
		if (isSet("excludeUsersLocked")) {
			// Only the text X, in any case, switches the exclusion on; any other string gives
			// false.
			excludeLocked = getString("excludeUsersLocked").equalsIgnoreCase("X");
		}
		return excludeLocked;
	}
	public boolean excludeExpiredUsers() {
		boolean excludeExpired = false;
		if (isSet("excludeUsersExpired")) {
			excludeExpired = getString("excludeUsersExpired").equalsIgnoreCase("X");
		}
		return excludeExpired;
	}

	public String getFromDate() {
		// Absent dates come back as null, so callers must treat null as no bound.
		if (isSet("fromDate")) {
			return getString("fromDate");
		}
		return null;
	}
	public String getToDate() {
		if (isSet("toDate")) {
			return getString("toDate");
		}
		return null;
	}
}
