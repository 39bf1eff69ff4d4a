/*
 * Stores today's counts of non-deleted users whose type is not 'A', one row per type and validity
 * flag, for the given system and client.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_9 {
	static void go(String system, String client) {
		Log.log("Building non dialog user count (SUBDASH 9).");
		
		// A zero valid_from or valid_to is replaced by NOW(), so a missing bound always passes;
		// valid also needs locked = 'U'.
		DB.update("INSERT IGNORE INTO um_dash_nondialog_user_count "
				+ "	SELECT `system`, client, curdate() date, type, "
				+ "		(now() BETWEEN IF(valid_from=0,NOW(),valid_from) AND IF(valid_to=0,NOW(),valid_to)) AND locked='U' valid, "
				+ "		COUNT(*) count "
				+ "	FROM um_user "
				+ "	WHERE type != 'A' AND um_user.um_delete = 0 AND `system` = '" + system + "' AND client = '" + client + "' "
				+ "	GROUP BY `system`, client, type, valid;"
		);
	
		
		Log.log("Building non dialog user count (SUBDASH 9) DONE.\n");
	}


}
