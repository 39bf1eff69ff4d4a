/*
 * Fills the role journal with usage figures for one system and client, over the period given by
 * Dashboard_1's start and end dates. go loads the usage for that period and picks the roles that
 * have at least one non-deleted assignment. For each role it works out how many of its users used
 * any of its tcodes, how many distinct tcodes were used, and the latest use. Results go into
 * um_role_journal through a batched UPDATE that is flushed at intervals and once more at the end.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.Timer;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import um.RoleAssignments;
import um.Usage;

class Dashboard_B {
	/**
	 * Joins Config's standard Java includes with this class's path, giving a command string that
	 * names Dashboard_B as the class to run.
	 */
	static String getExecutionString(){
		StringBuilder b = new StringBuilder();	
		
		b.append(Config.getJavaStandardIncludes());	
		
		b.append(" um/dashboard/Dashboard_B ");
		
		return b.toString();
	}
	
	public static void main(String[] args){
		
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		Log.log("Dashboard_B (role journal usage) starting for " + system+ " / " + client);
		Log.log("apm.ini feature.rolejournal can turn off rolejournal role usage calculations.");
		
		go(system, client);
		
		Log.log("Dashboard_B (role journal usage) ending for " + system + " / " + client);
		
		DB.close();
		Log.close();
	}
	
	private static void go(String system, String client){
		
		//Build Role Journal Usage system / client
		
		Log.log("Build Role Journal Usage system / client");
		
		Date startDate = Dashboard_1.getStartDate();
		Date endDate = Dashboard_1.getEndDate();
		Log.log("Start date: " + startDate + " - End date: " + endDate);
		
		Log.log("Getting Usage for system client");
		Usage usage = Usage.getInstance(system, client, startDate, endDate);
		
		Log.log("Getting id and role for system client");
		ResultSet res = DB.getDataWithSize(
				"SELECT id, role, IF(`type` = 'C', 1, 0) AS composite "
				+ "FROM um_role "
				+ "WHERE `system` = '" + system + "' AND client = '" + client + "' "
				+ "AND id IN ("
				+ "	SELECT DISTINCT(role_id) "
				+ "FROM um_user_role "
				+ "WHERE um_delete=0 AND `system` = '" + system + "' AND client = '" + client + "');"		
		);
		// Read right after getDataWithSize, whose result set it sizes.
		int numberOfRows = DB.resultSetGetSize();

		if( numberOfRows > 0 ) {
			
			Log.log("Creating RJ data for " + numberOfRows + " roles.");
			PreparedStatement update = DB.prepareStatementNewConnection(
					"UPDATE um_role_journal "
					+ "SET usage_users = ? ,usage_tcodes = ? , last_used = ? "
					+ "WHERE role_id = ? ");
			
			int totalTcodeCount = 0;
			int totalUserCount = 0;
			int i = 0;
			int countUserUsage = 0;
			ArrayList<Integer> usedTcodes = new ArrayList<Integer>();
			Date lastUsage = null;
			
			//report progress and save the batch about 25 times in total, but at most every 100th role
			int tellPoint = (Math.ceil(numberOfRows / 25) > 100)? (int) Math.ceil(numberOfRows / 25) : 100; 

			try {
				while(res.next()) {
						
					int role_id = res.getInt("id");
						

					Timer t = Timer.start("Role id " + role_id);
					int[] user_ids = RoleAssignments.getUsersWithRoleAndUsage(role_id, usage);
					// A role with no user having usage, or with an empty tcode list, gets no
					// UPDATE, so its journal row keeps its earlier values.
					if( user_ids.length > 0 ) {
						totalUserCount += user_ids.length;
							
						// Composite roles take their tcodes from a separate lookup.
						int[] tcode_ids = (res.getBoolean("composite"))? RoleAssignments.getTcodesInCompositeRoleWithUsage(role_id, usage) : RoleAssignments.getTcodesInRoleWithUsage(role_id, usage);
						if( tcode_ids.length > 0 ) {
							totalTcodeCount += tcode_ids.length;
							// These accumulators are declared outside the loop, so they are reset
							// here for each role.
							countUserUsage = 0;
							usedTcodes.clear();
							lastUsage = null;
							boolean used = false;
								
							// Example: if user A used tcodes 1 and 2 and user B used tcode 2,
							// usedTcodes holds 1, 2, 2; countUnique gives 2 and countUserUsage
							// becomes 2. lastUsage ends as the latest of those dates.
							for(int user_id : user_ids ) {
									
								used = false;
								for(int tcode_id : tcode_ids) {
									Date usageDate = usage.getLastUsage(user_id, tcode_id);
									if( usageDate != null ) {
										usedTcodes.add(tcode_id);
										used = true;
										if( lastUsage != null ) {
											if( usageDate.after(lastUsage) ) lastUsage = usageDate;
										}
										else lastUsage = usageDate;
									}
								}
									
								if( used ) countUserUsage++;									
							}
								
							t.logTime();
							update.setInt(1, countUserUsage);
							update.setInt(2, Utils.countUnique(usedTcodes));
							update.setDate(3, lastUsage);
							update.setInt(4, role_id);
							update.addBatch();
							i++;
								
							// i counts only the roles added to the batch, so the interval is
							// measured in queued updates, not in roles read.
							if(( i % tellPoint) == 0 ) {
								Log.log("Analyzed " + totalTcodeCount + " tcodes in " + i + " / " + numberOfRows +  " roles held by " + totalUserCount + " users.");
								update.executeBatch();
								update.clearBatch();
								Log.log("Saved batch");
							}
						}
					}
				}
					
				Log.log("Analyzed " + totalTcodeCount + " tcodes in " + i + " / " + numberOfRows +  " roles held by " + totalUserCount + " users.");
					
				Log.log("Updating RJ role usage data.");
				
				// Flushes the updates queued since the last interval flush.
				update.executeBatch();
			} 
			catch (SQLException e) {
				Log.log("FAILED! updating RJ data in Dashboard_B.go().");				
				Log.logException(e);
			} 
		}
		Log.log("RJ usage Done.\n");
	}
}
