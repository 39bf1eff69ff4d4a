package ac.dashboard;

import cn.Log;

/**
 * <p> Utility method for dashboard related classes. Collects the correct legacy table name.</p>
 *
 */
public class ViolationLegacy{
	
	/**
	 * @return 	A String with table name for this client for this system.
	 */
	public static String getLegacyTableName(String system, String client) {
		Log.log("returning sod_legacy_violation_ table for " + system + "_" + client);
		// Lower-casing makes the table name independent of the case system and client arrive in,
		// e.g. "PRD","100" gives sod_legacy_violation_prd_100.
		return "sod_legacy_violation_" + system.toLowerCase() + "_" + client.toLowerCase();
	}
}
