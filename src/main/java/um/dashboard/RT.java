package um.dashboard;

import cn.Arguments;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Role tcode transfer entry point. The transfer itself is done as part of RTR now,
 * so this only logs and closes the resources.
 */
public class RT
{

	public static void main(String[] args)
	{
    	Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		// Only logs and closes; the transfer method below is not called from here.
		Log.log("RT for "+system+" / "+client+". Transfer of role tcode is done as part of RTR now.");
		
		DB.close();
		Log.close();
	} //main()

	/**
	 * Transfer tcodes from temp table to global. The um_ table has all data.
	 * @deprecated
	 * Is done as part of RTR now.
	 */
	private static void transferUMRoleTcodes(final String system, final String client)
	{
		Log.log("RT setting um_delete = 1 in  um_role_tcode for "+system+" / "+client);
		// Marks all role tcodes of this system and client as deleted first. The following insert
		// sets um_delete back to 0 for every row it finds in the per-system table.
		PreparedStatement update = DB.prepareStatement("UPDATE um_role_tcode SET um_delete=1 WHERE `system` = ? AND client = ?;");
		try
		{
			update.setString(1, system);
			update.setString(2, client);
			update.executeUpdate();
		}
		catch (SQLException e)
		{
			Log.log("RT setting um_delete failed for "+system+" / "+client);
			Log.logException(e);
		}
		String um_table = "um_role_tcode_"+system+"_"+client;
		// Backticks inside the name are doubled so the name can be used as one quoted identifier.
		String quoted_table = "`"+um_table.replace("`", "``")+"`";
		
		Log.log("RT transferring data into um_role_tcode for "+system+" / "+client);	
		DB.update("INSERT INTO um_role_tcode "+
				"SELECT * FROM "+quoted_table+" AS tt "+
				"ON DUPLICATE KEY UPDATE um_delete=0, delete_flag=tt.delete_flag;");
		Log.log("RT dropping table "+um_table);
		// The per-system table is dropped even when the transfer fails; the update result is not
		// checked.
		DB.update("DROP TABLE "+quoted_table);
		
	} //transferUMRoleTcodes
} //RT
