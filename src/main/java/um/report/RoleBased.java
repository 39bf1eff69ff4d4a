/*
 * Builds the role-based report, where each matching usage record becomes a row of user, tcode and
 * date followed by the names of the roles that give that user the tcode. makeReport calls
 * readUsage, prepare, populateRows and Report.enrichRows in that order, because each step fills
 * the state the next one needs: first usageData, then roleNames, then the spreadsheet ss.
 * usageData, roleNames and the data sheet share one row order, so the role cells land on the right
 * row.
 */
package um.report;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.nio.file.FileSystems;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import um.Usage;
import um.UsageRecord;

class RoleBased {
	Task task;
	Parameters params;
	Translator translator;
	/**
	 * Usage records in query order; index i is data row i+1 and roleNames entry i.
	 */
	ArrayList<UsageRecord> usageData = new ArrayList<>();
	/**
	 * Role names for each usage record, kept parallel to usageData.
	 */
	ArrayList<String[]> roleNames = new ArrayList<>();
	Spreadsheet ss;
	/**
	 * Data rows are written with three cells. The Roles header sits over the first role cell that
	 * enrichRows adds, and further roles go into the columns after it.
	 */
	private static final String [] HEADERS = {"User", "Tcode", "Date", "Roles"};
	String [] users;
	String [] roles;
	String [] tcodes;
	String [] userGroups;
	
	public RoleBased(Task task, Parameters params) {
		this.task = task;
		this.params = params;
		this.translator = null;
		
		// Filter arrays read from the parameters; each may be null or empty, and then its filter
		// is left out.
		users = params.getStringArray("user");
		roles = params.getStringArray("role");
		tcodes = params.getStringArray("tcode");
		userGroups = params.getStringArray("userGroup");
	}
	
	public boolean makeReport() {
		// Get usage data
		Log.log("Preparing data for analysis.");
		readUsage();
		
		// Get access/tcodes/roles
		prepare();
		
		// Put data (usage) rows in to Excel
		Log.log("Populating data rows");
		populateRows();
		
		// Add data to the rows - things that may have varying lengths like roles, TCodes etc.
		Log.log("Enriching rows");
		Report.enrichRows(ss, roleNames);
		
		// Prepare data sheet in Excel
		Log.log("Creating data sheet");
		ss.addAutoFilter(HEADERS.length);
		ss.autoSizeAllColumns(HEADERS.length);
		ss.save(Config.getReportPath() + FileSystems.getDefault().getSeparator() + Report.getFileName(task));
		
		// Returns true even when reading usage failed, since readUsage only logs SQL errors.
		return true;
	}
	
