package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import um.Algorithm;
import um.LicenseCategory;
import um.Usage;

/**
 * Implements the basic Dashboard functions such as creating the 
 * spreadsheet for report generation and filling the data in the 
 * history tables
 */
class Dashboard_L1
{

	//batch insert into the history table
	private static PreparedStatement SINGLESUM;
	
	static String getExecutionString()
	{
		StringBuilder sb = new StringBuilder();	
		sb.append(cn.Config.getJavaStandardIncludes());
		sb.append(" um/dashboard/Dashboard_L1 ");
		return sb.toString();		
	} //getExecutionString
	
    public static void main(String[] args)
    {
    	
    	Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		Log.log("Dashboard_L1 starting for "+system+" / "+client);

		Dashboard_L1.go(system, client); //main processing
		
		Log.log("Dashboard_L1 ending for "+system+" / "+client);
		
    	DB.close();
    	Log.close();
    }

    /**
	 * Refresh the basic license data. 
	 * All available usage will be processed.
	 * Beware: takes some time.
     * @param system 
     * @param client 
	 */
	private static void go(final String system, final String client)
	{
		Log.log("Build basic licenses (SUBTYPE_DASH_L1).");

		// INSERT IGNORE keeps an existing history row for the same key instead of failing, so
		// re-running on one day does not overwrite earlier sums.
		SINGLESUM = DB.prepareStatement("INSERT IGNORE INTO um_dash_license_alloc_history "+
                "	(`system`, client, date, alloc_type, category_id, count, sum_cost) VALUES "+
                "	(?, ?, ?, ?, ?, ?, ?);"
		);

		// Order matters: usage categories are written onto rows that buildUserList creates, and
		// buildSums and the report read the finished table.
		buildUserList(system, client);
		Date startDate = Dashboard_1.getStartDate();
		Date endDate   = Dashboard_1.getEndDate();
		Log.log("Start date: "+startDate+" - End date: "+endDate);
		buildUsage(system, client, startDate, endDate);
		buildSums(system, client, endDate);
		buildUserComparisonReport(system, client);
		
		Log.log("Build basic licenses (SUBTYPE_DASH_L1) done.\n");
	} //go
	
	/**
	 * Build a list of <b>all</b> users from `um_user` into table `um_dash_license_alloc`.
	 * @param system
	 * @param client
	 */
	private static void buildUserList(final String system, final String client)
	{
		
		// clean entries for user that are already in `um_dash_license_alloc`
		PreparedStatement clean = null;
		Log.log("buildUserList() getting user_ids from um_dash_license_alloc");
		clean = DB.prepareStatement("DELETE FROM um_dash_license_alloc WHERE `user_id` = ? ;");
		PreparedStatement select = DB.prepareStatement("SELECT `user_id` FROM um_dash_license_alloc WHERE `system` = ? AND `client` = ?;");
		try
		{
			select.setString(1, system);
			select.setString(2, client);
			ResultSet rs = select.executeQuery();
			// Rows are removed by user_id alone, not by system and client, so any row sharing one
			// of these ids is deleted too.
			while (rs.next())
			{
				clean.setInt(1, rs.getInt(1));
				clean.addBatch();
			} //while

			Log.log("buildUserList() deleting user_ids from um_dash_license_alloc");
			clean.executeBatch();
		} //try
		catch (SQLException e)
		{
			Log.log("FAILED! cleaning um_dash_license_alloc;");
			Log.logException(e);
		}
		
    	//populate user list in table um_dash_license_alloc
		Log.log("buildUserList() Populate user list in table um_dash_license_alloc."); 
    	// The SQL holds three system/client placeholder pairs: the select constants, the category
    	// join and the user filter. The pair count passed must match.
    	updateForSystemClient("INSERT INTO um_dash_license_alloc (`user_id`, `system`, `client`, `user`, `cat_s`, `cat_u`) "+
			"SELECT u.id AS user_id, "+
			"	? AS `system`, "+
			"	? AS `client`, "+
    		"	u.user, "+
			"	IFNULL(c.id, 0) AS cat_s, "+
    		"	-1 AS cat_u "+
			"FROM um_user AS u "+
			"LEFT JOIN license_category AS c "+
			"	ON c.system = ? AND c.client = ? AND u.license_type = c.license_map_su01 "+
			"WHERE "+
    		"	u.um_delete=0 AND locked='U' AND "+
			"	(valid_from <= CURDATE() OR valid_from = DATE('0000-00-00')) AND "+
    		"	(valid_to >= CURDATE() OR valid_to = DATE('0000-00-00')) AND "+
    		"	u.system = ? AND "+
    		"	u.client = ? "+
			"ON DUPLICATE KEY UPDATE cat_s = IFNULL(c.id, 0), cat_u = -1;",
			system, client, 3
    	);
    	//add in role-based license categories (get highest for each user)
    	Log.log("buildUserList() add in role-based license categories");
    	// Three placeholder pairs: the role join, the category join and ur.system and ur.client.
    	updateForSystemClient("UPDATE um_dash_license_alloc AS a SET cat_r = IFNULL("+
			"	(SELECT c.id FROM um_user_role AS ur "+
			"		JOIN um_role AS r ON r.system = ? AND r.client = ? AND r.id = ur.role_id "+
    		"		JOIN license_category AS c ON c.id = r.license_category_id AND c.system = ? AND c.client = ? "+
			"	WHERE "+
    		"		ur.user_id = a.user_id AND "+
			"		ur.um_delete = 0 AND "+
			"		r.um_delete = 0 AND "+
			"		ur.system = ? AND "+
			"		ur.client = ? "+
			"	ORDER BY c.cost DESC, c.license_map_su01 ASC LIMIT 1), 0);", system, client, 3);		
	} //buildUserList

