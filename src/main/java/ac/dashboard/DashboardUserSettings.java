/*
 * Supplies dashboard user-report settings for one system and client. The constructor wraps the
 * stored JSON settings in TaskParameters, and the static helpers read lock and expiry exclusion
 * flags from the cached instance.
 */
package ac.dashboard;

import cn.DB;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DashboardUserSettings extends DashboardSettings{
	/**
	 * Used when no row or a NULL column is found; it turns on the report, risk matrix and
	 * analysis, with user_chunk_size 500 and legacy_chunk_size 0.
	 */
	private static final String standardSettings = 	
	"{\"make_report\":\"TRUE\",\"summeryOnly\":\"X\",\"excludeUsersLocked\":\"X\",\"excludeUsersExpired\":\"X\","+
	"\"showRiskDescription\":\"X\",\"showRiskLevel\":\"X\",\"showRiskGroup\":\"X\",\"showRiskSystemReaction\":\"X\","+
	"\"showRiskApprover\":\"X\",\"showRiskMessage\":\"X\",\"showRiskMitigationDescription\":\"X\","+
	"\"showRiskOrigin\":\"X\","+
	"\"showUserNames\":\"X\",\"showUserEmail\":\"X\",\"showUserGroup\":\"X\","+
	"\"showUserApprovedForRisk\":\"X\",\"showUserLockStatus\":\"X\","+
	"\"showTcodeDescription\":\"X\",\"showFuncDescription\":\"X\","+
	"\"showUserUsage\":\"\",\"make_user_risk_matrix\":\"TRUE\","+
	"\"user_chunk_size\":500,"+
	"\"legacy_chunk_size\":0,"+
	"\"doAnalysis\":\"TRUE\"}";
	
	public static boolean excludeLockedUsers(String system, String client){
		// If a role-settings instance is already cached for the pair, that instance answers here.
		return getInstance(system, client, true).params.isSet("excludeUsersLocked");
	}
	public static boolean excludeExpiredUsers(String system, String client){
		return getInstance(system, client, true).params.isSet("excludeUsersExpired");
	}
	
	DashboardUserSettings(String system, String client){
		//load params
		String settings = getOneValue("SELECT user_report_settings FROM settings_sod_nightlyjob WHERE `system` = ? AND `client` = ?;", system, client);
		
		if(settings == null){
			//Set default
			settings = standardSettings;
		}
		
		params = new TaskParameters(settings);
	}
	
	/**
	 * A copy is needed because the base class helper is private; it returns the first column of
	 * the first row, or null.
	 */
	private static String getOneValue(String query, String system, String client){
		PreparedStatement ps = DB.prepareStatement(query);
		try {
			ps.setString(1, system);
			ps.setString(2, client);
			ResultSet rs = DB.preparedStatementGetData(ps);
			if(rs != null && rs.next()){
				return rs.getString(1);
			}
		} catch (SQLException e) {
			Log.logException(e);
		}
		return null;
	}
	
}