	private void readUsage() {
		String table = Usage.getUsageTable(params.getSystem(), params.getClient());
		if(DB.isTable(table)) {
			// The query starts with a condition followed by a trailing AND, so each filter can
			// append its own text ending in "AND ". The last four characters are cut off
			// afterwards.
			StringBuilder sql = new StringBuilder("SELECT * FROM `" + table + "` WHERE `date` <> '0000-00-00' AND ");
			ArrayList<String> values = new ArrayList<>();
			// Values are bound as parameters, so their order in values must match the order of the
			// ? marks. That is why system and client are added right after each subquery that uses
			// them.
			if(!Utils.isEmpty(users) || !Utils.isEmpty(tcodes) ||
			   !Utils.isEmpty(roles) || !Utils.isEmpty(userGroups) ||
			   params.excludeUsersExpired() || params.excludeUsersLocked() ||
			   params.getFromDate() != null || params.getToDate() != null) {
				if(!Utils.isEmpty(users)) {
					sql.append("`user` IN (" + UsageOnly.placeholders(users, values) + ") AND ");
				}
				if(!Utils.isEmpty(tcodes)) {
					sql.append("`tcode` IN (" + UsageOnly.placeholders(tcodes, values) + ") AND ");
				}
				if(!Utils.isEmpty(userGroups)) {
					sql.append("`user` IN (SELECT `user` FROM um_user WHERE `user_group` IN (" + UsageOnly.placeholders(userGroups, values) + ")"
								+ " AND `system` = ? AND `client` = ?) AND ");
					Collections.addAll(values, params.getSystem(), params.getClient());
				}
				// A role filter keeps a record only when the user holds one of the roles and the
				// tcode belongs to one of them. The role names are therefore bound twice.
				if(!Utils.isEmpty(roles)) {
					sql.append("`user` IN (SELECT `user` FROM um_user WHERE id IN (SELECT user_id FROM um_user_role WHERE role_id IN "
							+ "(SELECT id FROM um_role WHERE `role` IN (" + UsageOnly.placeholders(roles, values) + ")"
							+ " AND `system` = ? AND `client` = ?))) AND ");
					Collections.addAll(values, params.getSystem(), params.getClient());
					sql.append("`tcode` IN (SELECT `tcode` FROM um_tcode WHERE id IN (SELECT tcode_id FROM um_role_tcode WHERE role_id IN "
							+ "(SELECT id FROM um_role WHERE `role` IN (" + UsageOnly.placeholders(roles, values) + ")"
							+ " AND `system` = ? AND `client` = ?))) AND ");
					Collections.addAll(values, params.getSystem(), params.getClient());
				}
				if(params.excludeUsersExpired()) {
					sql.append("`user` IN (SELECT `user` FROM um_user WHERE (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00')"
							+ " AND `system` = ? AND `client` = ?) AND ");
					Collections.addAll(values, params.getSystem(), params.getClient());
				}
				if(params.excludeUsersLocked()) {
					sql.append("`user` IN (SELECT `user` FROM um_user WHERE IFNULL(um_user.locked, 'U') <> 'L'"
							+ " AND `system` = ? AND `client` = ?) AND ");
					Collections.addAll(values, params.getSystem(), params.getClient());
				}
				if(params.getFromDate() != null) {
					sql.append("`date` >= ? AND ");
					values.add(params.getFromDate().toString());
				}
				if(params.getToDate() != null) {
					sql.append("`date` <= ? AND ");
					values.add(params.getToDate().toString());
				}
			}
			// Remove the trailing "AND "
			sql = new StringBuilder(sql.substring(0, sql.length() - 4));
			
			Log.log("Usage statement:\n" + sql);
			try {
				ResultSet rs = DB.prepareStatement(sql.toString(), values.toArray(new String[0])).executeQuery();
				while(rs.next()) {
					usageData.add(new UsageRecord(rs.getString("user"), rs.getString("tcode"), rs.getDate("date")));
				}
			} catch(SQLException e) {
				// On an SQL error, the records read so far stay in usageData and the report
				// carries on with them.
				Log.log("RoleBased FAILED while reading usage.");
				Log.logException(e);
			}
		} else {
			Log.log("NO USAGE EXISTS for " + params.getSystem() + " / " + params.getClient());
		}
		
		// Get usage through the Usage object
		Usage.getInstance(params.getSystem(), params.getClient(), params.getFromDate(), params.getToDate());
	}
	
	// Names of the roles that give each usage record's user its tcode, in the order of usageData
	private void prepare() {
		// Caches one SapUser per user name, so a user with many records is built only once.
		HashMap<String, SapUser> sapUsers = new HashMap<>();
		for(UsageRecord ur : usageData) {
			SapUser user = sapUsers.computeIfAbsent(ur.getUser(), name -> new SapUser(name, params.getSystem(), params.getClient()));
			ArrayList<String> names = new ArrayList<>();
			for(Role role : user.getAssigningRoles(ur.getTcode())) {
				names.add(role.name);
			}
			// Adds one entry per record, even an empty array, so roleNames stays aligned with
			// usageData.
			roleNames.add(names.toArray(new String[0]));
		}
	}
	
	// Selection sheet first, then one row per usage record on the data sheet
	private void populateRows() {
		// ss is first set here, so enrichRows and the save in makeReport must come after this
		// call.
		ss = Report.createSelectionSheet(task, params);
		ss.writeHeaders(HEADERS);
		for(UsageRecord ur : usageData) {
			ss.writeRow(new String [] {ur.getUser(), ur.getTcode(), ur.getLast_used().toString()});
		}
	}
}
