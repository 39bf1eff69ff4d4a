/*
 * Holds the mail settings for issue notifications of one system and client: sender, default
 * recipients and whether sending is active. Each instance carries a translator for the configured
 * fallback language.
 */
package apm.notification;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Configuration used for notifications*/
class NotificationConfig {
	final String system;
	final String client;
	final String from;

	final String[] toList;

	final boolean active;

	final Translator translator;

	NotificationConfig(String system, String client, String from, String[] toList,
		boolean active) {
		super();
		this.system = system;
		this.client = client;
		this.from = from;
		this.toList = toList;
		this.active = active;
		// Every config uses the fallback language, whatever the system or client.
		this.translator = Translator.getInstance(Config.getFallbackLanguageISO());
	}

	static NotificationConfig getBySystemClient(String system, String client) {
		NotificationConfig cfg = null;
		ResultSet rs = DB.getData(
			"SELECT * FROM config_issue_notification WHERE `system` = '" + system + "'"
				+ " AND `client` = '" + client + "';");
		try {
			if (rs.next()) {
				cfg = new NotificationConfig(system, client, rs.getString("from"),
					rs.getString("toList").split(","), rs.getBoolean("active"));
			} else {
				// Without a config row the result is inactive with null sender and recipients; a
				// query error returns null instead.
				cfg = new NotificationConfig(system, client, null, null, false);
			}

		} catch (SQLException e) {
			Log.log("IssueNotificationConfig getBySystemClient FAILED!");
			Log.logException(e);
		}
		return cfg;
	}
}
