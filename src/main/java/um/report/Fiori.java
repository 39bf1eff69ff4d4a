/*
 * Builds the Fiori usage report, which has a selection sheet followed by a data sheet with one row
 * per record of the Fiori usage table for the task's system and client. The constructor turns the
 * chosen user names into a quoted SQL list. getHeaders and makeReport both pick the columns from
 * the same parameter flags. makeReport then queries the table, writes the rows, adds a filter and
 * column sizing, and saves the workbook under the report path. If the table is missing, the saved
 * workbook has headers and no rows.
 */
package um.report;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.nio.file.FileSystems;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class Fiori {
	private final Task task;
	private final Parameters params;
	private final Translator translator;
	/**
	 * Escaped user names joined by "','", so wrapping the value in ('...') gives an SQL list: for
	 * users A and B it holds A','B. It is empty when there is no user parameter or the array is
	 * empty, and then the user filter is left out.
	 */
	private final String users;
	
	
	Fiori(Task task, Parameters params) {
		this.task = task;
		this.params = params;
		this.translator = Translator.getInstance(this.params.getString("language"));
		String [] userData = this.params.getStringArray("user");
		if(userData!=null) {
			// Escape the user names before they are placed in the SQL statement
			String [] escaped = new String[userData.length];
			for(int i = 0; i < userData.length; i++) {
				escaped[i] = escapeSql(userData[i]);
			}
			users = escaped.length > 0 ? String.join("','", escaped) : "";
		} else {
			users = "";
		}
	}
	
	/**
	 * Doubles backslashes and single quotes so each name stays one SQL string literal: O'Neil
	 * becomes O''Neil. A null value is returned as null.
	 */
	private static String escapeSql(String value) {
		if(value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	boolean makeReport() {
		// Create selection screen and open data sheet 
		Spreadsheet ss = Report.createSelectionSheet(task, params);
		
		// Get columns and write them to Excel
		String [] headers = getHeaders();
		Log.log("ReportFiori got headers: " + String.join("|", headers));
		ss.writeHeaders(headers);
		Log.log("ReportFiori wrote headers: " + String.join("|", headers));
		
		// Data might take up lots of memory initially
		System.gc();
		
		// Build query statement for DB
		Log.log("ReportFiori building statement.");
		// The table name uses the lower-cased system and client, the same name that
		// Report.getDaysWithFioriUsage builds when it counts days.
		String table = "um_usage_fiori_" + task.system.toLowerCase() + "_" + task.client.toLowerCase();
		if(DB.isTable(table)) {
			// The correlated subquery sets lastUsage to the latest day the same user opened the
			// same Fiori link anywhere in the table, not only within the date range. WHERE 1 lets
			// every filter below start with AND.
			String statement =  "SELECT t.*, "
								+ "(SELECT MAX(DATE(`timestamp`)) FROM `" + table + "` WHERE username = t.username AND fiorilink = t.fiorilink) lastUsage \n" +
								"FROM `" + table + "` AS t \n" +
								"LEFT JOIN um_user ON um_user.user = t.username AND um_user.system = t.system AND um_user.client = t.client \n" +
								"WHERE 1 \n";
			
			// The expired and locked filters read um_user columns through the LEFT JOIN. A usage
			// row with no matching um_user row has NULLs there, so it passes both tests: valid_to
			// IS NULL for expiry, and IFNULL turns a NULL lock into 'U'.
			if(params.excludeUsersExpired() || params.excludeUsersLocked() ||
			   users.length() > 0) {
				if(params.excludeUsersExpired()) {
					statement += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n";
				}
				if(params.excludeUsersLocked()) {
					statement += "AND IFNULL(um_user.locked, 'U') <> 'L' \n";
				}
				if(users.length() > 0) {
					statement += "AND user IN ('" + users + "') \n";
				}
			}
			
			if(params.getFromDate() != null) {
				// The dates come from Date.valueOf, so they are written into the SQL as
				// yyyy-mm-dd.
				statement += "AND DATE(`timestamp`) >= '" + params.getFromDate() + "' \n";
			}
			if(params.getToDate() != null) {
				statement += "AND DATE(`timestamp`) <= '" + params.getToDate() + "' \n";
			}
			
			if("u".equalsIgnoreCase(params.getString("group"))) {
				statement += "ORDER BY um_user.user" + " \n";
			}
			
			// 1048576 rows is the limit in Excel. Subtract some for headers.
			statement += "LIMIT 1048568;";
			
			// Retrieve data
			Log.log("ReportFiori getting data.\n" + statement);
			ResultSet rs = DB.getData(statement);
			try {
				while(rs.next()) {
					// Cells must be added in exactly the order, and under the same flags, as in
					// getHeaders. Otherwise values land under the wrong header, or the index runs
					// past headers.length.
					String [] lineData = new String[headers.length];
					int index = 0;
					lineData[index++] = rs.getString("system");
					lineData[index++] = rs.getString("client");
					lineData[index++] = rs.getString("username");
					// If flagged, add additional user information
					SapUser user = new SapUser(rs.getString("username"), rs.getString("system"), rs.getString("client"));
					if(params.isSet("addName")) {
						lineData[index++] = user.getFirstName();
						lineData[index++] = user.getLastName();
					}
					if(params.isSet("addGroup")) {
						lineData[index++] = user.getUserGroup();
					}
					if(params.isSet("addEmail")) {
						lineData[index++] = user.getEmail();
					}
					
					lineData[index++] = rs.getString("fioriref");
					lineData[index++] = rs.getString("fiorilink");
					
					if(params.isSet("addMonthOfLastUsage")) {
						lineData[index++] = rs.getString("lastUsage");
					}
					
					if(params.isSet("addLock")) {
						lineData[index++] = user.isLocked() ? translator.getText("Yes") : translator.getText("No");
					}
					
					// Write lineData to spreadsheet
					ss.writeRow(lineData);
				}
			} catch(SQLException e) {
				// On a read failure the method returns false before the save step, so no file is
				// written.
				Log.log("ReportFiori FAILED while retrieving data.");
				Log.logException(e);
				return false;
			}
		} else {
			Log.log(table + " does not exist. There is no data to get.");
		}
		Log.log("ReportFiori data insertion done.");
		
		// Add auto filter to columns
		ss.addAutoFilter(headers.length);
		
		// Auto size columns
		ss.autoSizeAllColumns(headers.length);
		Log.log("ReportFiori autofilter and columns autosized.");

		// Save file
		String filename = Config.getReportPath() + FileSystems.getDefault().getSeparator() + Report.getFileName(task);
		Log.log("ReportFiori saving to file: " + filename);
		ss.save(filename);
		
		return true;
	}
	
	/**
	 * Column names in display order, where each optional column appears only when its flag is set.
	 * For example, addName and addLock give System, Client, Username, First name, Last name,
	 * Fiori, Fiori link, Locked.
	 */
	private String [] getHeaders() {
		ArrayList<String> headers = new ArrayList<>();
		headers.add("System");                   // 0
		headers.add("Client");                   // 1
		headers.add("Username");                 // 2
		if(params.isSet("addName")) {            // Optional
			headers.add("First name");           // Optional
			headers.add("Last name");            // Optional
		}
		if(params.isSet("addGroup")) {
			headers.add("User group");
		}
		if(params.isSet("addEmail")) {
			headers.add("Email");
		}
		headers.add("Fiori");
		headers.add("Fiori link");
		if(params.isSet("addMonthOfLastUsage")) {
			headers.add("Last usage");
		}
		if(params.isSet("addLock")) {
			headers.add("Locked");
		}
		return headers.toArray(new String[0]);
	}
}