	/**
	 * Executes an update whose parameters are the given number of system/client pairs.
	 * @param sql
	 * @param system
	 * @param client
	 * @param pairs
	 */
	private static void updateForSystemClient(final String sql, final String system, final String client, final int pairs)
	{
		PreparedStatement stmt = DB.prepareStatement(sql);
		try
		{
			// Binds placeholders in pairs: pair i fills positions 2i+1 and 2i+2, so pairs = 3
			// fills 1 to 6.
			for (int i = 0; i < pairs; i++)
			{
				stmt.setString(2 * i + 1, system);
				stmt.setString(2 * i + 2, client);
			}
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			Log.log("FAILED! executing update for "+system+" / "+client);
			Log.logException(e);
		}
	} //updateForSystemClient

	/**
	 * Returns the value as a quoted SQL string literal.
	 * @param value
	 * @return the quoted literal
	 */
	private static String quoteLiteral(final String value)
	{
		// Doubles backslashes before quotes so the quote escape is not itself escaped. Used
		// because the report SQL is passed to the spreadsheet as plain text.
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	} //quoteLiteral
	
	/**
	 * Build usage license categories
	 * @param system
	 * @param client
	 * @param startDate 
	 * @param endDate 
	 */
	private static void buildUsage(final String system, final String client, final Date startDate, final Date endDate)
	{
		Log.log("buildUsage() add in usage-based license categories. Usage "+system+" / "+client);
		
		Usage usage = Usage.getInstance(system, client, startDate, endDate);
		
		HashMap<Integer, int[]> userRoles = Algorithm.getUserRoleUsageLazy(system, client, usage);
		// also needed by buildSums when there is no usage
		LicenseCategory.setSystemClient(system, client);
		if (!userRoles.isEmpty())
		{
			//setup for batch updates
			int lc;
			PreparedStatement update = DB.prepareStatement("UPDATE um_dash_license_alloc SET cat_u = ? WHERE user_id = ? ;");
												
			for (Map.Entry<Integer, int[]> entry : userRoles.entrySet())
			{
				int[] role_ids = entry.getValue();

				//LicenseCategory ids: 
				// -1: no usage
				// -2: Usage W/O role
				// -3: WebDynpro only
				// >0: Id of License
				if (role_ids.length == 0)
				{
					lc = -2; //Usage W/O role
				}
				else if (Arrays.stream(role_ids).allMatch(id -> id == 0))
				{
					lc = -3; //WebDynpro only
				}
				else
				{
					lc = LicenseCategory.getLicenseCategoryIdOfHighestCostRole(role_ids);
				}

				try
				{
					//index 1 is the license category id, index 2 is the user id
					update.setInt(1, lc);
					update.setInt(2, entry.getKey().intValue());
					update.addBatch();
				}
				catch (SQLException e)
				{
					Log.log("FAILED! dashboard L1 buildUsage adding batch of "+lc+" "+entry.getKey());
					Log.logException(e);
				} //catch

			}  //for

			Log.log("Updating table `um_dash_license_alloc` with "+userRoles.entrySet().size()+" rows.");
			try
			{
				// Runs once for all users after the loop; a user whose addBatch failed is left out
				// while the rest are still written.
				update.executeBatch();
			}
			catch (SQLException e)
			{
				Log.log("FAILED! dashboard L1 buildUsage executing batch of statements");
				Log.logException(e);
			} //catch

			Log.log("buildUsage2 done.");
			
		} //if
    	else 
    	{
    		Log.log("buildUsage2 done with no data.");
    	} //else
		
	} //buildUsage
			
