/*
 * Records yesterday's role figures for one system and client into two dashboard history tables,
 * and runs as a program of its own. main reads the system and client arguments, then go asks the
 * database for yesterday's date. Each builder first inserts a row that holds a plain SQL count and
 * a zero placeholder, then overwrites that placeholder with a figure computed from usage data. The
 * database and the log are closed once both builders finish.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.Date;

import um.Algorithm;
import um.Usage;

class Dashboard_5 {
	/**
	 * Joins Config's standard Java includes with this class's path, giving a command string that
	 * names Dashboard_5 as the class to run.
	 */
	static String getExecutionString(){
		StringBuilder b = new StringBuilder();	
		
		b.append(Config.getJavaStandardIncludes());		
		
		b.append(" um/dashboard/Dashboard_5 ");
		
		return b.toString();
	}
	
	public static void main(String[] args){

		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		Log.log("Dashboard_5 starting for " + system+ " / " + client);

		go(system, client);
		
		Log.log("Dashboard_5 ending for " + system + " / " + client);
		
		DB.close();
		Log.close();
		
	}
	
	private static void go(String system, String client) {
		
		Log.log("build role assignment history (SUBTYPE_DASH_5).");
		
		// Yesterday comes from the database clock, the same clock as the DATE_SUB inside the
		// inserts, so the date filter of each later UPDATE finds the rows just inserted.
		Date date = DB.getDate("SELECT DATE_SUB(CURDATE(), INTERVAL 1 DAY) date;");
		
		Log.log("build used roles history (SUBTYPE_DASH_5) for " + date);
		buildUsedRolesHistory(system, client, date);
		
		Log.log("build role assignment history (SUBTYPE_DASH_5) for " + date);
		buildRoleAssignmentHistory(system, client, date);
		
		Log.log("build role assignment history (SUBTYPE_DASH_5) DONE.\n");

	}



	private final static void buildUsedRolesHistory(String system, String client, Date date){	
	
		String syscli = " `system` = '" + system + "' AND `client` = '" + client + "' ";
	
		// insert yesterday
		Log.log("Inserting into um_dash_used_roles_history ");
		// Yields at most one row per system and client, and only if um_info has a row for them
		// stamped before today; with none, nothing is inserted and the UPDATE below changes
		// nothing. INSERT IGNORE drops a row that clashes with a unique key instead of failing.
		DB.update("INSERT IGNORE INTO um_dash_used_roles_history "
				+ "SELECT `system`, client, DATE_SUB(CURDATE(), INTERVAL 1 DAY) date, ( "
				+ "	SELECT count(DISTINCT role_id) "
				+ "	FROM um_user_role "
				+ "	WHERE um_delete = 0 AND " + syscli + ")  allocated_roles, 0 used_roles "
				+ "FROM um_info AS u "
				+ "WHERE timestamp < curdate() AND " + syscli + "GROUP BY `system`, client;"
		);
		Log.log("Inserting into um_dash_used_roles_history DONE");
		
		// calc	
		Usage usage = Usage.getInstance(system, client, date, null);	
		int usedRolesCount = Algorithm.getUsedRolesCount(system, client, usage);
		
		//update with calculated values
		Log.log("usedRoles(" + system + " / " + client + ", " + date + ") = " + usedRolesCount);	
		DB.update("UPDATE um_dash_used_roles_history "
				+ "SET used_roles = " + usedRolesCount + " WHERE date = '" + date + "' AND " + syscli);
		
		
	}



	private final static void buildRoleAssignmentHistory(String system, String client, Date date) {

		String syscli = " `system` = '" + system + "' AND `client` = '" + client + "' ";

		// insert yesterday
		Log.log("INSERT IGNORE INTO um_dash_role_assignment_history ");
		DB.update("INSERT IGNORE INTO um_dash_role_assignment_history "
				+ "SELECT `system`, `client`, DATE_SUB(CURDATE(), INTERVAL 1 DAY) date, ("
				+ "	SELECT count(*) " + "	FROM um_user_role AS ur " + "	WHERE um_delete = 0 AND " + syscli + ")  role_assignments, 0 role_usages "
				+ "FROM um_info AS i " + "WHERE timestamp < curdate() AND " + syscli + "GROUP BY `system`, client;"
		);
		Log.log("INSERT IGNORE INTO um_dash_role_assignment_history DONE");

		// calc
		Usage usage = Usage.getInstance(system, client, date, null);
		int roleUsageCount = Algorithm.getRoleUsageCount(system, client, usage);

		// update with calculated values
		Log.log("roleUsage (" + system + " / " + client + ", " + date + ") = " + roleUsageCount);
		DB.update("UPDATE um_dash_role_assignment_history " + "SET role_usages = " + roleUsageCount + " WHERE date = '" + date + "' AND " + syscli + ";");

	}
	




}
