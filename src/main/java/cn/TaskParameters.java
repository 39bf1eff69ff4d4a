/*
 * Parses a JSON parameter string and offers typed getters that tolerate failures. System and
 * client are read once, at construction. getBoolean layers text and numeric interpretations on top
 * of getString and getInt. Both exclude flags accept two key spellings.
 */
package cn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskParameters {
	protected JSONObject params;
	private String system;
	/**
	 * client defaults to an empty string when its key is missing, while system stays null.
	 */
	private String client="";

	public TaskParameters(String data) {
		cn.Log.log(data);
		params = new JSONObject(data);

		if (isSet("system"))
			system = getString("system");
		if (isSet("client"))
			client = getString("client");
	}

	public boolean isSet(String property) {
		return  params.has(property);
	}

	public String getString(String property) {
		String result = null;
		if (isSet(property)) {
			try {
				result = params.getString(property);
			} catch (JSONException e) {
				Log.log("Parameters cannot find string "+property);
			}
		}
		return result;
	}

	public boolean getBoolean(String property) {
		boolean result = false;
		// getString returns null for a missing key and for a value org.json won't read as a
		// string, which sends numbers to the getInt branch.
		String content = getString(property);
		if (content != null) {
			if (content.length() > 0) {
				// For example, "X", "On" or "1" give true, while "yes" or an empty string give
				// false.
				result = content.equalsIgnoreCase("true") ||
						 content.equalsIgnoreCase("x") ||
 						 content.equalsIgnoreCase("on") ||
						 content.equalsIgnoreCase("1");
			}
		} else {
			// For example, {"flag": 1} yields true, while {"flag": 0} or a missing key yields
			// false, since getInt returns -1 for a missing key.
			result = getInt(property) == 1;
		}
		return result;
	}

	public int getInt(String property) {
		try {
			return params.getInt(property);
		} catch (JSONException e) {
			// missing or non-numeric values fall back to -1
		}
		return -1;
	}

	public String[] getStringArray(String property) {
		// Unlike Parameters, this returns an empty array, never null, when the key is missing or
		// its value is not an array.
		String[] stringarray = new String[]{};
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
				Log.log("Parameters cannot find string array "+property);
			}
		}
		return stringarray;
	}

	public String toString() {
		return params.toString();
	}

	public String getSystem() {
		return system;
	}

	public String getClient() {
		return client;
	}

	public String getLanguage() {
		return getString("language");
	}

	public boolean excludeUsersLocked() {
		// The first key name takes precedence; the second is an alternative spelling checked only
		// when the first is absent. Only the text X in any case means true.
		if (isSet("excludeUsersLocked")) {
			return "X".equalsIgnoreCase(getString("excludeUsersLocked"));
		} else if (isSet("usersExcludeLocked")) {
			return "X".equalsIgnoreCase(getString("usersExcludeLocked"));
		}
		return false;
	}
	public boolean excludeUsersExpired() {
		if (isSet("excludeUsersExpired")) {
			return "X".equalsIgnoreCase(getString("excludeUsersExpired"));
		} else if (isSet("usersExcludeExpired")) {
			return "X".equalsIgnoreCase(getString("usersExcludeExpired"));
		}
		return false;
	}

	public boolean isExcel() {
		// Only outputFormat 1 selects Excel; a missing key gives -1 and so false.
		return getInt("outputFormat") == 1;
	}
}
