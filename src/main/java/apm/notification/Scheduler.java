/*
 * Drains the issue notification queue in one pass. For each queued row it finds the issue's system
 * and client, loads that notification config, and when the config is active reads the referenced
 * event and dispatches it by type to Notifications. Each row reached is marked for deletion
 * whether or not a mail was sent, and the marked rows are deleted together at the end. An SQL
 * error while reading the queue returns false and deletes nothing.
 */
package apm.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Scheduler {

	public static boolean schedule() {
		Log.log("Starting APM scheduling.");
		Log.log("Starting to process que (APM_Notification_Issue::processQueue)");

		ArrayList<String> ids = new ArrayList<String>(); // To delete que items after
		// sending
		ResultSet rs = DB.getData("SELECT * FROM queue_issue_notification;");

		try {
			while (rs.next()) {
				String unikid = rs.getString("issue_guid");
				NotificationConfig config = getConfig(unikid);
				// A missing issue header gives a null config; both that and an inactive config
				// skip the event, yet the row is still deleted.
				IssueEvent event = config == null || !config.active ? null : IssueEvent.readSingleEvent(rs.getString("issue_event_id"));
				if (event != null) {
					switch (event.type) {
						case IssueEvent.TYPE_STATUS:
							Notifications.sendStatus(event, config);
							break;
						case IssueEvent.TYPE_CONFIRM:
							Notifications.sendConfirm(event, config);
							break;
						case IssueEvent.TYPE_RESPONSIBLE:
							Notifications.sendResponsible(event, config);
							break;
						// Comment, task and link events only produce this log line.
						default:
							Log.log("apm.Scheduler had an event type not relevant for notification, type: '"
								+ event.type + "' unikid: '" + unikid + "'");
					}
				}

				// Mark row for deletion
				ids.add(rs.getString("id"));
			}
		} catch (SQLException e) {
			Log.log("apm.Scheduler schedule failed while sending mails in schedule()");
			Log.logException(e);
			return false;
		}
		Log.log(ids.size() + " notification(s) processed");

		if (!ids.isEmpty()) {
			// Builds the IN list, e.g. ids 3, 7 and 12 give "3, 7, 12".
			String idstring = String.join(", ", ids.toArray(new String[] {}));
			DB.update("DELETE FROM queue_issue_notification WHERE id IN (" + idstring
				+ ");");
		}

		Log.log("Deleted processed que items.");
		Log.log("APM scheduling done!");
		return true;
	}

	private static NotificationConfig getConfig(String unikid) {
		SapUser su = getSapUser(unikid);
		// Null when the issue has no header row or the lookup fails.
		return su == null ? null : NotificationConfig.getBySystemClient(su.system, su.client);
	}

	private static SapUser getSapUser(String unikid) {
		SapUser sapUser = null;

		try {
			ResultSet rs = DB.prepareStatement(
				"SELECT `user`, `system`, `client` FROM cehior_auth_header WHERE unikid=?;", unikid).executeQuery();
			// Only the first header row for the issue is used.
			if (rs.next())
				sapUser = new SapUser(rs.getString("user"), rs.getString("system"),
					rs.getString("client"));
			else {
				Log.log("apm.Scheduler getSapUser FAILED! Could not find issue with id '"
					+ unikid + "'");
			}
		} catch (SQLException e) {
			Log.log("apm.Scheduler getSapUser DB FAILED!");
			Log.logException(e);
		}

		return sapUser;
	}
}