	/**
	 * Calculate sums by system/client/date/category to track license changes over time.
	 *
	 * Updates table `um_dash_license_alloc_history`
	 *
	 * @param system
	 * @param client
	 * @param date
	 */
	private static void buildSums(final String system, final String client, final Date date)
	{
		Log.log("Calculate sums by type and category for history table");

		for (LicenseCategory lc : LicenseCategory.getLicenseCategories())
		{
			//given license from SU01
			Log.log("buildSums() processing "+system+"/"+client+" cat "+lc.getId()+" "+lc.getName());
			// One history row per category and column type, S, R and U, all queued in the shared
			// batch and written once in buildSums.
			buildSingleSum(system, client, date, lc, "cat_s", "S");
			
			//assigned via role
			buildSingleSum(system, client, date, lc, "cat_r", "R");

			//usage based
			buildSingleSum(system, client, date, lc, "cat_u", "U");
		}

		//cat_u: pseudo categories
		for (LicenseCategory lc : LicenseCategory.getPseudoLicenseCategories())
		{
			Log.log("buildSums() processing "+system+"/"+client+" cat "+lc.getId()+" "+lc.getName());
			buildSingleSum(system, client, date, lc, "cat_u", "U");
		}

		//update database with batch statement
		try
		{
			Dashboard_L1.SINGLESUM.executeBatch();
		}
		catch (SQLException e)
		{
			Log.log("Dashboard_L1 updating database failed.");
			Log.logException(e);
		}

        Log.log("UM Dashboard L1 buildSums DONE.\n");
	} //buildSums

