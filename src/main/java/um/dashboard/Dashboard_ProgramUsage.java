package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores the ten most used programs per month. <br /> <br /> Depends on Usage.
 * On the first run, the usage of the past 12 months is calculated and saved in
 * the save table. <br /> Subsequent runs only add the current month. In the table
 * `um_dash_program_usage_some_system`, the column `month` will always refer to
 * the last monthday, so 31.1.2015 for January 2015.
 */
class Dashboard_ProgramUsage
{
	
	static String getExecutionString()
	{
		StringBuilder sb = new StringBuilder();	
		sb.append(cn.Config.getJavaStandardIncludes());
		sb.append(" um/dashboard/Dashboard_ProgramUsage ");
		return sb.toString();
	} //getExecutionString

	/**
	 * Returns the name as a quoted SQL identifier.
	 * @param name
	 * @return the quoted identifier
	 */
	private static String quoteIdentifier(final String name)
	{
		return "`" + name.replace("`", "``") + "`";
	} //quoteIdentifier
	
	
    public static void main(String[] args)
    {
    	
    	Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		Log.log("ProgramUsage for "+system+" / "+client);
		Dashboard_ProgramUsage.regularProgramUsage(system, client);
		Dashboard_ProgramUsage.fioriProgramUsage(system, client);
		Log.log("ProgramUsage for "+system+" / "+client+" done.\n");
		DB.close();
		Log.close();
    } //main()
    
	/**
	 * Generate regular program usage monthly from usage in table `um_usage_`system`_`client``.
	 * @param system
	 * @param client
	 *
	 */
	private static void regularProgramUsage(final String system, final String client)
	{
		Log.log("Regular ProgramUsage for "+system+" / "+client);
		// The table name is built from system and client in lower case, so its spelling must match
		// the table the usage data was loaded into.
		String tablename = "um_usage_"+system.toLowerCase()+"_"+client.toLowerCase();

		if (DB.isTable(tablename)) 
		{
			String savetablename = "um_dash_program_usage_"+system.toLowerCase()+"_"+client.toLowerCase();
			if (DB.isTable(savetablename)) 
			{
				//create rows if they do not exist yet
				//update date only for the latest month
				StringBuilder sql = new StringBuilder();   
				// INSERT IGNORE keeps rows already written this month, so counts saved by an
				// earlier run this month are not raised later. A program that enters the top ten
				// later is added.
				sql.append("INSERT IGNORE INTO ").append(quoteIdentifier(savetablename)).append(" ");
				sql.append("(`month`, `count`, `program`) ");
				// month is the last day of the current month, so every run in one month writes to
				// the same key.
				sql.append("SELECT LAST_DAY(NOW()) AS `month`, count(program) AS `count`, `program` ");
				sql.append("FROM ").append(quoteIdentifier(tablename)).append(" ");
				sql.append("WHERE MONTH(`date`) = MONTH(NOW()) AND YEAR(`date`) = YEAR(NOW()) ");
				sql.append("GROUP BY `program` ");
				// The sort on program breaks ties so that the top ten are stable when counts are
				// equal.
				sql.append("ORDER BY `count` DESC, `program` ASC ");
				sql.append("LIMIT 10;");
				DB.update(sql.toString());		
			} //if
			else 
			{
				// With no save table yet, the first run creates it and fills the past 12 months in
				// place of the current month.
				Dashboard_ProgramUsage.firstRunRegular(tablename, savetablename);
			} //else
		} //if
		else
		{
			Log.log("Regular ProgramUsage found NO usage table for "+system+" / "+client+" `"+tablename+"`");
		} //else		
		Log.log("Regular ProgramUsage for "+system+" / "+client+" done.");
	} //regularProgramUsage
	
	/**
	 * Generate Fiori program usage monthly from usage in table `um_usage_fiori_`system`_`client``.
	 * @param system
	 * @param client
	 *
	 */
	private static void fioriProgramUsage(final String system, final String client)
	{
		Log.log("Fiori ProgramUsage for "+system+" / "+client);
		String tablename = "um_usage_fiori_" + system.toLowerCase() + "_" + client.toLowerCase();

		if (DB.isTable(tablename)) 
		{
			String savetablename = "um_dash_fiori_usage_" + system.toLowerCase() + "_" + client.toLowerCase();
			if (DB.isTable(savetablename)) 
			{
				//create rows if they do not exist yet
				//update date only for the latest month
				StringBuilder sql = new StringBuilder();    
				sql.append("INSERT IGNORE INTO ").append(quoteIdentifier(savetablename)).append(" ");
				sql.append("(`month`, `count`, `program`) ");
				sql.append("SELECT LAST_DAY(NOW()) AS `month`, COUNT(fiorilink) AS `count`, ");
				sql.append("`fiorilink` AS `program` FROM ").append(quoteIdentifier(tablename)).append(" ");
				sql.append("WHERE MONTH(`timestamp`) = MONTH(NOW()) AND ");
				sql.append("YEAR(`timestamp`) = YEAR(NOW()) GROUP BY `program` ORDER BY `count` ");
				sql.append("DESC, `program` ASC LIMIT 10;");
				
				DB.update(sql.toString());
			} //if
			else 
			{
				Dashboard_ProgramUsage.firstRunFiori(tablename, savetablename);
			} //else
		} //if
		else
		{
			Log.log("Fiori usage found NO fiori usage table for " + system + " / " + client + " `" + tablename + "`");
		} //else
		
		Log.log("Fiori ProgramUsage for " + system + " / " + client + " done.");
	} //fioriProgramUsage
	
