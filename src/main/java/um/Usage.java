package um;

import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

/**
 * Holds the usage of one system/client over one date range, loaded from the database once when the
 * instance is built. Instances are shared through getInstance.
 */
public class Usage {
	/**
	 * @param system	The system id
	 * @param client	The client id
	 * @return	The table name for UM_USAGE for this system
	 */
	public static String getUsageTable(String system, String client) {
		// Table names are lowercased, e.g. system "PRD" and client "100" give "um_usage_prd_100".
		return "um_usage_"+ system.toLowerCase() +"_"+ client.toLowerCase();
	}
	
	/**
	 * Entries are never removed, so every loaded range stays in memory for the life of the JVM.
	 */
	private static final ArrayList<Usage> currentUsage = new ArrayList<Usage>();
	private String system, client;
	private Date startDate, endDate;
	private UsageRecord[] usageArray;
	
	/**
	 * System and client match ignoring case, and a null start date matches only null. A miss
	 * builds the instance, which runs the usage queries before this returns.
	 */
	public static Usage getInstance(String system, String client, Date startDate, Date endDate) {
		for(Usage u : currentUsage) {
			// Split in two so that a null cached end date is never dereferenced; it matches only a
			// null argument.
			if(u.endDate == null) {
				if(u.system.equalsIgnoreCase(system) && u.client.equalsIgnoreCase(client)
						 && Objects.equals(u.startDate, startDate) && u.endDate == endDate)
					return u;
			} else {
				if(u.system.equalsIgnoreCase(system) && u.client.equalsIgnoreCase(client)
						&& Objects.equals(u.startDate, startDate) && u.endDate.equals(endDate))
					return u;
			}
		}
		
		Usage u = new Usage(system, client, startDate, endDate);
		currentUsage.add(u);
		return u;
	}
	/**
	 * 	<p>HashMap&lt;Integer, ArrayList&lt;UsageRecord&gt;&gt;</p>
	 * 
	 *  The HashMap key is the tcode_id, and the value is an ArrayList. Until the usage is organized into ids and loaded, this HashMap is empty.
	 *  <p></p>
	 *  Usage:
	 *  <p></p>
	 *  1.	loadUsage assembles an array of the usage
	 *  <ol><li>This array is what is returned by <span> getUsageArray()</span></ol>
	 *  <p></p>
	 *  2.	loadUsage will attempt to map each record to an id in UM_USER. <ul>
	 *  <li>If it successfully finds the id, then the UsageRecord is added to this HashMap.
	 *  </ul>
	 */
	private HashMap<Integer,ArrayList<UsageRecord>> usageMapTcode = new HashMap<Integer,ArrayList<UsageRecord>>();
	/* key is user_id, value is an Arraylist of UsageRecord */
	private HashMap<Integer,ArrayList<UsageRecord>> usageMapUsers = new HashMap<Integer,ArrayList<UsageRecord>>();
	
	/**
	 * Never null once constructed. Callers get the same array the instance holds.
	 */
	public UsageRecord[] getUsageArray() {
		return usageArray;
	}
	
	/**
	 * @param user_id
	 * @param tcode_id
	 * @return	T if both the user and the tcode have usage in this usage table
	 */
	public boolean isUsed(int user_id, int tcode_id) {
		// True when the user has any usage and the tcode has any usage, not necessarily together.
		// getLastUsage can therefore still return null.
		return 	usageMapUsers.containsKey(user_id) &&
				usageMapTcode.containsKey(tcode_id);
	}
	
