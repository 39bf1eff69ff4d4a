/*
 * Adds today's snapshot of user counts by state for one system and client, counting only users
 * with um_delete = 0.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_6 {
	static void go(String system, String client) {
		//Replacing total, open, locked, notValid (SUBDASH 6)
		Log.log("Replacing total, open, locked, notValid (SUBDASH 6)");
		

		
		String sc = " `system` = '" + system + "' AND client = '" + client + "' AND um_delete=0 ";
		
		// A user counts as open when unlocked ('U') and today lies inside its validity, where the
		// zero date '0000-00-00' means no bound. Out of validity means a start after today, or a
		// non-zero end before today. INSERT IGNORE drops the row instead of failing when it
		// clashes with a unique key.
		DB.update(
				"INSERT IGNORE INTO um_dash_user_counts "
						+ "	(`system`, client, date, count_total, count_open, count_locked, count_outofvalidity) "
						+ "SELECT "
						+ "	'" + system + "' AS `system`,"
						+ "	'" + client + "' AS `client`, "
						+ "	CURDATE() AS `date`, "
						+ "	sum(CASE WHEN " + sc + " THEN 1 ELSE 0 END) AS `count_total`, "
						+ "	sum(CASE WHEN " + sc + " AND locked='U' AND (valid_from <= CURDATE() OR valid_from = DATE('0000-00-00')) "
						+ "AND (valid_to >= CURDATE() OR valid_to = DATE('0000-00-00')) THEN 1 ELSE 0 END) AS `count_open`, "
						+ "	sum(CASE WHEN " + sc + " AND locked='L' THEN 1 ELSE 0 END) AS `count_locked`, "
						+ "	sum(CASE WHEN " + sc + " AND (valid_from > CURDATE() OR (valid_to < CURDATE() AND valid_to != DATE('0000-00-00'))) THEN 1 ELSE 0 END) AS `count_outofvalidity` "
						+ "FROM um_user WHERE " + sc + ";"
		);
	
		Log.log("Replacing total, open, locked, notValid (SUBDASH 6) DONE.\n");
	}

}
