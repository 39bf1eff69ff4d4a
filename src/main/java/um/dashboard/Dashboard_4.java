/*
 * Adds rows for one system and client to um_dash_sapall, one per user type and dated today,
 * holding counts of distinct undeleted users with each of two profiles plus a total count, all
 * taken from um_user_profile joined to um_user.
 */
package um.dashboard;

import cn.DB;
import cn.Log;

class Dashboard_4 { // SAP_ALL and SAP_NEW
	static void go(String system, String client) {
		/*
		 * Data dependencies:
		 * 		um_user_profile
		 * 		um_user
		 * 
		 * This process generates this one table.
		 */
		Log.log("Replacing sap_all and sap_new");
		// The u and p aliases let the same filter apply to the user and profile tables; the values
		// are placed straight into the SQL text.
		String syscli =" u.system = '"+ system +"' AND u.client = '"+ client +"' ";
		String pyscli =" p.system = '"+ system +"' AND p.client = '"+ client +"' ";
		// Each inner subquery tags its counts 'ALL', 'NEW' or 'TOTAL', and the outer SUM(IF) turns
		// those tags into three columns, so a type with ALL 5 and NEW 2 becomes one row. INSERT
		// IGNORE skips rows whose key already exists, so a second run on the same day keeps the
		// first counts.
		DB.update(
				"INSERT IGNORE INTO um_dash_sapall"
				+" SELECT `system`, client, CURDATE() date, type," 
				+" 	SUM(IF(profile='NEW', count, 0)) count_new," 
				+" 	SUM(IF(profile='ALL', count, 0)) count_all," 
				+" 	SUM(IF(profile='TOTAL', count, 0)) count_total"
				+" FROM ("
				+" \tSELECT p.system, p.client, type, 'ALL' profile, count(distinct p.user) count"
				+" \tFROM `um_user_profile` AS p"
				+" \t\tJOIN `um_user` AS u ON "+ syscli +" AND p.user=u.user AND um_delete = 0"
				+" \tWHERE profile = 'SAP_ALL' AND "+ pyscli
				+"\tGROUP BY `system`, client, type"
				+" \tUNION"
				+" \tSELECT p.system, p.client, type, 'NEW' profile, count(distinct p.user) count"
				+" \tFROM `um_user_profile` AS p"
				+" \t\tJOIN `um_user` AS u ON "+ syscli +" AND p.user=u.user AND um_delete = 0"
				+" \tWHERE profile = 'SAP_NEW' AND "+ pyscli
				+"\tGROUP BY `system`, client, type"
				+" \tUNION"
				+" \tSELECT p.system, p.client, type, 'TOTAL' profile, count(distinct p.user) count"
				+" \tFROM `um_user_profile` AS p"
				+" \t\tJOIN `um_user` AS u ON "+ syscli +" AND p.user=u.user AND um_delete = 0"
				+" \tWHERE profile = 'SAP_ALL' OR profile = 'SAP_NEW' AND "+ pyscli
				+"\tGROUP BY `system`, client, type"
				+" ) AS x WHERE `system` = '"+ system +"' AND `client` = '"+ client +"'"
				+" GROUP BY `system`, client, type;"
		);
		Log.log("Replacing sap_all and sap_new DONE.\n");
	}
}
