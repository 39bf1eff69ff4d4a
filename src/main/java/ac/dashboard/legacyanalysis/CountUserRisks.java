/*
 * Collects, per risk type, the users hit by each risk group and writes the totals to dashboard
 * tables. Callers feed it through count() once per user and risk hit. saveData, saveTop20Data and
 * saveUserStats then read the same in-memory lists, so they only see hits counted before they run.
 * saveData clears today's rows for the same system, client and type, then writes two row sets per
 * type: a weighted one from raw list lengths and one from Utils.countUnique. saveTop20Data ranks
 * users by how many hits they had, and saveUserStats updates today's summary row for the system
 * and client.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.DashboardUserSettings;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CountUserRisks {
	
	/**
	 * Each map keys a risk group id to the usernames seen for it, with one entry per count() call,
	 * so a user hit twice in a group appears twice; the four maps split the hits by risk type.
	 */
	private final HashMap<Integer, ArrayList<String>> usersPerGroupSodFunc = new HashMap<>();
	private final HashMap<Integer, ArrayList<String>> usersPerGroupSodRole = new HashMap<>();
	private final HashMap<Integer, ArrayList<String>> usersPerGroupCritTcode = new HashMap<>();
	private final HashMap<Integer, ArrayList<String>> usersPerGroupCritRole = new HashMap<>();
	
	/**
	 * Holds one username per count() call of any type, including types that none of the four maps
	 * takes; saveTop20Data counts repeats here and saveUserStats passes it to Utils.countUnique.
	 */
	private final ArrayList<String> userTop20 = new ArrayList<>();
	
	private final String system;
	private final String client;
	
	public CountUserRisks( String system, String client) {
		this.system = system;
		this.client = client;
	}
	
	/**
	 * Always appends the user to userTop20, then appends to the list for risk.group_id in the map
	 * that matches risk.type. A type other than the four listed falls through the switch and is
	 * kept only in userTop20.
	 */
	public void count(Risk risk, String username) {
		
		userTop20.add(username);
		
		ArrayList<String> userList ;
		
		switch( risk.type ) {
			
			case "crit_role":
				// The first hit for a group creates and stores its list; later hits append to the
				// stored list in place, so no second put is needed.
				if(usersPerGroupCritRole.containsKey(risk.group_id)){
					userList = usersPerGroupCritRole.get(risk.group_id);
					userList.add(username);
				}else{
					userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupCritRole.put(risk.group_id, userList);
				}
				break;
			case "sod_role2":
				if(usersPerGroupSodRole.containsKey(risk.group_id)){
					userList = usersPerGroupSodRole.get(risk.group_id);
					userList.add(username);
				}else{
					userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupSodRole.put(risk.group_id, userList);
				}
				break;
			case "crit_tcode":
				if(usersPerGroupCritTcode.containsKey(risk.group_id)){
					userList = usersPerGroupCritTcode.get(risk.group_id);
					userList.add(username);
				}else{
					userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupCritTcode.put(risk.group_id, userList);
				}
				break;
			case "sod_func":
				if(usersPerGroupSodFunc.containsKey(risk.group_id)){
					userList = usersPerGroupSodFunc.get(risk.group_id);
					userList.add(username);
				}else{
					userList = new ArrayList<>();
					userList.add(username);
					usersPerGroupSodFunc.put(risk.group_id, userList);
				}
				break;
			
		}
		
	}
	
	/**
	 * Writes the weighted rows first, then the countUnique rows, for each of the four types. Each
	 * call clears and rewrites only its own table, type, system and client for today, so the order
	 * of the calls does not change the stored values.
	 */
	public void saveData() {
		
		savePerGroupWeighted(usersPerGroupSodFunc, "sod_func", system, client);
		savePerGroupWeighted(usersPerGroupSodRole, "sod_role2", system, client);
		savePerGroupWeighted(usersPerGroupCritTcode, "crit_tcode", system, client);
		savePerGroupWeighted(usersPerGroupCritRole, "crit_role", system, client);
		
		savePerGroup(usersPerGroupSodFunc, "sod_func", system, client);
		savePerGroup(usersPerGroupSodRole, "sod_role2", system, client);
		savePerGroup(usersPerGroupCritTcode, "crit_tcode", system, client);
		savePerGroup(usersPerGroupCritRole, "crit_role", system, client);
		
	}
	
	/**
	 * Writes one row per group into sod_dashboard_groupcount_users, with the result of
	 * Utils.countUnique over that group's usernames as the count. A failing delete, parameter fill
	 * or batch is logged and the method goes on, so an error can leave today's old rows in place
	 * or store a partial batch.
	 */
	private static void savePerGroup(HashMap<Integer, ArrayList<String>> data, String type, String system, String client) {
		
		try {
			final PreparedStatement deleteToday = DB.prepareStatement("DELETE FROM sod_dashboard_groupcount_users WHERE date=CURDATE() AND rule_type = ? AND `system` = ? AND client = ?;");
			deleteToday.setString(1, type);
			deleteToday.setString(2, system);
			deleteToday.setString(3, client);
			deleteToday.executeUpdate();
		} catch (SQLException e) {
			Log.log("CountUsersPerGroup failed to delete existing values for " + type);
			Log.logException(e);
		}
		
		// All rows are batched on this one statement. ON DUPLICATE KEY UPDATE overwrites the count
		// when a row with the same key already exists, for example one left behind by a delete
		// that failed.
		final PreparedStatement usersPergroup = DB.prepareStatement("INSERT IGNORE INTO sod_dashboard_groupcount_users " +
				"\t(date, `system`, client, rule_type, group_id, count) VALUES" +
				"\t(CURDATE(), ?, ?, ?, ?, ?) AS myData ON DUPLICATE KEY UPDATE count = myData.count;"
		);
		
		if( data.size() > 0 ) {
			Log.log("CountUserRisks savePerGroup " + type + " saving " + data.size() + " groups.");
			for (Map.Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
				try {
					usersPergroup.setString(1, system);
					usersPergroup.setString(2, client);
					usersPergroup.setString(3, type);
					usersPergroup.setInt(4, entry.getKey());
					usersPergroup.setInt(5, Utils.countUnique(entry.getValue()));
					usersPergroup.addBatch();
				} catch (SQLException e) {
					Log.log("CountUsersPerGroup failed to fill in empty values for " + type);
					Log.logException(e);
				}
			}
		} else {
			// With no groups, a single placeholder row with group_id -1 and count 0 is stored, so
			// today still has a row for this type.
			Log.log("CountUserRisks savePerGroup " + type + " saving 0 groups.");
			try {
				usersPergroup.setString(1, system);
				usersPergroup.setString(2, client);
				usersPergroup.setString(3, type);
				usersPergroup.setInt(4, -1);
				usersPergroup.setInt(5, 0);
				usersPergroup.addBatch();
			} catch (SQLException e) {
				Log.log("CountUsersPerGroup failed to fill in empty values for " + type);
				Log.logException(e);
			}
		}
		
		try {
			Log.log("CountUserRisks savePerGroup " + type + " executeUpdate .");
			usersPergroup.executeBatch();
		} catch (SQLException e) {
			Log.log("CountUsersPerGroup failed to execute batch for " + type);
			Log.logException(e);
		}
		
	}
	
	/**
	 * Follows the same flow as savePerGroup but writes into
	 * sod_dashboard_groupcount_users_weighted and uses the raw list length as the count. A group
	 * whose list holds u1, u1, u2 stores 3 here.
	 */
	private static void savePerGroupWeighted(HashMap<Integer, ArrayList<String>> data, String type, String system, String client) {
		
		try {
			final PreparedStatement deleteToday = DB.prepareStatement("DELETE FROM sod_dashboard_groupcount_users_weighted WHERE date=CURDATE() AND rule_type = ? AND `system` = ? AND client = ?;");
			deleteToday.setString(1, type);
			deleteToday.setString(2, system);
			deleteToday.setString(3, client);
			deleteToday.executeUpdate();
		} catch (SQLException e) {
			Log.log("CountUsersPerGroupWeighted failed to delete existing values for " + type);
			Log.logException(e);
		}
		
		final PreparedStatement usersPerGroupWeighted = DB.prepareStatement("INSERT IGNORE INTO sod_dashboard_groupcount_users_weighted " +
				"\t(date, `system`, client, rule_type, group_id, count) VALUES" +
				"\t(CURDATE(), ?, ?, ?, ?, ?) AS myData ON DUPLICATE KEY UPDATE count = myData.count;"
		);
		
		if( data.size() > 0 ) {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " saving " + data.size() + " groups.");
			for (Map.Entry<Integer, ArrayList<String>> entry : data.entrySet()) {
				try {
					usersPerGroupWeighted.setString(1, system);
					usersPerGroupWeighted.setString(2, client);
					usersPerGroupWeighted.setString(3, type);
					usersPerGroupWeighted.setInt(4, entry.getKey());
					usersPerGroupWeighted.setInt(5, entry.getValue().size());
					usersPerGroupWeighted.addBatch();
				} catch (SQLException e) {
					Log.log("savePerGroupWeighted failed to fill in empty values for " + type);
					Log.logException(e);
				}
			}
		} else {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " saving 0 groups.");
			try {
				usersPerGroupWeighted.setString(1, system);
				usersPerGroupWeighted.setString(2, client);
				usersPerGroupWeighted.setString(3, type);
				usersPerGroupWeighted.setInt(4, -1);
				usersPerGroupWeighted.setInt(5, 0);
				usersPerGroupWeighted.addBatch();
			} catch (SQLException e) {
				Log.log("CountUsersPerGroupWeighted failed to fill in empty values for " + type);
				Log.logException(e);
			}
		}
		
		try {
			Log.log("CountUserRisks savePerGroupWeighted " + type + " executeUpdate .");
			usersPerGroupWeighted.executeBatch();
		} catch (SQLException e) {
			Log.log("CountUsersPerGroupWeighted failed to execute batch for " + type);
			Log.logException(e);
		}
		
	}
	
	/**
	 * Counts the system's users, then writes all totals to today's row in sod_dashboard_usercount.
	 * The UPDATE only changes a row that already exists for today, system and client; if there is
	 * none, nothing is stored.
	 */
	public void saveUserStats() {
		
		String sql = "SELECT COUNT(id) AS total FROM um_user " +
				"WHERE `system` = ? AND client = ? AND um_delete=0 ";
		
		// The filters are appended before the statement is prepared, so the two placeholders stay
		// at positions 1 and 2 whichever settings apply.
		if( DashboardUserSettings.excludeLockedUsers(system, client) ) {
			sql += "AND IFNULL(um_user.locked, 'U') <> 'L' ";
		}
		if( DashboardUserSettings.excludeExpiredUsers(system, client) ) {
			sql += "AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') ";
		}
		
		// Stays 0 if the count query fails or returns no row.
		int numberOfUsersInSystem = 0;
		try {
			final PreparedStatement countStatement = DB.prepareStatement(sql);
			countStatement.setString(1, system);
			countStatement.setString(2, client);
			ResultSet countResult = countStatement.executeQuery();
			if( countResult.next() ) {
				numberOfUsersInSystem = countResult.getInt(1);
			}
		} catch (SQLException e) {
			Log.log("CountUserRisks saveUserStats counting users FAILED!");
			Log.logException(e);
		}
		Log.log("Dashboard user analyzer (3/3) Number of users in system: " + numberOfUsersInSystem );
		int numberOfUsers = Utils.countUnique( userTop20 );
		Log.log("Dashboard user analyzer (3/3) Users found with violations: " + numberOfUsers );
		// These sums add list lengths, so a user counts once per hit: a user hit in two crit_role
		// groups adds 2 to crit_role.
		int crit_role = countUsers( usersPerGroupCritRole );
		int sod_role2 = countUsers( usersPerGroupSodRole );
		int crit_tcode = countUsers( usersPerGroupCritTcode );
		int sod_func = countUsers( usersPerGroupSodFunc );
		
		Log.log("Dashboard user analyzer (3/3) CriticalRole: " + crit_role + "\t SoDRole: " + sod_role2 +
				"\t CriticalTcode: " + crit_tcode + "\t SoDfunctionality: " + sod_func);
		
		// The counts are ints built into the SQL text; only system and client are bound as
		// parameters.
		final String userCount = "UPDATE sod_dashboard_usercount SET " +
				"\n\ttotal_users_in_system = " + numberOfUsersInSystem + ", " +
				"\n\ttotal_user_in_violation = " + numberOfUsers + ", " +
				"\n\tcrit_role = " + crit_role + ", " +
				"\n\tsod_role2 = " + sod_role2 + ", " +
				"\n\tcrit_tcode = " + crit_tcode + ", " +
				"\n\tsod_func = " + sod_func + " " +
				"\nWHERE `date` = CURDATE() AND `system` = ? AND `client` = ?;";
		
		Log.log("Update statement:\n" + userCount);
		try {
			final PreparedStatement updateStatement = DB.prepareStatement( userCount );
			updateStatement.setString(1, system);
			updateStatement.setString(2, client);
			updateStatement.executeUpdate();
		} catch (SQLException e) {
			Log.log("CountUserRisks saveUserStats update FAILED!");
			Log.logException(e);
		}
		Log.log("Dashboard user analyzer (3/3) UserStats saved - partial flag is set for SoD analysis if partial.");
	}
	
	/**
	 * Adds up the length of every group's list; an empty map gives 0.
	 */
	private static int countUsers( HashMap<Integer, ArrayList<String>> data ) {
		
		int i = 0;
		for( Map.Entry<Integer,ArrayList<String>> entry : data.entrySet() ) {
			i += entry.getValue().size();
		}
		return i;
	}
	
	/**
	 * Ranks users by how many count() calls named them and stores up to 20 name and count pairs in
	 * one row per day, system and client. With no users, no row is written.
	 */
	public void saveTop20Data() {
		
		Map<String, Long> counts = userTop20.stream().collect( Collectors.groupingBy(e -> e, Collectors.counting()) );
		ArrayList<Map.Entry<String, Long>> listOfEntries = new ArrayList<>();
		for( Map.Entry<String, Long> entry : counts.entrySet() ) {
			listOfEntries.add( entry );
		}
		// Sorts the highest count first. List.sort is stable, so users with equal counts keep the
		// HashMap's iteration order.
		listOfEntries.sort( valueComparator );
		Log.log("Dashboard user analyzer (2/3) TopTwentyUsers found " + listOfEntries.size() + " users with violations.");
		
		if( listOfEntries.size() > 0 ) {
			
			// Takes a subList view of listOfEntries: the first 20 entries when there are 20 or
			// more, otherwise all of them.
			List<Map.Entry<String, Long>> top20users = ( listOfEntries.size() >= 20) ? listOfEntries.subList(0, 20) : listOfEntries.subList(0, listOfEntries.size());
			
			final PreparedStatement PS = DB.prepareStatement("INSERT INTO sod_dashboard_toptwentyusers (" +
					"\tdate, `system`, client, " +
					"\tuser0, count0, user1, count1, user2, count2, user3, count3, user4, count4, " +
					"\tuser5, count5, user6, count6, user7, count7, user8, count8, user9, count9, " +
					"\tuser10, count10, user11, count11, user12, count12, user13, count13, user14, count14, " +
					"\tuser15, count15, user16, count16, user17, count17, user18, count18, user19, count19) VALUES " +
					"(CURDATE(), ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
					"ON DUPLICATE KEY UPDATE " +
					"\tuser0 = VALUES(`user0`), count0 = VALUES(`count0`), user1 = VALUES(`user1`), count1 = VALUES(`count1`), " +
					"\tuser2 = VALUES(`user2`), count2 = VALUES(`count2`), user3 = VALUES(`user3`), count3 = VALUES(`count3`), " +
					"\tuser4 = VALUES(`user4`), count4 = VALUES(`count4`), user5 = VALUES(`user5`), count5 = VALUES(`count5`), " +
					"\tuser6 = VALUES(`user6`), count6 = VALUES(`count6`), user7 = VALUES(`user7`), count7 = VALUES(`count7`), " +
					"\tuser8 = VALUES(`user8`), count8 = VALUES(`count8`), user9 = VALUES(`user9`), count9 = VALUES(`count9`), " +
					"\tuser10 = VALUES(`user10`), count10 = VALUES(`count10`), user11 = VALUES(`user11`), count11 = VALUES(`count11`), " +
					"\tuser12 = VALUES(`user12`), count12 = VALUES(`count12`), user13 = VALUES(`user13`), count13 = VALUES(`count13`), " +
					"\tuser14 = VALUES(`user14`), count14 = VALUES(`count14`), user15 = VALUES(`user15`), count15 = VALUES(`count15`), " +
					"\tuser16 = VALUES(`user16`), count16 = VALUES(`count16`), user17 = VALUES(`user17`), count17 = VALUES(`count17`), " +
					"\tuser18 = VALUES(`user18`), count18 = VALUES(`count18`), user19 = VALUES(`user19`), count19 = VALUES(`count19`);"
			);
			// 2 + 40 = 42
			int index = 0;
			try {
				++index;
				PS.setString(index, system);
				++index;
				PS.setString( index, client );
				
				for( Map.Entry<String, Long> entry: top20users) {
					++index;
					PS.setString(index, entry.getKey());
					++index;
					PS.setInt(index, entry.getValue().intValue() );
				}
				// Pads the unused slots with an empty name and 0 so that all 42 placeholders are
				// bound. With 3 users, index is 2 + 6 = 8 after the loop, and 17 more pairs bring
				// it to 42.
				if( index < 42 ) {
					while( index < 42 ) {
						++index;
						PS.setString(index, "");
						++index;
						PS.setInt(index, 0);
					}
				}
			} catch (SQLException e) {
				Log.log("CountUsersTop20 setting db values failed!");
				Log.logException(e);
			}
			// Runs even if filling the parameters failed; its own failure is logged separately.
			try {
				PS.execute();
			} catch (SQLException e) {
				Log.log("CountUsersTop20 executing prepared statement FAILED!");
				Log.logException(e);
			}
		} else {
			Log.log("CountUsersTop20 found no users with violations.");
		}
		
	}
	
	/**
	 * Orders entries by count, descending, by subtracting e1's int value from e2's.
	 */
	private static Comparator<Map.Entry<String, Long>> valueComparator = new Comparator<Map.Entry<String, Long>>() {
		@Override
		public int compare(Map.Entry<String, Long> e1, Map.Entry<String, Long> e2) {
			int v1 = e1.getValue().intValue();
			int v2 = e2.getValue().intValue();
			return v2 - v1;
		}
	};
	
}