	/**
	 * We reduce the amount of code duplicity here.
	 * Counts the users with the given category in the given column and adds
	 * count and cost to the history batch.
	 * @param system
	 * @param client
	 * @param date
	 * @param lc 
	 * @param typeField
	 * @param typeValue
	 */
	private static void buildSingleSum(final String system, final String client, final Date date, final LicenseCategory lc, final String typeField, final String typeValue)
	{
		Log.log("buildSingleSum: "+system+"/"+client+" "+typeField+" "+lc.getName());
		int count = 0;
		PreparedStatement countStatement = DB.prepareStatement("SELECT COUNT(user) c FROM um_dash_license_alloc WHERE `system` = ? AND client = ? AND "+typeField+" = ?;");
		try
		{
			countStatement.setString(1, system);
			countStatement.setString(2, client);
			countStatement.setInt(3, lc.getId());
			ResultSet rs = countStatement.executeQuery();
			if (rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (SQLException e)
		{
			Log.log("UM Dashboard L1 buildSingleSum counting failed.");
			Log.logException(e);
		}
		// The cost is the user count times the category cost, for example 12 users at 50 give 600.
		// A failed count leaves count at 0 and still queues a row.
		int cost = count * lc.getCost();
		Log.log("buildSingleSum: "+system+"/"+client+" "+typeField+" "+lc.getName()+" count: "+count+" cost:"+cost+" entered for "+date.toString());

		//update prepare statement
		try
		{
			//index 1 is system, index 2 is client
			Dashboard_L1.SINGLESUM.setString(1, system);
			Dashboard_L1.SINGLESUM.setString(2, client);
			Dashboard_L1.SINGLESUM.setString(3, date.toString());
			Dashboard_L1.SINGLESUM.setString(4, typeValue);
			Dashboard_L1.SINGLESUM.setInt(5, lc.getId());
			Dashboard_L1.SINGLESUM.setInt(6, count);
			Dashboard_L1.SINGLESUM.setInt(7, cost);
			Dashboard_L1.SINGLESUM.addBatch();
		}
		catch (SQLException e)
		{
			Log.log("UM Dashboard L1 buildSingleSum failed.");
			Log.logException(e);
		} //catch
	} //buildSingleSum

	/**
	 * Build User License Comparison Report (per Language) to be saved in the report path.
	 * @param system
	 * @param client
	 */
	private static void buildUserComparisonReport(final String system, final String client)
	{
		Log.log("UM Dashboard L1 Starting user license comparison reports");

		Language[] languages = Language.getAvailableLanguages();
		for (Language language : languages)
		{
			Log.log("Starting user license comparison report in " + language.title);
			Translator translator = Translator.getInstance(language.isoString);
			String systemLiteral = quoteLiteral(system);
			String clientLiteral = quoteLiteral(client);
			StringBuilder sql = new StringBuilder(); //SQL query for Spreadsheet creation
			sql.append("SELECT *, "); //start of inner query
			sql.append("(IF(");
			// The result is C only when all three category names match; any NULL among them makes
			// the comparison NULL and gives NC.
			sql.append("	`").append(translator.getText("SU01")).append("`=`").append(translator.getText("Roles")).append("` AND ");
			sql.append("	`").append(translator.getText("Roles")).append("`=`").append(translator.getText("Usage")).append("`");
			sql.append(",'C','NC')) AS ").append("`").append(translator.getText("Compliance")).append("` ");
			sql.append("FROM (");
			sql.append("SELECT ");
			sql.append("	user AS `").append(translator.getText("User")).append("`, ");
			sql.append("	(SELECT category FROM license_category WHERE `system` = ").append(systemLiteral).append(" AND `client` = ").append(clientLiteral).append(" AND id=a.cat_s) ").append("`").append(translator.getText("SU01")).append("`, ");
			sql.append("	(SELECT category FROM license_category WHERE `system` = ").append(systemLiteral).append(" AND `client` = ").append(clientLiteral).append(" AND id=a.cat_r) ").append("`").append(translator.getText("Roles")).append("`, ");
			sql.append("	(CASE a.cat_u ");
			// These translated texts are put into the SQL without quoting and must not contain a
			// single quote.
			sql.append("		WHEN -1 THEN '"+translator.getText("No usage")+"' ");
			sql.append("		WHEN -2 THEN '"+translator.getText("Usage w/o role")+"' ");
			sql.append("		WHEN -3 THEN '"+translator.getText("WebDynpro only")+"' ");
			sql.append("		ELSE (SELECT category FROM license_category WHERE `system` = ").append(systemLiteral).append(" AND client = ").append(clientLiteral).append(" AND id = a.cat_u) ");
			sql.append("	END) AS `").append(translator.getText("Usage")).append("` ");
			sql.append("	FROM um_dash_license_alloc AS a ");
			sql.append("	WHERE `system` = ").append(systemLiteral).append(" AND `client` = ").append(clientLiteral).append(" ");
			sql.append(") AS q");

			// One file per language, named with the translated report title, so the languages do
			// not overwrite each other.
			String filename = Config.getReportPath() + File.separator
					+ translator.getText("UserLicenseComparison") + "-"
					+ system + "_" + client + ".xlsx";

			boolean success = Spreadsheet.ExcelFromStatement(filename, sql.toString(), translator.getText("UserLicenseComparison"));
			if (success)
			{
				Log.log(filename + " saved successfully.");
			}
			else
			{
				Log.log(filename + " FAILED!");
			} //else
		} //for every language in Languages
		Log.log("UM Dashboard L1 User license comparison reports DONE.\n");
	} //buildUserComparisonReport
} //Dashboard_L1
