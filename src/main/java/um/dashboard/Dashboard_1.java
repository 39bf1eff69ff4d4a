/*
 * Builds a per system/client table of role-assigned tcodes with their last-used date over the past
 * 12 months, then records the allocated and unused counts in a daily history table. main reads the
 * arguments and calls go, which sets the table name, runs buildUnusedTcodes, then
 * buildUnusedTcodesHistory. Last-used dates come from Usage, combined with role users and tcodes
 * from RoleAssignments. The date window is loaded lazily from the database into static fields that
 * the helper methods share.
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
import java.util.HashMap;
import java.util.Map;

import um.RoleAssignments;
import um.Usage;

public class Dashboard_1 {
	/**
	 * The trailing space lets Dashboard append its system, client and logfile arguments directly.
	 */
	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_1 ";
	}
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("Dashboard_1 starting for "+ system +" / "+ client);
		
		go(system,client);
		
		Log.log("Dashboard_1 ending for "+ system +" / "+ client);
		
		DB.close();
		Log.close();

	}
	
	/**
	 * unusedTcodesTable is set only in go, so both build methods need go to run first.
	 */
	private static Date startDate, endDate;
	private static String unusedTcodesTable;
	/**
	 * Both getters reload both dates if either is missing; if the query returns no row they stay
	 * null.
	 */
	static Date getStartDate() {
		if(startDate == null || endDate == null)
			loadDates();
		return startDate;
	}
	static Date getEndDate() {
		if(startDate == null || endDate == null)
			loadDates();
		return endDate;
	}
	
	private static void go(String system, String client) {
		Log.log("build unused tcodes and history (SUBTYPE_DASH_1) done.");
		
		// The backticks are part of the stored name; system "ABC" and client "100" give
		// `um_dash_unused_tcodes_abc_100`.
		unusedTcodesTable = "`um_dash_unused_tcodes_"+ system.toLowerCase() +"_"+ client.toLowerCase() +"`";

		// Calling getStartDate here also loads the dates that getTcodeLastUsedDatesFor later reads
		// straight from the fields.
		Log.log("build unused tcodes (SUBTYPE_DASH_1) from "+ getStartDate() +" to "+ getEndDate() +".");
		buildUnusedTcodes(system,client);
		
		Log.log("build unused tcodes history (SUBTYPE_DASH_1) from "+ getStartDate() +" to "+ getEndDate() +".");
		buildUnusedTcodesHistory(system,client);
		
		Log.log("build unused tcodes and history (SUBTYPE_DASH_1) done.\n");
	}

	private static void loadDates() {
		// Both dates come from the database clock: end is today and start is 12 months earlier.
		ResultSet result = DB.getData("SELECT CURDATE() end, DATE_SUB(CURDATE(), INTERVAL 12 MONTH) start");
		try {
			if(result.next()) {
				startDate = result.getDate("start");
				endDate = result.getDate("end");
			}
		} catch (SQLException e) {
			Log.log("FAILED Dashboard_1 getting start date and end date");
			Log.logException(e);
		}
	}
	
	private static void buildUnusedTcodes(String system, String client) {
		Log.log("Build Unused Tcodes for "+ system +" / "+ client +" begin.");
		
		// drop and recreate a temp table from the allocated tcode table
		Log.log("Dropping "+ unusedTcodesTable);
		DB.update(
				"DROP TABLE IF EXISTS "+ unusedTcodesTable +";");
		Log.log("Creating "+ unusedTcodesTable +" with assigned tcodes.");
		// The SELECT supplies only tcode_id, so every row starts with the zero last_used_date
		// default and the primary key holds one row per tcode.
		DB.update(
				"CREATE TABLE "+ unusedTcodesTable
				+" ("
				+" \t`tcode_id` int(11) NOT NULL,"
				// zero date when never used
				+" \t`last_used_date` date NOT NULL DEFAULT '0000-00-00',"
				+" \tPRIMARY KEY (`tcode_id`) "
				+")"
				+"SELECT DISTINCT(tcode_id) AS tcode_id FROM um_role_tcode "
				+"WHERE `system` = '"+ system +"' AND `client` = '"+ client +"' AND (um_delete = 0 OR um_delete IS NULL);");
		
		/*
		 * 1	get tcode usage
		 * 2	update tcodes which have a last used date into a temp table
		 */
		Log.log("Get Tcode Last Used Dates.");
		HashMap<Integer,Date> tcodeUse = getTcodeLastUsedDatesFor(system, client);
		int total = tcodeUse.size();
		Log.log("Found "+ total +" tcodes.");
		
		PreparedStatement update = DB.prepareStatementNewConnection(
				"UPDATE "+ unusedTcodesTable +" SET last_used_date = ? WHERE tcode_id = ?;"
		);
		int different = 0;
		Date myDate = null;
		// getLastUsedDate starts from this same value, so a tcode with no matching usage keeps it
		// and is skipped, leaving its row at the zero default.
		Date firstDate = Date.valueOf("0001-01-01");
		int counter = 0;
		// Batches are sent every 1000 updates; with 2500 used tcodes they go at 1000 and 2000, and
		// the last 500 are sent after the loop.
		int cutOff = 1000;
		// The try is the whole loop body, so a failure on one entry is logged and the loop moves
		// on to the next.
		for(Map.Entry<Integer, Date> tcodeDate : tcodeUse.entrySet())
			try {
				myDate = tcodeDate.getValue();
				/* only add if it has been used at all */
				if(myDate.compareTo(firstDate) > 0) {	
					update.setDate(1, myDate);	
					update.setInt(2, tcodeDate.getKey());
					update.addBatch();
					different++;
					counter++;
					if(counter % cutOff == 0) {
						Log.log("Updating database. "+ counter +" rows so far. Found "+ different +" used tcodes.");
						update.executeBatch();
						update.clearBatch();
					}
				}
			} catch (SQLException e) {
				Log.log("FAILED Dashboard_1 adding unused tcodes");
				Log.logException(e);
			}
		try {
			Log.log("Updating database with "+ counter +" rows. Found "+ different +" used tcodes.");
			update.executeBatch();
			update.clearBatch();
			update.close();
		} catch (SQLException e) {
			Log.log("FAILED Dashboard_1 executing batch of unused tcodes");
			Log.logException(e);
		}
		
		Log.log("Build Unused Tcodes for "+ system +" / "+ client +" complete.\n");
	}
	
	private static void buildUnusedTcodesHistory(String system, String client) {
		Log.log("Building um_dash_unused_tcodes_history for "+ system +" / "+ client);
		
		Log.log("Calculate and update unused Tcodes.");
		
		// Rows still at the zero default fall below this cutoff and count as unused, as does any
		// date older than 12 months.
		int count_unused_tcodes = DB.getCount(
				"SELECT COUNT(tcode_id) AS count_unused_tcodes FROM "+ unusedTcodesTable 
				+" WHERE last_used_date < DATE_SUB(CURDATE(), INTERVAL 12 MONTH);");
		Log.log("Found "+ count_unused_tcodes +" unused tcodes found in "+ unusedTcodesTable);

		int count_allocated_tcodes = DB.getCount(
				"SELECT COUNT(tcode_id) AS count_allocated_tcodes FROM "+ unusedTcodesTable);
		Log.log("Found "+ count_allocated_tcodes +" allocated tcodes found in "+ unusedTcodesTable);
		
		// The row alias myData lets the update reuse the new values; when the unique key already
		// exists the counts are overwritten instead of a second row being added.
		DB.update(
				"INSERT INTO um_dash_unused_tcodes_history"
				+" \t\t(`system`, client, date, count_allocated_tcodes, count_unused_tcodes) "
				+"VALUES ('"+ system +"', '"+ client +"', CURDATE(), "+ count_allocated_tcodes +", "+ count_unused_tcodes +") AS myData "
				+"ON DUPLICATE KEY UPDATE"
				+" \tcount_allocated_tcodes = myData.count_allocated_tcodes, "
				+"count_unused_tcodes = myData.count_unused_tcodes;");
		
		Log.log("Updated um_dash_unused_tcodes_history for "+ system +" / "+ client +" with "+ count_allocated_tcodes +" allocated and "+ count_unused_tcodes +" unused.\n");
	}
	
	/*
	 * ========================================== helper methods =================================================
	 */
	// Load the tcode usage for this date range in each system/client
	// 1. Role Assignment Loop
	// 2. 		Find the users assigned to the role
	// 3. 		Find the tcodes in the role
	// 4. 	Tcode loop over each tcode in the role assignment
	private static HashMap<Integer,Date> getTcodeLastUsedDatesFor(String system, String client) {
		// Each tcode keeps the latest date found across all roles that contain it; a role whose
		// users never used it yields the sentinel and so never replaces an earlier real date.
		HashMap<Integer, Date> tcodeUse = new HashMap<Integer, Date>();
		
		Log.log("Finding usage on "+ system +" / "+ client);
		// getInstance returns a cached Usage for the same system, client and dates, so the usage
		// table is queried once.
		Usage usage = Usage.getInstance(system, client, startDate, endDate);

		Log.log("Finding role assignments on "+ system +" / "+ client);
		
		Log.log("Starting loops");
		int[] role_ids = RoleAssignments.getRoleIdsExceptIgnored(system, client);
		
		for(int role_id : role_ids) {
			int[] users = RoleAssignments.getUsersWithRole(role_id);
			int[] tcodes = RoleAssignments.getTcodesInRole(role_id);
			for(int tcode_id : tcodes) {
				// Each call scans the whole usage array, so the cost grows with roles times tcodes
				// times usage rows.
				Date lastUsed = usage.getLastUsedDate(tcode_id,users);
				if(tcodeUse.containsKey(tcode_id)) {
					if(lastUsed.compareTo(tcodeUse.get(tcode_id)) > 0) {
						tcodeUse.put(tcode_id, lastUsed);
					}
				} else {
					tcodeUse.put(tcode_id,lastUsed);
				}
			}
		}
		return tcodeUse;
	}
}
