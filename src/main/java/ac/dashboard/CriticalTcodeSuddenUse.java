/*
 * Flags users who have just started using a critical transaction code. For each active critical
 * tcode it finds users with usage in the last three days who are not yet in sod_crit_tcode_monitor
 * for that window. It queues an insert for those with no usage between 90 and 3 days ago. All
 * three statements are prepared once on the system/client usage table and rebound per tcode and
 * user, and the inserts go out as one batch after both loops.
 */
package ac.dashboard;

import ac.risk.RiskCriticalTcodes;

import cn.Arguments;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import um.Usage;

/**
 * <p>
 * Task to calculate the critical transaction monitoring entries.
 *
 */
public class CriticalTcodeSuddenUse {
	
	public static void main(String[] args) {

		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("Starting CriticalTcodeSuddenUse analysis for " + system + " / " + client );

		calculate(system, client);
		
		Log.log("Ending CriticalTcodeSuddenUse analysis for " + system + " / " + client );
		DB.close();
		Log.close();
	}

	/**
	 * Calculate the critical tcode monitoring related tables.
	 */
	public static void calculate(String system, String client){
		
		// The table name is joined into each query below because JDBC can bind only values as
		// parameters, not table names.
		String usageTable = Usage.getUsageTable(system, client);
		
		// Parameters 1–3 resolve the user id, 4–6 the tcode id, 7–8 the newest non-zero usage
		// date, and 9–10 the newest usage older than two days, which becomes last_date or NULL
		// when no row matches. INSERT IGNORE makes MySQL skip key clashes instead of failing.
		PreparedStatement ps = DB.prepareStatement(
			"INSERT IGNORE INTO sod_crit_tcode_monitor " +
			"	(user_id, tcode_id, date, last_date) VALUES" +
			"(" +
			"		(" +
			"			SELECT id FROM um_user WHERE " +
			"				`system` = ? AND client = ? AND user = ? " +
			"		)," +
			"		( " +
			"			SELECT id FROM um_tcode WHERE " +
			"				`system` = ? AND client = ? AND tcode = ? " +
			"		)," +
			"		( " +
			"			SELECT date FROM `" + usageTable + "` WHERE " +
			"				user = ? AND tcode = ? AND `date` <> '0000-00-00' " +
			"			ORDER BY date DESC LIMIT 1 " +
			"		)," +
			"		( " +
			"			SELECT date FROM `" + usageTable + "` WHERE " +
			"				user = ? AND tcode = ? AND date < (date_sub(now(), INTERVAL 2 DAY)) " +
			"			ORDER BY date DESC LIMIT 1 " +
			"		) " +		
			"); ");
                                     
		Log.log("Getting active critical tcodes");
		String[] critTcodes = RiskCriticalTcodes.getActiveCritTcodes(system, client);

		Log.log("Analyzing active critical tcodes");
		// Analyze per tcode, then analyze per user for that tcode.
		PreparedStatement psUsers= DB.prepareStatement(
				"SELECT `user` FROM `"+usageTable+"` WHERE " +
				"	tcode = ? AND " +
				"	date IN ( " +
				"		SELECT DISTINCT date FROM calendar WHERE date_sub(now(), INTERVAL 3 DAY) <= date AND date <= now() " +
				"	) AND " +
				"	user NOT IN ( " +
				"		SELECT user FROM sod_crit_tcode_monitor " +
				"		JOIN um_user ON um_user.id = sod_crit_tcode_monitor.user_id " +
				"		WHERE " +
				"		tcode_id = (" +
				"			SELECT id FROM um_tcode WHERE `system` = ? AND client = ? AND tcode = ?" +
				"		) AND     	" +
				"		date IN ( " +
				"			SELECT DISTINCT date FROM calendar WHERE date > date_sub(now(), INTERVAL 3 DAY) AND date <= now() " +
		        "		) " +
		        "	);");
		
		// recent counts usage rows in the last three days and past counts rows from 90 down to 3
		// days ago; both windows go through the calendar table, so only dates present there count.
		PreparedStatement psCountUsage = DB.prepareStatement(
				"SELECT (" +
				"	SELECT COUNT(user) FROM `"+usageTable+"` WHERE " +
				"	user = ? AND tcode = ? AND " +
				"	date IN ( " +
				"		SELECT DISTINCT date FROM calendar WHERE " +
				"		date > date_sub(now(), INTERVAL 3 DAY) AND " +  
				"	    date <= now() ) ) AS recent, (" +
				"	SELECT COUNT(user) FROM `"+usageTable+"` WHERE " +
				"	user = ? AND tcode = ? AND " +
				"	date IN ( " +
				"		SELECT DISTINCT date FROM calendar WHERE " +
				"		date > date_sub(now(), INTERVAL 90 DAY) AND " +
				"		date < date_sub(now(), INTERVAL 3 DAY) ) ) AS past; ");
		
		
		
		for(String tcode : critTcodes){
			try {
				// The tcode is bound twice: at 1 to match usage, and at 4 with system and client
				// to resolve the tcode id for the already-monitored exclusion. Without DISTINCT a
				// user can come back once per matching usage row and is then checked and queued
				// again.
				psUsers.setString(1, tcode);
				psUsers.setString(2, system);
				psUsers.setString(3, client);
				psUsers.setString(4, tcode);
			} catch (SQLException e) {
				Log.log("CriticalTcodeHighUsageCalculator failed to add tcode to prepared statement.");
				Log.logException(e);
			}// catch
			String[] usernames = DB.preparedStatementGetOneTextColumn(psUsers);
			for(String username : usernames){				
				try {
					psCountUsage.setString(1, username);
					psCountUsage.setString(2, tcode);
					psCountUsage.setString(3, username);
					psCountUsage.setString(4, tcode);
					
					ResultSet result = DB.preparedStatementGetData(psCountUsage);
					// Use yesterday and none in the prior 87 days gives recent 1, past 0 and a
					// queued insert; one extra use 30 days ago makes past 1 and skips the user.
					if(result.next() && result.getInt("recent") > 0 && result.getInt("past") == 0){
						Log.log("Critical Tcode monitored: " + username + ", " + system + ", " + client + ", " + tcode);
						ps.setString(1, system);
						ps.setString(2, client);
						ps.setString(3, username);
						ps.setString(4, system);
						ps.setString(5, client);
						ps.setString(6, tcode);
						ps.setString(7, username);
						ps.setString(8, tcode);
						ps.setString(9, username);
						ps.setString(10, tcode);
						// Rows are only queued here; nothing reaches the table until executeBatch
						// runs after both loops.
						ps.addBatch();
						
					}// if
				} catch (SQLException e) {
					Log.log("CriticalTcodeHighUsageCalculator calculate FAILED!");
					Log.logException(e);
				}// catch
			}//username			
		}//tcode

		Log.log("CriticalTcodeHighUsageCalculator execute batch.");
		try {
			// A failure is only logged; the queued rows are not retried.
			ps.executeBatch();
		} catch (SQLException e) {
			Log.log("CriticalTcodeHighUsageCalculator execute batch FAILED!");
			Log.logException(e);
		}
		Log.log("CriticalTcodeHighUsageCalculator Done.");
	}//method
}//class