	/**
	 * @param user_id
	 * @param tcode_id
	 * @return	the last used date of this user on this tcode, or null if there is none
	 */
	public Date getLastUsage(int user_id, int tcode_id) {
		if(isUsed(user_id, tcode_id)) {
			/* search whichever of the two lists is shorter */
			if(usageMapUsers.get(user_id).size() > usageMapTcode.get(tcode_id).size()) {
				// Several records of one user can share tcode id 0; the first in list order is
				// returned.
				for(UsageRecord ur : usageMapTcode.get(tcode_id)) {
					if(ur.user_id == user_id) {
						return ur.last_used;
					}
				}
			} else {
				for(UsageRecord ur : usageMapUsers.get(user_id)) {
					if(ur.tcode_id == tcode_id) {
						return ur.last_used;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A failed load leaves an empty array and empty maps. The instance is still cached, so later
	 * lookups for this range get the empty result.
	 */
	private Usage(String system, String client, Date startDate, Date endDate) {
			this.system = system;
			this.client = client;
			this.startDate = startDate;
			this.endDate = endDate;
			try {
				loadUsage();
			} catch (SQLException e) {
				Log.log("FAILED! loading usage for " + this.system + " / " + this.client +" "+ this.startDate +" "+ this.endDate);
				Log.logException(e);
				this.usageArray = new UsageRecord[0];
			}
	}

	private void loadUsage() throws SQLException {
		Log.log("Loading usage for "+ system +" / "+ client +" "+ startDate +" "+ endDate);
		// if there is no usage then set usageArray to nothing 
		String usageTable = getUsageTable(system, client);
		// A missing table leaves no rows; the array is set to empty at the end.
		if(DB.isTable(usageTable)) {
			// get the usage
			String dateClause = (endDate == null ? "`date` = '"+ startDate +"' " :"`date` BETWEEN '"+ startDate +"' AND '"+ endDate +"'");
			// MAX(date) grouped by user and tcode gives one row per pair. Empty tcodes, services,
			// start entries and zero dates are left out.
			ResultSet result = DB.getDataWithSize(
					"SELECT user, tcode, MAX(date) AS last_used FROM `"+ usageTable +"` WHERE ("+ dateClause +")"
					+" AND \t`tcode` <> ''"
					+" AND \t`tcode` NOT IN (SELECT service FROM um_service WHERE `system` = '"+ system +"' AND `client` = '"+ client +"')"
					+" AND \t`tcode` NOT IN (SELECT `start` FROM um_start WHERE `system` = '"+ system +"' AND `client` = '"+ client +"')"
					+" AND \t`date` <> '0000-00-00'"
					+" GROUP BY user, tcode;"
				);
			// Thrown so that the constructor falls back to empty usage.
			if(result == null)
				throw new SQLException("Usage query on "+ usageTable +" failed.");

			// The arrays below are sized from this count, so it must equal the number of rows the
			// loop reads.
			int totalUsageRows = DB.resultSetGetSize();
			Log.log("Loaded original usage. Found "+ totalUsageRows +" rows of usage.");
			
			/*
			 * 1.	loop on each row
			 * 		a.	place user into String array users
			 * 		b.	place tcode into String array tcodes
			 * 		c.	create a UsageRecord object 
			 * 		d.	add it to the array orgUsage	
			 */
			String[] users = new String[totalUsageRows];
			// One entry per row, so a name can repeat here and in the IN lists built from it.
			String[] tcodes = new String[totalUsageRows];
			UsageRecord ur;
			UsageRecord[] orgUsage = new UsageRecord[totalUsageRows];
			int i = 0;
			while(result.next()) {
				ur = new UsageRecord(result.getString("user"), result.getString("tcode"), result.getDate("last_used"));
				orgUsage[i] = ur;
				users[i] = ur.getUser();
				tcodes[i] = ur.getTcode();
				i++;
			}
			Log.log("Organized original usage. Found "+ totalUsageRows +" rows of usage.");
			
			/*
			 * 2.	select all user id (id column) for the users in the users array loaded from the usage table
			 * 		a.	this requires building a comma separate list of those users
			 * 		b.	build a hashmap of users, where the key is the user and the value is the id
			 */
			HashMap<String, Integer> userMap = new HashMap<String,Integer>();
			// tcode map is needed to automatically assign tcodes when we find them
			HashMap<String,Integer> tcodeMap = new HashMap<String,Integer>();
			
			/*
			 * without usage records the select statements would find nothing,
			 * so they are skipped.
			 */
			if((orgUsage.length > 0) && (users.length > 0)) {	
				Log.log("Reading user ids.");
				// One placeholder per row, e.g. 3 rows give "?, ?, ?". Parameters 1 and 2 are
				// system and client, so the names start at index 3.
				String userPlaceholders = String.join(", ", Collections.nCopies(users.length, "?"));
				PreparedStatement userStmt = DB.prepareStatementNewConnection(
							"SELECT DISTINCT(id) AS id, user FROM um_user WHERE um_delete = 0 AND `system` = ? AND `client` = ? AND `user` IN ("+ userPlaceholders +");"
						);
				userStmt.setString(1, system);
				userStmt.setString(2, client);
				for(int k = 0; k < users.length; k++) {
					userStmt.setString(k + 3, users[k]);
				}
				result = userStmt.executeQuery();
				int totalNumberOfUsers = 0;
				while(result.next()) {
					totalNumberOfUsers++;
					// If a name appears with more than one id, the first id read is kept. The
					// counter counts rows, so it can exceed the map size.
					userMap.putIfAbsent(result.getString("user"), result.getInt("id"));
				}
				Log.log("Loaded "+ totalNumberOfUsers +" user ids.");
			
				/*
				 * 3. 	Do the same thing as step 2 with tcodes
				 */
				if(tcodes.length > 0) {
					Log.log("Loading tcode ids.");
					String tcodePlaceholders = String.join(", ", Collections.nCopies(tcodes.length, "?"));
					// Unlike users, tcodes with a null um_delete also count as present.
					PreparedStatement tcodeStmt = DB.prepareStatementNewConnection(
								"SELECT DISTINCT(id) AS id, tcode FROM um_tcode WHERE"
								+"\t(um_delete=0 OR um_delete IS NULL) AND"
								+" `system` = ? AND"
								+" `client` = ? AND"
								+" `tcode` IN ("+ tcodePlaceholders +");"
							);
					tcodeStmt.setString(1, system);
					tcodeStmt.setString(2, client);
					for(int k = 0; k < tcodes.length; k++) {
						tcodeStmt.setString(k + 3, tcodes[k]);
					}
					result = tcodeStmt.executeQuery();
					while(result.next()) {
						tcodeMap.putIfAbsent(result.getString("tcode"), result.getInt("id"));
					}
					Log.log("Loaded "+ tcodeMap.size() +" tcode ids.");
				} else {
					Log.log("NO tcode ids to load.");
				}
				
				/*
				 *	4.	loop through orgUsage. For each UsageRecord
				 *		a.	check userMap for the user key
				 *		b.	if it exists, then 
				 *			i.	grab the user id  (this is the value)
				 *			ii.	get the tcode id from tcodeMap
				 *			iii.		if it does not exist,  then assign 0
				 *			iv.	set the user and tcode ids into the UsageRecord
				 *			v.	add the UsageRecord record to the end of the array
				 */
				ArrayList<UsageRecord> usageAcc = new ArrayList<>();
				this.usageMapTcode = new HashMap<>();
				this.usageMapUsers = new HashMap<>();
				int myTcodeId;
				int zeroTcodeIds = 0;
				for(UsageRecord record: orgUsage) {
					// Records whose user name has no undeleted um_user row are dropped from the
					// array and from both maps.
					if(userMap.containsKey(record.getUser())) {
						record.setUser_id(userMap.get(record.getUser()));
						
						//tcode
						myTcodeId = (tcodeMap.containsKey(record.getTcode()) ? tcodeMap.get(record.getTcode()) : 0);
						if(myTcodeId == 0) {
							Log.log("Usage.loadUsage will consider usage on '"+ record.getTcode() +"' as webdynpro usage.");
							zeroTcodeIds++;
						} 
						record.setTcode_id(myTcodeId);
						
						usageAcc.add(record);

						if(!usageMapTcode.containsKey(myTcodeId)) {
							usageMapTcode.put(myTcodeId, new ArrayList<UsageRecord>());
						}
						usageMapTcode.get(myTcodeId).add(record);
						
						if(!usageMapUsers.containsKey(record.getUser_id())) {
							usageMapUsers.put(record.getUser_id(), new ArrayList<UsageRecord>());
						}
						usageMapUsers.get(record.getUser_id()).add(record);
					}
				}
				// The only place the array is filled; with zero rows it stays null until the check
				// below.
				this.usageArray = usageAcc.toArray(new UsageRecord[0]);
				Log.log("Found "+ zeroTcodeIds +" tcodes where id is set to zero. WebDynpro assumed for these usage records.");
			}
		} else {
			Log.log("NO USAGE EXISTS for "+ system +" / "+ client +" "+ startDate +" "+ endDate);
		}
		if(this.usageArray == null)
			this.usageArray = new UsageRecord[0];
		Log.log("DEBUG: this.usageArray contains "+ this.usageArray.length +" records.");
		
		Log.log("Loaded usage for "+ system +" / "+ client +" "+ startDate +" "+ endDate +" DONE.\n");
	}

	/**
	 * Returns the latest date among records of this tcode for any of the given users. It returns
	 * 0001-01-01, never null, when none match. It scans every record against every user id.
	 */
	public Date getLastUsedDate(int tcode_id, int[] user_ids) {
		Date lastUsed = Date.valueOf("0001-01-01");
		for(UsageRecord ur : usageArray) {
			if(ur.getTcode_id() == tcode_id) {
				for(int user_id : user_ids) {
					if(ur.getUser_id() == user_id) {
						if(ur.getLast_used().compareTo(lastUsed) > 0) {
							lastUsed = ur.getLast_used();
						}
					}
				}
			}
		}
		return lastUsed;
	}

	public boolean hasUsageUser(int user_id) {
		return usageMapUsers.containsKey(user_id);
	}

	/**
	 * Also true for 0 whenever any usage had a tcode without an id.
	 */
	public boolean hasUsageTcode(int tcode_id) {
		return usageMapTcode.containsKey(tcode_id);
	}

	/**
	 * @param sql Usage statement with placeholders.
	 * @param values Values for the placeholders in order.
	 * @return One UsageRecord per row.
	 */
	public static UsageRecord[] getUsageFromStatement(String sql, String... values) {
		// The statement must return the columns user, tcode, maxDate and usage. On failure, the
		// rows read so far are returned, never null.
		ArrayList<UsageRecord> urs = new ArrayList<UsageRecord>();
		try (PreparedStatement ps = DB.prepareStatement(sql, values)) {
			ResultSet result = ps.executeQuery();
			while(result.next()) {
				urs.add(new UsageRecord(result.getString("user"), result.getString("tcode"), result.getDate("maxDate"), result.getInt("usage")));
			}
		} catch (SQLException e) {
			Log.log("getUsageFromStatement FAILED!");
			Log.logException(e);
		}
		return urs.toArray(new UsageRecord[0]);
	}
}
