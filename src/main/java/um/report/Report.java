/*
 * Entry point for the user-management reports: doReport reads the task's parameters and hands the
 * task to the Fiori, UsageOnly or RoleBased builder according to its type code. The shared helpers
 * create the first worksheet listing the chosen selections, count the days that have usage data,
 * append cells of varying number to rows already written, and name the output file. Builders call
 * createSelectionSheet first, write their headers and rows after it, and save under the report
 * path using getFileName.
 */
package um.report;

import cn.DB;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.poi.xssf.usermodel.XSSFRow;

import um.Usage;

public class Report {
	public static boolean doReport(Task task) {
		Parameters params = new Parameters(task.params);
		// A type with no matching case is logged and returns false. A null type makes the switch
		// throw NullPointerException.
		String type = params.getString("type");
		
		switch (type) {
			case "FU": {
				Fiori fioriReport = new Fiori(task, params);
				return fioriReport.makeReport();
			}
			case "RU": {
				UsageOnly usageReport = new UsageOnly(task, params);
				return usageReport.makeReport();
			}
			case "NI": {
				RoleBased roleReport = new RoleBased(task, params);
				return roleReport.makeReport();
			}
			default: { 
				Log.log("UM report type: " + type + " is not available.");
				return false;
			}
		}
	}
	
	// Create selection sheet, the first worksheet in all reports (alias Optionbytes sheet)
	static Spreadsheet createSelectionSheet(Task task, Parameters params) {
		Translator translator = Translator.getInstance(params.getString("language"));
		
		// Create new workbook
		Spreadsheet ss = new Spreadsheet(translator);
		
		// Create optionbytes/selection sheet
		ss.addSheet("Selections");
		// The current time is written as the report's creation stamp, in Timestamp.toString form.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		ss.writeRowBold(new String [] {translator.getText("Dato"), timestamp.toString()});
		ss.writeRowBold(new String [] {translator.getText("System"), params.getSystem() + " / " + params.getClient()});
		ss.writeRowBold(new String [] {translator.getText("User"), task.username});
		ss.writeRowBold(new String [] {translator.getText("Type"), task.type + ""});
		ss.writeRowBold(new String [] {"",""});
		ss.writeRowBold(new String [] {translator.getText("Name"), params.getString("name")});
		ss.writeRowBold(new String [] {translator.getText("From date"), params.getString("fromDate")});
		ss.writeRowBold(new String [] {translator.getText("To date"), params.getString("toDate")});
		
		// Fiori reports count days in the Fiori usage table; every other type counts them in the
		// general usage table.
		if("FU".equals(params.getString("type"))) {
			ss.writeRowBold(new String [] {translator.getText("Days with usage data"), getDaysWithFioriUsage(task.system, task.client, params.getString("fromDate"), params.getString("toDate"))});
		} else {
			ss.writeRowBold(new String [] {translator.getText("Days with usage data"), getDaysWithUsage(task.system, task.client, params.getString("fromDate"), params.getString("toDate"))});
		}
		ss.writeRowBold(new String [] {"",""});
		ss.writeRowBold(new String [] {translator.getText("Exclude locked users"), (params.excludeUsersLocked() ? translator.getText("Yes") : translator.getText("No"))});
		ss.writeRowBold(new String [] {translator.getText("Exclude expired users"), (params.excludeUsersExpired() ? translator.getText("Yes") : translator.getText("No"))});
		// Sizes the two label and value columns from the rows written so far; rows written after
		// this call are not part of that sizing.
		ss.autoSizeAllColumns(2);
		
		String [] users = params.getStringArray("user");
		// The Users and User group rows appear only when their array is present and not empty.
		if(users != null && users.length>0) ss.writeRowBold(new String [] {translator.getText("Users"), String.join(", ", users)});
		String [] userGroups = params.getStringArray("userGroup");
		if(userGroups != null) if(userGroups.length>0) ss.writeRowBold(new String [] {translator.getText("User group"), String.join(", ", userGroups)});
		
		ss.writeRowBold(new String [] {"", ""});
		ss.writeRowBold(new String [] {translator.getText("Users' assigned license type from SU01"), (params.isSet("addALic") ? translator.getText("Yes") : translator.getText("No"))});
		ss.writeRowBold(new String [] {translator.getText("Users' lock status"), (params.isSet("addLock") ? translator.getText("Yes") : translator.getText("No"))});
		ss.writeRowBold(new String [] {translator.getText("Users' first and last names"), (params.isSet("addName") ? translator.getText("Yes") : translator.getText("No"))});
		ss.writeRowBold(new String [] {translator.getText("Users' e-mail address"), (params.isSet("addEmail") ? translator.getText("Yes") : translator.getText("No"))});
		ss.writeRowBold(new String [] {translator.getText("Users' user group"), (params.isSet("addGroup") ? translator.getText("Yes") : translator.getText("No"))});
		
		ss.writeRowBold(new String [] {"", ""});
		ss.writeRowBold(new String [] {translator.getText("Last usage"), (params.isSet("addMonthOfLastUsage") ? translator.getText("Yes") : translator.getText("No"))});
		
		ss.writeRowBold(new String [] {"", ""});
		String grouping = params.getString("group");
		// Only the grouping codes u and n get a row; any other value, or none, writes nothing.
		if(grouping != null) {
			switch (grouping) {
				case "u": {
					ss.writeRowBold(new String [] {translator.getText("Grouping"), translator.getText("User")});
					break;
				}
				case "n": { // n (none)
					ss.writeRowBold(new String [] {translator.getText("Grouping"), translator.getText("None")});
					break;
				}
			}
		}
		
		// Get data sheet ready 
		ss.addSheet("Data");
		
		// The Data sheet is added last, and callers write their headers and rows after this method
		// returns.
		return ss;
	}
	
