/*
 * Caches one settings object per system and client in a static map. The first request creates
 * either a user-report or a role-report settings object. The static accessors fetch that instance
 * and fill its language codes and notification language from the database on first use, so later
 * calls reuse them.
 */
package ac.dashboard;

import ac.dashboard.roleanalysis.DashboardRoleSettings;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public abstract class DashboardSettings {
	public static boolean isLanguageActive(String system, String client, String isocode, boolean usersettings){
		// The fallback language counts as active even without a row for it.
		if(isocode.equalsIgnoreCase(Config.getFallbackLanguageISO())){
			return true;
		}
		for(String iso : getActiveLanguages(system, client, usersettings)){
			if(iso.equalsIgnoreCase(isocode)){
				return true;
			}
		}
		return false;
	}
	public static String[] getActiveLanguages(String system, String client, boolean usersettings){
		// A failed query leaves codes empty, and that empty array is cached, so the lookup is not
		// retried for this pair.
		if(getInstance(system, client, usersettings).activeLanguageCodes == null){
			String[] codes = new String[0];
			PreparedStatement ps = DB.prepareStatement("SELECT language_code FROM sod_dashboard_document_language WHERE `system` = ? AND client = ?; ");
			try {
				ps.setString(1, system);
				ps.setString(2, client);
				codes = DB.preparedStatementGetOneTextColumn(ps);
			} catch (SQLException e) {
				Log.logException(e);
			}
			getInstance(system, client, usersettings).activeLanguageCodes = codes;
		}
		return getInstance(system, client, usersettings).activeLanguageCodes;
	}
	public static Language getNotificationLanguage(String system, String client, boolean usersettings){
		// A null from getOneValue, as when no settings row exists, is passed on to
		// Language.getLanguage.
		if(getInstance(system, client, usersettings).notificationLanguage == null){
			String languageISO = getOneValue("SELECT workflow_notifications_language FROM settings_sod WHERE `system` = ? AND client = ?;", system, client);
			getInstance(system, client, usersettings).notificationLanguage = Language.getLanguage(languageISO);
		}
		return getInstance(system, client, usersettings).notificationLanguage;
	}
	
	public static boolean makeReport(String system, String client, boolean usersettings){
		return getInstance(system, client, usersettings).params.getBoolean("make_report");
	}
	
	
	protected static HashMap<String, DashboardSettings> ActiveInstances = new HashMap<String, DashboardSettings>();
	protected TaskParameters params;
	private Language notificationLanguage = null;
	private String[] activeLanguageCodes = null;
	
	/**
	 * The key ignores usersettings, so the first call for a system and client fixes the subclass.
	 * A later call with the other flag gets the cached object.
	 */
	protected static DashboardSettings getInstance(String system, String client, boolean usersettings){
		String key = makeKey(system, client);
		
		if(!DashboardUserSettings.ActiveInstances.containsKey(key)){
			ActiveInstances.put(key, (usersettings ? new DashboardUserSettings(system, client) : new DashboardRoleSettings(system, client)));
		}
		
		
		return ActiveInstances.get(key);
	}
	
	protected static String makeKey(String system, String client){
		// The separator keeps pairs such as "A"+"BC" and "AB"+"C" on different keys.
		return system + "_|_" + client;
	}
	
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