	/**
	 * Create the save table and fill it with the top programs of every month of the past 12 months.
	 * @param tablename
	 * @param savetablename
	 */
	private static void firstRunRegular(final String tablename, final String savetablename)
	{
		Log.log("firstRunRegular: creating table "+savetablename);
		DB.update("CREATE TABLE IF NOT EXISTS " +quoteIdentifier(savetablename)+ " (" +
					"	`month` DATE NOT NULL, " +
					"	`program` VARCHAR(40) NOT NULL, " +
					"	`count` INT NOT NULL DEFAULT '0', PRIMARY KEY (`month`, `program`)" +
					");" );

		Log.log("firstRunRegular: calculating from "+tablename+" for 12 months.");
		// The month number is bound to the one placeholder; each batch entry fills the top ten for
		// one calendar month.
		int[] usageMonths = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT IGNORE INTO ").append(quoteIdentifier(savetablename)).append(" ");
		sql.append("(`month`, `count`, `program`) ");
		sql.append("SELECT LAST_DAY(`date`) AS `month`, count(program) AS `count`, `program` ");
		sql.append("FROM ").append(quoteIdentifier(tablename)).append(" ");
		// The one-year window keeps each month number tied to one year, apart from the current
		// month, which can also hold the same month of last year.
		sql.append("WHERE `date` >= SUBDATE(NOW(), INTERVAL 1 YEAR) AND MONTH(`date`) = ? ");
		// Grouping by month keeps the two years apart when a month number appears in both.
		sql.append("GROUP BY `month`, program ");
		sql.append("ORDER BY `count` DESC, `program` ASC ");
		sql.append("LIMIT 10;");

		PreparedStatement insertProgramUsage = DB.prepareStatementInsert(sql.toString());
		try
		{
			for (int usageMonth : usageMonths)
			{
				insertProgramUsage.setInt(1, usageMonth);
				insertProgramUsage.addBatch();
			} //for

			Log.log("firstRunRegular: saving to "+savetablename+" for 12 months.");
			insertProgramUsage.executeBatch();
		} //try
		catch (SQLException e)
		{
			Log.log("firstRunRegular: updating program usage failed!");
			Log.logException(e);
		} //catch
		Log.log("firstRunRegular: done!");
	} //firstRunRegular
	
	/**
	 * Create the save table and fill it with the top Fiori apps of every month of the past 12 months.
	 * @param tablename
	 * @param savetablename
	 */
	private static void firstRunFiori(final String tablename, final String savetablename)
	{
		Log.log("firstRunFiori: creating table " + savetablename);
		DB.update("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(savetablename) + " ("
					+ "	`month` DATE NOT NULL, "
					+ "	`program` VARCHAR(512) NOT NULL, "
					+ "	`count` INT NOT NULL DEFAULT '0', PRIMARY KEY (`month`, `program`)"
					+ ");");

		Log.log("firstRunFiori: calculating from " + tablename + " for 12 months.");
		int[] usageMonths = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT IGNORE INTO ").append(quoteIdentifier(savetablename)).append(" ");
		sql.append("(`month`, `count`, `program`) ");
		sql.append("SELECT LAST_DAY(`timestamp`) AS `month`, COUNT(fiorilink) AS `count`, ");
		sql.append("`fiorilink` AS `program` FROM ").append(quoteIdentifier(tablename)).append(" ");
		sql.append("WHERE `timestamp` >= SUBDATE(NOW(), INTERVAL 1 YEAR) AND ");
		sql.append("MONTH(`timestamp`) = ? ");
		// Grouping by month keeps the two years apart when a month number appears in both.
		sql.append("GROUP BY `month`, `program` ");
		sql.append("ORDER BY `count` DESC, `program` ASC ");
		sql.append("LIMIT 10;");

		PreparedStatement insertFioriUsage = DB.prepareStatementInsert(sql.toString());
		try
		{
			for (int usageMonth : usageMonths)
			{
				insertFioriUsage.setInt(1, usageMonth);
				insertFioriUsage.addBatch();
			} //for
			
			Log.log("firstRunFiori: saving to " + savetablename + " for 12 months.");
			insertFioriUsage.executeBatch();
		} //try
		catch (SQLException e)
		{
			Log.log("firstRunFiori: updating program usage failed!");
			Log.logException(e);
		} //catch
		Log.log("firstRunFiori: done!");
	} //firstRunFiori
} //Dashboard_ProgramUsage
