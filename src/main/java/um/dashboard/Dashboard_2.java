package um.dashboard;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class Dashboard_2 { // inactive users history
	static void go(String system, String client) {
		/*
		 * Data dependencies:
		 * 		um_dash_inactive_users_<system>_<client> (Trace)
		 * 
		 * This process generates one dated row in um_dash_inactive_users_history.
		 */
		Log.log("DB um_dash_inactive_users_history updated with found values (SUBDASH 2).");
		// The table name cannot be a bind parameter, so it is built from the lower-cased system
		// and client and quoted with backquotes.
		String inActiveUsersTable = "`um_dash_inactive_users_" + system.toLowerCase() + "_" + client.toLowerCase() + "`";
		
		// users without activity in the same 12 months as the unused tcodes of Dashboard_1
		PreparedStatement ps = DB.prepareStatement("INSERT IGNORE INTO um_dash_inactive_users_history"
				+ " (`system`, `client`, `date`, count_users, count_inactive_users)"
				+ " SELECT ?, ?, CURDATE(), COUNT(*),"
				+ " IFNULL(SUM(last_active_date IS NULL OR last_active_date < DATE_SUB(CURDATE(), INTERVAL 12 MONTH)), 0)"
				+ " FROM " + inActiveUsersTable + " WHERE um_delete = 0;");
		try {
			ps.setString(1, system);
			ps.setString(2, client);
			ps.executeUpdate();
		} catch (SQLException e) {
			Log.log("FAILED! dashboard 2 updating um_dash_inactive_users_history");
			Log.logException(e);
		}
		
		Log.log("DB um_dash_inactive_users_history updated with found values (SUBDASH 2) DONE.\n");
	}
}
