/*
 * Writes a spreadsheet of the workflows of one system and client, one row per workflow handle,
 * newest first. main passes createFile an SQL fragment taken from the decoded filter. createFile
 * runs the query of getStatement through getData and fills each row. A workflow with a positive
 * violation_id takes its user and roles from the legacy violation table; any other takes them from
 * the assignments JSON of its preventive check. The static statements are shared state:
 * prepareLegacyUser must run before getLegacyUser, and PS_GETFULLNAME is prepared once and reused
 * for every later row.
 */
package ac.report;

import ac.dashboard.ViolationLegacy;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentWorkflows {

	/**
	 * prepareLegacyUser binds system and client here as parameters 1 and 2, so getLegacyUser sets
	 * only the id, parameter 3.
	 */
	private static PreparedStatement PS_GETLEGACYUSER;
	/** Reads the name of an assigned user; prepared on first use. */
	private static PreparedStatement PS_GETFULLNAME;

	public static void main(String[] args){
	
		Arguments myArgs =  Arguments.handle(args);

		String system = myArgs.get("system");
		String client = myArgs.get("client");
		String filename = myArgs.get("filename");
		String rawfilter = myArgs.get("filter");
		TaskParameters filters = new TaskParameters(Utils.decodeUrlValue(rawfilter));
		// The raw filter arrives URL-encoded. Its "filter" entry is SQL text that getStatement
		// places between the client condition and GROUP BY, so it must be empty, or start with a
		// joiner such as AND and end with a space.
		String filter = filters.getString("filter");

		Log.log("Starting current workflows report for "+ system +" / "+ client + " " + filename + " with the params "+ filters.toString());

		Translator translator = Translator.getInstance(myArgs.get("language"));
	
		createFile(system, client, filter, filename, translator);
		
		Log.log("Ending current workflows report for "+ system +" / "+ client + " " + filename);
		
		DB.close();
		Log.close();

	}
	
	private static void createFile(String system, String client, String filter, String filename, Translator translator){
		
		String[] headers = new String[]{"Timestamp", "Admin", "Users", "Approvers", "Roles", "Assigned", "Status", "Comments"};	
		// Must come before the row loop, because getLegacyUser only binds the id into the
		// statement prepared here.
		prepareLegacyUser(system, client);

		final String approvedString = "approved";

		Spreadsheet excel = new Spreadsheet(translator);
		
		excel.addSheet("Data");
		excel.writeHeaders(headers);
		
		String statement = getStatement(system, client, filter);
		
		Log.log("Getting data from:\n" + statement);
		
		ResultSet rs = getData(statement, system, client);
				
		try {
			while(rs.next()){

				String assignments_json = rs.getString("assignments_json");
				// JDBC getInt returns 0 for SQL NULL, so a workflow without a legacy violation
				// takes the JSON branches below.
				int legacyId = rs.getInt("violation_id");
				
				// Columns follow the header order. Assigned is Yes for every legacy row, and
				// otherwise only when status equals "approved" exactly, case included.
				String[] excelLine = new String[]{
					rs.getString("timestamp"),
					rs.getString("admin"),
					legacyId > 0 ? getLegacyUser(legacyId) : extractUsers(assignments_json),
					extractApprovers(rs.getString("approval_details")),
					legacyId > 0 ? getLegacyRoles(legacyId, system, client) : extractRoles(assignments_json), 
					legacyId > 0 || rs.getString("status").equals(approvedString) ? translator.getText("Yes") : translator.getText("No"),
					translator.getText(Utils.titleCase(rs.getString("status"))),
					rs.getString("approvalText")		
				};
				
				excel.writeRow(excelLine);
			}
		}
		catch (SQLException e){
			// A failure stops the loop, but the rows written so far are kept and the file is still
			// filtered, sized and saved.
			Log.log("CurrentWorkflows failed to get data for report.");
			Log.logException(e);
		}
		
		Log.log("documents.ac.CurrentWorkflows Adding autofilter");
		excel.addAutoFilter(headers.length);
		
		Log.log("documents.ac.CurrentWorkflows Autosize columns");
		excel.autoSizeAllColumns(headers.length);
		
		excel.save(filename);
		
	}


	/**
	 * Prepares the statement that getLegacyUser reads the legacy violations of system and client with.
	 */
	static void prepareLegacyUser(String system, String client){
	
		String legacyTable = ViolationLegacy.getLegacyTableName(system, client);
		
		// The legacy table name is spliced in as text. System and client bind to the placeholders
		// in the ON clause, so they only decide which um_user row joins. A violation without a
		// matching user still returns its username, with NULL names.
		PS_GETLEGACYUSER = DB.prepareStatement(
			"SELECT username, um_user.first_name, um_user.last_name FROM `" + legacyTable + "` " +
			"LEFT JOIN um_user ON um_user.user = " + legacyTable + ".username " +
			"AND `system` = ? AND `client` = ? " +
			"WHERE " + legacyTable + ".id = ?;", system, client
		);
	
	}

	/**
	 * Runs a statement of getStatement with its system and client bound.
	 */
	static ResultSet getData(String statement, String system, String client){
	
		return DB.preparedStatementGetData(DB.prepareStatement(statement, system, client));
	
	}

	/**
	 * The workflows of system and client, which stand as placeholders that getData binds.
	 */
	static String getStatement(String system, String client, String filter){
	
		// GROUP_CONCAT gathers one "user: comment" per approval row, separated by the platform
		// line separator. In MySQL a NULL user or comment makes CONCAT NULL, and GROUP_CONCAT
		// skips it; a workflow with no approvals gets NULL. GROUP BY handle yields one row per
		// workflow.
		String sql = "SELECT DISTINCT sod_workflow.handle, "
				+ "\t\tsod_workflow.violation_id, "
				+ "\t\tsod_workflow.created as timestamp, "
				+ "\t\tsod_workflow.admin, "
				+ "\t\tsod_workflow.status, "
				+ "\t\tsod_preventive_check.assignments_json, "
				+ "\t\tsod_workflow.approval_details, "
				+ "  "
				+ "\t\tGROUP_CONCAT(CONCAT(sod_workflow_approval.user, ': ', sod_workflow_approval.comment) SEPARATOR '" + System.lineSeparator() + "') "
				+ " AS approvalText  "
				+ "  FROM sod_workflow "
				+ "\tLEFT JOIN sod_preventive_check ON sod_workflow.handle = sod_preventive_check.handle "
				+ "  \tLEFT JOIN sod_workflow_approval ON sod_workflow.handle = sod_workflow_approval.handle"
				+ " WHERE sod_workflow.system = ?"
				+ " AND sod_workflow.client = ? "
				+ filter
				+ "GROUP BY sod_workflow.handle ORDER BY sod_workflow.created DESC";
		
		return sql;
	
	}

	/**
	 * Builds "first last username", leaving out blank names. For example, first F, last L and
	 * username u give "F L u", and username u alone gives "u". With no row it returns "", and with
	 * several rows the last one wins.
	 */
	static String getLegacyUser(int legacyId){
	
		String usernameData = "";
	
		try {
			PS_GETLEGACYUSER.setInt(3, legacyId);
			ResultSet rs = DB.preparedStatementGetData(PS_GETLEGACYUSER);

			while(rs.next()){
			
				// A user without um_user row has NULL names, which are left out.
				String first_name = rs.getString("first_name") == null ? "" : rs.getString("first_name");
				String last_name = rs.getString("last_name") == null ? "" : rs.getString("last_name");
				String username = rs.getString("username");
				
				usernameData = (first_name.length() > 0 ? first_name + " " : "") + (last_name.length() > 0 ? last_name + " " : "") + username;
				
			}
		
		} catch(java.sql.SQLException e){
			Log.log("Failed to get user data from legacy id: " + legacyId);
			Log.logException(e);
		}
		
		return usernameData;
	
	}

	/**
	 * Turns each assignment's user into "name username". The name is looked up in um_user under
	 * the system and client stored in that JSON entry, not the report's. The strings pass through
	 * Utils.unique and are joined with ", "; a null JSON adds no entries.
	 */
	static String extractUsers(String assignments_json){
	
		ArrayList<String> extracted = new ArrayList<String>();
		
		if (assignments_json != null){

			JSONArray assignments = new JSONArray(assignments_json);
			for (int i = 0; i < assignments.length(); i++){
			
				JSONObject user = assignments.getJSONObject(i).getJSONObject("user");
				
				StringBuilder sb = new StringBuilder(user.getString("username"));
			
				String fullname = null;
				if (PS_GETFULLNAME == null) PS_GETFULLNAME = DB.prepareStatement("SELECT CONCAT(first_name, ' ', last_name, ' ') AS name FROM um_user "
					+ "WHERE user = ? AND `system` = ? AND `client` = ?;");
				try {
					PS_GETFULLNAME.setString(1, user.getString("username"));
					PS_GETFULLNAME.setString(2, user.getString("system"));
					PS_GETFULLNAME.setString(3, user.getString("client"));
					fullname = DB.preparedStatementGetOne(PS_GETFULLNAME);
				} catch(SQLException e){
					Log.log("Failed to get the name of user " + user.getString("username"));
					Log.logException(e);
				}
			
				// NULL when the user has no um_user row or a NULL name: then the username stands alone.
				if (fullname != null) sb.insert(0, fullname.trim() + " ");
				
				extracted.add(sb.toString());
				
			}
		
		}
		
		return String.join(", ", Utils.unique(extracted.toArray(new String[0])));
	
	}

	/**
	 * Formats each approver of each approval step as "approverText username (system/client)
	 * [substitute]", for example "T u1 (S1/100) [u2]". When username or substitute is absent, that
	 * part is dropped, giving "T (S1/100)". The strings pass through Utils.unique and are joined
	 * with ", ".
	 */
	private static String extractApprovers(String approval_details){
	
		ArrayList<String> extracted = new ArrayList<String>();
		
		if (approval_details != null) {

			JSONArray data = new JSONArray(approval_details);

			for (int i = 0; i < data.length(); i++) {

				JSONObject jo = data.getJSONObject(i);
				JSONArray approvers = jo.getJSONArray("approvers");

				for (int j = 0; j < approvers.length(); j++) {

					StringBuilder sb = new StringBuilder();
			
					JSONObject approver = approvers.getJSONObject(j);
				
					sb.append(approver.get("approverText"));
					
					try {
						
						// org.json getString throws for a missing or non-string key rather than
						// returning null, so the empty catch is what drops the part; the same
						// holds for the substitute below.
						if (approver.getString("username") != null) {
							sb.append(" "); 
							sb.append(approver.get("username"));
						}
						
					} catch(Exception e){}

					sb.append(" ");
					sb.append("(" + approver.getString("system") + "/" + approver.getString("client") + ")");
					
					try {
					
						if (approver.getString("substitute") != null) {
							sb.append(" ");
							sb.append("[" + approver.getString("substitute") + "]");
						}
						
					} catch(Exception e){}
					
					extracted.add(sb.toString());
					
				}

			}		
		
		}
		
		return String.join(", ", Utils.unique(extracted.toArray(new String[0])));
	
	}

	/**
	 * Reads the legacy violation's causes_json and collects every roleDirect. An entry either
	 * holds a "causes" array whose items carry roleAssignments, or carries roleAssignments itself.
	 * When reading "causes" throws, the catch reads the second shape.
	 */
	static String getLegacyRoles(int legacyId, String system, String client){

		ArrayList<String> extracted = new ArrayList<String>();

		String table = ViolationLegacy.getLegacyTableName(system, client);
		
		String causes_json = DB.getOne("SELECT causes_json FROM `" + table + "` WHERE id = " + legacyId);

		if (causes_json != null){

			JSONArray fullCauses = new JSONArray(causes_json);

			for (int i = 0; i < fullCauses.length(); i++){

				JSONArray causes;
				
				try {
			
					causes = fullCauses.getJSONObject(i).getJSONArray("causes");
					
					for (int j = 0; j < causes.length(); j++){
					
						JSONArray roleAssignments = causes.getJSONObject(j).getJSONArray("roleAssignments");
						
						for (int k = 0; k < roleAssignments.length(); k++){
						
							extracted.add(roleAssignments.getJSONObject(k).getString("roleDirect"));
						
						}
					
					}
				
				} catch(Exception e){
					
					JSONArray roleAssignments = fullCauses.getJSONObject(i).getJSONArray("roleAssignments");
						
					for (int k = 0; k < roleAssignments.length(); k++){
						
						extracted.add(roleAssignments.getJSONObject(k).getString("roleDirect"));
						
					}
					
				}

			}
		
		}
		
		return String.join(", ", Utils.unique(extracted.toArray(new String[0])));
	
	}

	/**
	 * Collects the "role" of every role in every assignment. A null JSON adds none, and the result
	 * passes through Utils.unique and is joined with ", ".
	 */
	static String extractRoles(String assignments_json){
	
		ArrayList<String> extracted = new ArrayList<String>();
		
		if (assignments_json != null){

			JSONArray assignments = new JSONArray(assignments_json);
			for (int i = 0; i < assignments.length(); i++){
				
				JSONArray roles = assignments.getJSONObject(i).getJSONArray("roles");
				
				for (int j = 0; j < roles.length(); j++){
					
					JSONObject role = roles.getJSONObject(j);
					extracted.add(role.getString("role"));
					
				}
				
			}
		
		}
		
		return String.join(", ", Utils.unique(extracted.toArray(new String[0])));
	
	}

}
