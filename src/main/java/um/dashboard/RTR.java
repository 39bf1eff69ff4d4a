/*
 * Expands the S_TCODE/TCD authorization values of untransferred roles for one system and client
 * into single role-to-tcode rows in um_role_tcode. main reads system and client, runs the
 * transfer, then closes the database and the log. The transfer walks every matching um_role_auth
 * row and queues statements for each role into five JDBC batches. It sends those batches in a
 * fixed order whenever the queued count passes batchSizeMin at a role change, and once more at the
 * end.
 */
package um.dashboard;

import ac.analysis.RoleHandler;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Role;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RTR {
	
	/**
	 * This is a threshold, not a cap: a flush happens only at the first role change after more
	 * than 10000 rows have been queued, so a batch can exceed it by one role's rows.
	 */
	private static final int batchSizeMin = 10000;
	/**
	 * Used for a range value. It inserts one row per um_tcode entry whose tcode sorts between low
	 * and high inclusive, skipping entries marked nonexistent; a pair that is found again is
	 * revived instead of duplicated.
	 */
	private static final String SQL_low_high = "INSERT INTO um_role_tcode (role_id, tcode_id, delete_flag, `system`, client, um_delete) " + "SELECT ?, id, 0, ?, ?, 0 " + "FROM um_tcode " + "WHERE `system` = ? AND client = ? AND tcode BETWEEN ? AND ? AND nonexistent != 'X' "
			+ "ON DUPLICATE KEY UPDATE delete_flag=0, um_delete=0;";
	/**
	 * Used for a pattern value. It works like SQL_low_high but matches with LIKE, because the
	 * caller turns '*' into '%', so 'VA*' becomes 'VA%'.
	 */
	private static final String SQL_wildcard = "INSERT INTO um_role_tcode (role_id, tcode_id, delete_flag, `system`, client, um_delete) " + "SELECT ?, id, 0, ?, ?, 0 " + "FROM um_tcode " + "WHERE `system` = ? AND client = ? AND tcode LIKE ? AND nonexistent != 'X' "
			+ "ON DUPLICATE KEY UPDATE delete_flag=0, um_delete=0;";
	/**
	 * Used for a single value and matches exactly one tcode name.
	 */
	private static final String SQL_low_only = "INSERT INTO um_role_tcode (role_id, tcode_id, delete_flag, `system`, client, um_delete) " + "SELECT ?, id, 0, ?, ?, 0 " + "FROM um_tcode " + "WHERE `system` = ? AND client = ? AND tcode = ? AND nonexistent != 'X' "
			+ "ON DUPLICATE KEY UPDATE delete_flag=0, um_delete=0;";
	
	/**
	 * Returns the command suffix that launches this class, built from the configured standard
	 * includes.
	 */
	static String getExecutionString() {
		return Config.getJavaStandardIncludes() + " um/dashboard/RTR ";
	}
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		Log.log("RTR starting transfer for " + system + " / " + client);
		transferUMRoleTcodeRanges(system, client);
		Log.log("RTR ending transfer for " + system + " / " + client);
		DB.close();
		Log.close();
	}
	
	private static void transferUMRoleTcodeRanges(String system, String client) {
		Log.log("RTR transferUMRoleTcodeRanges for " + system + " / " + client + ".");
		
		// The count is only logged; the loop below reads the rows itself.
		int count = DB.getCount("SELECT COUNT(DISTINCT role_id) AS total " + "FROM um_role_auth " + "JOIN um_role ON um_role.id = um_role_auth.role_id " + "WHERE	`system` = '" + system + "' AND client = '" + client + "' " + "AND transferred = 0 AND um_role_auth.um_delete = 0 AND " + "		`object` = 'S_TCODE' AND `field` = 'TCD' ;");
		Log.log("Found " + count + " untransferred roles in um_role_auth for " + system + " / " + client + ".");
		
		// Returns one row per authorization value, so a role appears in as many rows as it has TCD
		// values.
		ResultSet roles = DB.getData("SELECT role_id, low, high " + "FROM um_role_auth " + "JOIN um_role ON um_role.id = um_role_auth.role_id " + "WHERE	`system` = '" + system + "' AND client = '" + client + "' " + "AND transferred = 0 AND um_role_auth.um_delete = 0 AND "
				+ "		`object` = 'S_TCODE' AND `field` = 'TCD' ;");
		
		int i = 0;
		try {
			// The five batches are kept in step: each role adds one entry to um_delete and one to
			// transferred, and each value row goes to exactly one of the three insert batches or
			// to none.
			PreparedStatement um_delete = DB.prepareStatementNewConnection("UPDATE um_role_tcode SET um_delete=1 WHERE role_id IN (?);");
			PreparedStatement low_high = DB.prepareStatementNewConnection(SQL_low_high);
			PreparedStatement wildcard = DB.prepareStatementNewConnection(SQL_wildcard);
			PreparedStatement low_only = DB.prepareStatementNewConnection(SQL_low_only);
			PreparedStatement transferred = DB.prepareStatementNewConnection("UPDATE um_role_auth SET transferred=1 WHERE role_id IN (?);");
			
			int last_id = 0;
			int currentCounter = 0;
			int role_id = 0;
			while (roles.next()) {
				role_id = roles.getInt("role_id");
				// A new role is detected only when role_id differs from the previous row's value,
				// so a role is marked once only if its rows arrive together.
				if (role_id != last_id) {
					
					// Send batches of statements to DB
					if (currentCounter > batchSizeMin) {
						Log.log("Prepared " + i + " batch statements and will now send batch of " + currentCounter + ".");
						
						Log.log("Marking roles as deleted in um_role.");
						um_delete.executeBatch();
						Log.log("Sending batch of " + currentCounter + ". " + i + " statements send to database in batches.");
						
						Log.log("Sending Low high.");
						low_high.executeBatch();
						Log.log("Low high done. Sending wildcard.");
						
						wildcard.executeBatch();
						Log.log("Wildcard done. Sending low only.");
						
						low_only.executeBatch();
						Log.log("Low only done. Setting roles to transferred.");
						
						transferred.executeBatch();
						Log.log("Transferred done. Clearing batches.");
						
						um_delete.clearBatch();
						low_high.clearBatch();
						wildcard.clearBatch();
						low_only.clearBatch();
						transferred.clearBatch();
						currentCounter = 0;
						Log.log("Batches clear.");
					}
					
					// Make sure no old entries in um_role_tcode are left
					um_delete.setInt(1, role_id);
					um_delete.addBatch();
					
					// set as transferred
					transferred.setInt(1, role_id);
					transferred.addBatch();
					
					last_id = role_id;
				}
				
				String low = roles.getString("low");
				String high = roles.getString("high");
				
				// A non-empty high takes precedence even if low contains '*'; for example, low
				// 'VA01' with high 'VA03' goes to the range statement.
				if (high.length() > 0) {
					low_high.setInt(1, role_id);
					
					low_high.setString(2, system);
					low_high.setString(3, client);
					
					low_high.setString(4, system);
					low_high.setString(5, client);
					
					low_high.setString(6, low);
					low_high.setString(7, high);
					low_high.addBatch();
					
				} else if (low.indexOf('*') > -1) {
					wildcard.setInt(1, role_id);
					
					wildcard.setString(2, system);
					wildcard.setString(3, client);
					
					wildcard.setString(4, system);
					wildcard.setString(5, client);
					
					// Turns the authorization wildcard into SQL LIKE syntax.
					wildcard.setString(6, low.replace('*', '%'));
					wildcard.addBatch();
				} else if (low.length() > 0) {
					low_only.setInt(1, role_id);
					
					low_only.setString(2, system);
					low_only.setString(3, client);
					
					low_only.setString(4, system);
					low_only.setString(5, client);
					
					low_only.setString(6, low);
					low_only.addBatch();
				} else {
					// When both values are empty nothing is inserted, but the role is still marked
					// transferred; the role is looked up only to make the log line readable.
					Role r = RoleHandler.getRole(role_id);
					if (r == null) {
						Log.log("RTR low and/or high are both empty. Role id = " + role_id + ". Data will be ignored. Role likely does not exist.");
					} else
						Log.log("RTR low and/or high are both empty. Role id = " + role_id + ". Data will be ignored for role " + r.toString() + ".");
				}
				i++;
				// Every value row counts toward the flush threshold, including rows that are
				// ignored.
				currentCounter++;
				if (i % 10000 == 0) {
					Log.log("Prepared " + i + " batch statements so far.");
				}
			}
			Log.log("Prepared " + i + " batch statements and will now send final batch of " + currentCounter + ".");
			
			Log.log("Marking roles as deleted in um_role.");
			// The final round sends whatever is left, in the same order as the flush inside the
			// loop; with no rows at all the batches are empty.
			um_delete.executeBatch();
			
			Log.log("Sending batch of " + currentCounter + ". " + i + " statements send to database in batches.");
			Log.log("Sending Low high.");
			low_high.executeBatch();
			Log.log("Low high done. Sending wildcard.");
			wildcard.executeBatch();
			Log.log("Wildcard done. Sending low only.");
			low_only.executeBatch();
			Log.log("Low only done. Setting roles to transferred.");
			transferred.executeBatch();
			
			Log.log("Transferred done. Closing statements.");
			um_delete.close();
			low_high.close();
			wildcard.close();
			low_only.close();
			transferred.close();
			
		} catch(SQLException e) {
			// Any SQL failure ends the whole loop; batches already sent stay applied and the
			// statements are not closed.
			Log.log("roles.next() Failed in um.etl.RTR!");
			Log.logException(e);
		}
		Log.log("RTR done.\n");
	}
}
