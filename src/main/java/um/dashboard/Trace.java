/*
 * Rebuilds a table, one per system and client, that lists users with their last active date taken
 * from the usage table. main reads system and client, runs trace, then closes the database and the
 * log. trace drops the table and recreates it from um_user with a null date. Then, if a usage
 * table exists and has dated rows, it batches one update per user that sets that user's latest
 * usage date.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import um.Usage;

public class Trace {
	
	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/Trace ";
	}
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		Log.log("Trace starting for " + system + " / " + client);
		trace(system, client);
		Log.log("Trace ending for " + system + " / " + client);
		DB.close();
		Log.close();
	}
	
	/**
	 * Rebuilds the inactive users table for the system and client and fills in
	 * each user's last active date from the usage table.
	 */
	private static void trace(String system, String client) {
		Log.log("Trace buildUsageDates.");
		
		// For example, system 'PRD' and client '100' give `um_dash_inactive_users_prd_100`;
		// lowercasing keeps one table per pair whatever the case of the input.
		String inActiveUsersTable = "`um_dash_inactive_users_" + system.toLowerCase() + "_" + client.toLowerCase() + "`";
		Log.log("Dropping " + inActiveUsersTable);
		DB.update("DROP TABLE IF EXISTS " + inActiveUsersTable);
		
		Log.log("Creating " + inActiveUsersTable + " with um_user data and null as last active date.");
		// Every um_user row for the pair starts with a null date, so users with no usage keep null
		// after the updates.
		DB.update("CREATE TABLE " + inActiveUsersTable + " (" + " `user` varchar(12) COLLATE utf8mb4_bin NOT NULL, " + " `last_active_date` date, " + " `um_delete` tinyint(4), " + " PRIMARY KEY (user) " + ") " + "SELECT um_user.user, null AS last_active_date, um_user.um_delete "
				+ "FROM um_user WHERE `system`= '" + system + "' AND client = '" + client + "' ;");
		
		Log.log("Populating max last_active_date for " + system + " / " + client);
		// max dates per system and client from usage
		String usageTable = Usage.getUsageTable(system, client);
		
		if (DB.isTable(usageTable)) {
			// Zero dates are left out so they cannot become a user's MIN or MAX.
			ResultSet data = DB.getDataWithSize("SELECT user, MAX(date) AS max, MIN(date) AS min FROM `" + usageTable + "` WHERE `date` <> '0000-00-00' GROUP BY user;");
			int total = DB.resultSetGetSize();
			if (total > 0) {
				
				PreparedStatement inActive = DB.prepareStatementNewConnection("UPDATE " + inActiveUsersTable + " SET last_active_date = ? WHERE user = ? ;");
				
				String user;
				Date highest = null, lowest = null, max, min;
				try {
					while (data.next()) {
						max = data.getDate("max");
						min = data.getDate("min");
						user = data.getString("user");
						
						// highest and lowest only feed the log line below; the value stored for
						// each user is that user's own max.
						if ((highest == null && max != null) || max.compareTo(highest) > 0)
							highest = max;
						
						if ((lowest == null && min != null) || min.compareTo(lowest) < 0)
							lowest = min;
						
						inActive.setDate(1, max);
						inActive.setString(2, user);
						inActive.addBatch();
					}
					Log.log(system + " / " + client + " had " + total + " records; max date: " + highest + "; min date: " + lowest);
					
					Log.log("Saving user max dates for " + system + " / " + client);
					
					// A user who appears in usage but not in the new table matches no row, so
					// nothing changes for them.
					inActive.executeBatch();
					
				} catch(SQLException e) {
					Log.log("FAILED! Trace reading user max dates or saving inactive users failed.");
					Log.logException(e);
				}
			} else
				Log.log("NO VALUES TO CALCULATE FROM ON " + system + " / " + client);
		} else
			Log.log("NO USAGE EXISTS for " + system + " / " + client);
		
		Log.log("Trace buildUsageDates DONE.\n");
	}
}