	/**
	 * Adds data of varying length, like roles, to the data rows already written, in the cells after each row's last cell.
	 * @param ss Spreadsheet with the data sheet active, its headers on the first row.
	 * @param additions Cells to add to each data row, in the order the rows were written.
	 */
	static void enrichRows(Spreadsheet ss, ArrayList<String[]> additions) {
		for(int i = 0; i < additions.size(); i++) {
			// Uses row i+1 because row 0 holds the headers. additions.get(i) belongs to the i-th
			// data row, so the list must not have more entries than data rows written, or getRow
			// returns null.
			XSSFRow row = ss.getActiveSheet().getRow(i + 1);
			// getLastCellNum is one past the last cell index, so a row with three cells gets its
			// first addition in column 3, right after the existing cells.
			int column = row.getLastCellNum();
			for(String value : additions.get(i)) {
				row.createCell(column++).setCellValue(value);
			}
		}
	}
	
	/**
	 * Returns "active / days", meaning the distinct days with data in the range over the number of
	 * calendar days in the range. For example, usage on 20 of 31 days gives "20 / 31". A missing
	 * table, an empty result or an SQL error gives "0 / 0".
	 */
	static String getDaysWithUsage(String system, String client, String fromDate, String toDate) {
		String table = Usage.getUsageTable(system, client);
		
		if(DB.isTable(table)) {
			// A missing or invalid date becomes NULL. Then DATEDIFF gives NULL, which getInt reads
			// as 0, and BETWEEN matches no rows, so the result is "0 / 0".
			String from = toSqlDate(fromDate);
			String to = toSqlDate(toDate);
			ResultSet rs = DB.getData("SELECT " +
										"\tCOUNT(DISTINCT(DATE(`date`))) AS `active`, " +
										"\tDATEDIFF(" + to + ", " + from + ")+1 AS days " +
										"FROM `" + table + "` " +
										"WHERE DATE(`date`) BETWEEN " + from + " AND " + to + ";");
			try {
				if(rs.next()) {
					int days = rs.getInt("days");
					int data = rs.getInt("active");
					return data + " / " + days;
				} else {
					return "0 / 0";
				}
			} catch(SQLException e) {
				Log.log("Could not get number of usage days.");
				Log.logException(e);
				return "0 / 0";
			}
		} else {
			Log.log(table + " does not exist. There is no data to retrieve and no usage dates to count.");
			return "0 / 0";
		}
	}
	
	/**
	 * Same count as getDaysWithUsage, but over the Fiori table named from the lower-cased system
	 * and client, using its `timestamp` column.
	 */
	private static String getDaysWithFioriUsage(String system, String client, String fromDate, String toDate) {
		String table = "um_usage_fiori_" + system.toLowerCase() + "_" + client.toLowerCase();
		
		if(DB.isTable(table)) {
			String from = toSqlDate(fromDate);
			String to = toSqlDate(toDate);
			ResultSet rs = DB.getData("SELECT " +
										"\tCOUNT(DISTINCT(DATE(`timestamp`))) AS `active`, " +
										"\tDATEDIFF(" + to + ", " + from + ")+1 AS days " +
										"FROM `" + table + "` " +
										"WHERE DATE(`timestamp`) BETWEEN " + from + " AND " + to + ";");
			try {
				if(rs.next()) {
					int days = rs.getInt("days");
					int data = rs.getInt("active");
					return data + " / " + days;
				} else {
					return "0 / 0";
				}
			} catch(SQLException e) {
				Log.log("Could not get number of usage days.");
				Log.logException(e);
				return "0 / 0";
			}
		} else {
			Log.log(table + " does not exist. There is no data to retrieve and no usage dates to count.");
			return "0 / 0";
		}
	}
	
	// Date literal for SQL (yyyy-mm-dd), or NULL if the value is not a valid date
	private static String toSqlDate(String value) {
		// Date.valueOf accepts yyyy-[m]m-[d]d and toString prints yyyy-mm-dd, so one-digit months
		// and days are padded in the literal. Any other form throws IllegalArgumentException and
		// becomes NULL.
		if(value == null) return "NULL";
		try {
			return "'" + Date.valueOf(value) + "'";
		} catch(IllegalArgumentException e) {
			return "NULL";
		}
	}
	
	/**
	 * Every report type saves as UM_Report_ followed by the task id and .xlsx.
	 */
	static String getFileName(Task task) {
		return "UM_Report_" + task.id + ".xlsx";
	}
}
