/*
 * Represents one row of the issue event log, with a numeric type and the user who made the event.
 * Construction eagerly loads data that depends on the type: the comment text for comment events
 * and the assigned responsible for responsible events. readEventsForIssue and readSingleEvent
 * query the log and turn each row into an event through rowToEvent. The issue's current
 * responsible, that person's email and the status text are fetched on demand. Database failures
 * are logged and give null or partial results rather than exceptions.
 */
package apm.notification;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

class IssueEvent {

	static final int TYPE_CREATE = 1;
	static final int TYPE_CONFIRM = 2;
	static final int TYPE_STATUS = 3;
	static final int TYPE_RESPONSIBLE = 4;
	static final int TYPE_COMMENT = 5;
	static final int TYPE_CREATETASK = 6;
	static final int TYPE_EXECUTETASK = 7;
	static final int TYPE_STATUSTASK = 8;
	static final int TYPE_EXECUTESUBTASK = 9;
	static final int TYPE_LINK = 10;

	final long id;
	final String issueId;
	final Timestamp timestamp;
	final SapUser user;
	final int type;

	/**
	 * Cache for getResponsible; it stays null until the first successful lookup.
	 */
	private String responsible = null;

	String comment;// load comment if event is of type COMMENT
	String assigned;// load the responsible it assigned if event is of type RESPONSIBLE
	/**
	 * One statement shared by every instance; each constructor call rebinds its parameter to the
	 * event id before running it.
	 */
	private static final PreparedStatement PS_ASSIGNED = DB.prepareStatement("SELECT responsible FROM issue_responsible WHERE issue_event_id = ?;");

	IssueEvent(long id, String issueId, Timestamp timestamp, SapUser user, int type) {
		super();
		this.id = id;
		this.issueId = issueId;
		this.timestamp = timestamp;
		this.user = user;
		this.type = type;

		if (this.type == TYPE_COMMENT) {
			this.comment = DB.getOne("SELECT comment FROM issue_comment WHERE issue_event_id = " + this.id + ";");
		}
		if (this.type == TYPE_RESPONSIBLE) {
			try {
				PS_ASSIGNED.setLong(1, this.id);
				this.assigned = DB.preparedStatementGetOne(PS_ASSIGNED);
			} catch (SQLException e) {
				Log.log("apm.IssueEvent FAILED to read the assigned responsible of event '" + this.id + "'");
				Log.logException(e);
			}
		}
	}

	/** Loads and returns responsible from issue */
	String getResponsible() {
		// A null result is not cached, so every call queries again until a responsible is found.
		if (this.responsible == null) {
			this.responsible = DB.preparedStatementGetOne(DB.prepareStatement(
				"SELECT responsible FROM cehior_auth_header WHERE unikid = ?;", this.issueId));
		}
		return this.responsible;
	}

	/**
	 * Uses the current responsible of the issue as the lookup key, not the person named by this
	 * event.
	 */
	String getResponsibleEmail() {
		return DB.preparedStatementGetOne(DB.prepareStatement(
			"SELECT email FROM cehior_auth_resp WHERE responsible = ?;", this.getResponsible()));
	}

	String getStatusText() {
		// Status text is read from the status table by event id on each call, with no caching.
		return DB.getOne("SELECT status FROM issue_status WHERE issue_event_id = " + this.id);
	}

	static IssueEvent[] readEventsForIssue(String issueId) {
		ArrayList<IssueEvent> events = new ArrayList<IssueEvent>();

		try {
			// Newest first; NotificationContent.getPrevResponsible depends on this order to find
			// the nearest earlier assignment.
			ResultSet rs = DB.prepareStatement("SELECT * FROM issue_event WHERE issue_id = ?"
				+ " ORDER BY `timestamp` DESC;", issueId).executeQuery();
			while (rs.next()) {
				// rowToEvent returns null when a column cannot be read, so the array may hold null
				// entries.
				events.add(rowToEvent(rs));
			}
		} catch (SQLException e) {
			Log.log("apm.IssueEvent readEventsForIssue '" + issueId + "' FAILED!");
			Log.logException(e);
		}

		return events.toArray(new IssueEvent[] {});
	}

	static IssueEvent readSingleEvent(String eventId) {
		ResultSet rs = DB.getData("SELECT * FROM issue_event WHERE id = '" + eventId
			+ "' ORDER BY `timestamp`;");

		try {
			if (rs.next()) {
				// Only the first matching row is turned into an event.
				return rowToEvent(rs);
			} else {
				Log.log("apm.IssueEvent readSingleEvent FAILED to find issue event with eventId '"
					+ eventId + "'");
			}
		} catch (SQLException e) {
			Log.log("apm.IssueEvent readSingleEvent FAILED on eventId '" + eventId + "'");
			Log.logException(e);
		}
		// Null when no event has this id or the query fails.
		return null;
	}

	private static IssueEvent rowToEvent(ResultSet rs) {
		try {
			// The user is built from the event row's own user, system and client columns.
			return new IssueEvent(rs.getLong("id"), rs.getString("issue_id"),
				rs.getTimestamp("timestamp"), new SapUser(rs.getString("user"),
					rs.getString("system"), rs.getString("client")),
				rs.getInt("event_type"));
		} catch (SQLException e) {
			Log.log("IssueEvent rowToEvent FAILED!");
			Log.logException(e);
		}
		return null;
	}
}
