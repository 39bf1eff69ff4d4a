package um.dashboard;

import cn.Config;
import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Provides the settings from table `um_dash_settings_high_usage`.
 */
class Dashboard_HighUsageSettings
{

	//Default values that can be changed from outside
	int default_days;       //number of days past - default
	String default_userfilter; //user list 
	int default_dynpro;    //threshold of dynpro tcodes to show 
	int default_threshold; //threshold in % to show 
	int minimum_dynpro;    //threshold of dynpro tcodes to show 
	int minimum_threshold; //threshold in % to show 	
	final int max_rows = 1000;  // default maximum number of rows to show in table 
	

	//history and database
	int retention; //retention in days of usage data
	
	//notification
	boolean notifications_send;
	boolean notifications_regardless;
	Frequency notifications_interval;
	String notifications_sender;
	String notifications_emails;
	String notifications_language;
	Timestamp last_send_mail;
	
	final String system;
	final String client;
		
	/**
	 * Constructor.
	 * 
	 * Sets the standard values and then loads the stored settings.
	 * @param new_system
	 * @param new_client
	 */
	Dashboard_HighUsageSettings(String new_system, String new_client)
	{
		this.system = new_system;
		this.client = new_client;
		
		standardValues();
		// Runs after standardValues() so every value the table row does not supply keeps its
		// default.
		loadValues();
	}

	/**
	 * Save the timestamp when last mail was sent.
	 */
	void updateLastSentMail()
	{
		// save date in database
		PreparedStatement update = DB.prepareStatement("UPDATE um_dash_settings_high_usage SET last_send_mail = CURRENT_TIMESTAMP WHERE `system` = ? AND client = ?; ");
		try
		{
			update.setString(1, this.system);
			update.setString(2, this.client);
			update.executeUpdate();
			update.close();
		}
		catch (SQLException e)
		{
			Log.log("FAILED! saving last sent mail of UM high usage settings");
			Log.logException(e);
		}
		// Reloads so last_send_mail in memory matches the database timestamp; the other stored
		// settings are re-read as well.
		loadValues();
	}

	private void standardValues()
	{
		this.retention                         = 60; //retention in days of usage data
		this.minimum_threshold                 = 25;
		this.minimum_dynpro                    = 50;
		this.default_threshold                 = 50;
		this.default_dynpro                    = 100;
		this.default_days                      = 7; 
		this.default_userfilter                = "";
		this.notifications_send         = false;
		this.notifications_regardless   = false;
		this.notifications_interval     = new Frequency(Frequency.MONTHLY);//interval of user review notifications
		this.notifications_language     = cn.Config.getFallbackLanguageISO();
		this.notifications_sender       = "";
		this.notifications_emails       = "";
		// Placeholder for "never sent" when the stored last_send_mail is null.
		this.last_send_mail             = java.sql.Timestamp.valueOf("0001-01-01 00:00:00");
	} //standardValues
	
	private void loadValues() 
	{
		Log.log("Loading High Usage Settings from um_dash_settings_high_usage for "+this.system+" / "+this.client);
		
		PreparedStatement select = DB.prepareStatement("SELECT * FROM um_dash_settings_high_usage WHERE `system` = ? AND client = ?;"); 
		try
		{
			select.setString(1, this.system);
			select.setString(2, this.client);
			ResultSet rs = select.executeQuery();
			// With no matching row nothing changes; with several rows the last one read wins.
			while (rs.next())
			{
				// Zero or negative values count as unset and keep the current value, so a
				// threshold or retention of 0 cannot be stored through this path.
				this.retention                        = (rs.getInt("retention")               > 0)  ? rs.getInt("retention")               : this.retention;
				this.minimum_threshold                = (rs.getInt("minimum_threshold")       > 0)  ? rs.getInt("minimum_threshold")       : this.minimum_threshold;
				this.minimum_dynpro                   = (rs.getInt("minimum_dynpro")          > 0)  ? rs.getInt("minimum_dynpro")          : this.minimum_dynpro;
				this.default_threshold                = (rs.getInt("default_threshold")       > 0)  ? rs.getInt("default_threshold")       : this.default_threshold;
				this.default_dynpro                   = (rs.getInt("default_dynpro")          > 0)  ? rs.getInt("default_dynpro")          : this.default_dynpro;
				this.default_days                     = (rs.getInt("default_days")            > 0)  ? rs.getInt("default_days")            : this.default_days;
				this.default_userfilter               = (rs.getString("default_userfilter") != null) ? rs.getString("default_userfilter") : this.default_userfilter;
				
				// Unlike the numeric fields, the interval is taken as stored, even when it is 0.
				this.notifications_interval     = new cn.Frequency(rs.getInt("notifications_interval"));
				
				this.notifications_send         = rs.getBoolean("notifications_send");
				this.notifications_regardless   = rs.getBoolean("notifications_regardless"); 					
				// Sender and e-mails are copied as read, so a NULL column replaces the
				// empty-string default with null.
				this.notifications_sender       = rs.getString("notifications_sender");
				this.notifications_emails       = rs.getString("notifications_emails");
				// A language code that Language does not offer falls back to the current value, by
				// default the configured fallback language.
				this.notifications_language     = Language.isLanguageAvailable(rs.getString("notifications_language")) ? rs.getString("notifications_language") : this.notifications_language;
				this.last_send_mail             = (rs.getTimestamp("last_send_mail") != null) ? rs.getTimestamp("last_send_mail")    : this.last_send_mail;

			}
			select.close();
		}
		catch (SQLException e)
		{
			Log.log("FAILED! loading UM high usage settings");
			Log.logException(e);
		}
	}
	
	/**
	 * Returns an array of e-mails.
	 * @return the semicolon separated notification e-mails
	 */
	public String[] getEmails()
	{
		String[] emails;
		// An empty list yields one empty entry, not an empty array, and a null list from the
		// database throws here.
		emails = this.notifications_emails.split(";");
		return emails;
	}
}
