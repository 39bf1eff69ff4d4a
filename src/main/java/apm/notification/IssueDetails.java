/*
 * Loads one issue's header, its SU53 text and its object field values from three tables into a
 * plain holder keyed by the issue id. getIssueDetails is the only way to build one. It runs the
 * three queries in order and fills the fields as rows arrive. A failed query is logged and the
 * partly filled object is still returned, so callers see null fields rather than an exception.
 */
package apm.notification;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

class IssueDetails {
	String unikid;
	String serialNo;
	String user;
	String firstname;
	String lastname;
	String userText;
	String description;
	String tcode;
	String su53Text;
	String object;
	/**
	 * Maps each field name to its value; a field name that repeats keeps only the last value read.
	 */
	HashMap<String, String> fields = new HashMap<String, String>();

	private IssueDetails() {
		// Intentionally empty
	}

	static IssueDetails getIssueDetails(String unikid) {
		IssueDetails d = new IssueDetails();

		d.unikid = unikid;
		try {
			ResultSet res = DB.prepareStatement("SELECT serial_no, user, fornavn, efternavn, tcode, description FROM cehior_auth_header WHERE unikid=?;", unikid).executeQuery();
			// Only the first header row is used; with no row the header fields stay null.
			if (res.next()) {
				d.serialNo = res.getString("serial_no");
				d.user = res.getString("user");
				d.firstname = res.getString("fornavn");
				d.lastname = res.getString("efternavn");
				d.userText = res.getString("description");
				d.tcode = res.getString("tcode");
			}
			StringBuilder sb = new StringBuilder();
			res = DB.prepareStatement("SELECT text FROM cehior_auth_su53 WHERE unikid=?;", unikid).executeQuery();
			while (res.next()) {
				// Each SU53 row becomes one line ending in CRLF, so no rows give an empty string.
				sb.append(res.getString("text") + "\r\n");
			}
			d.su53Text = sb.toString();

			res = DB.prepareStatement("SELECT object, felt, value FROM cehior_auth_obj_value WHERE unikid=?;", unikid).executeQuery();
			while (res.next()) {
				// Overwritten on every row, so this ends as the object of the last row read.
				d.object = res.getString("object");
				d.fields.put(res.getString("felt"), res.getString("value"));
			}
		} catch (SQLException e) {
			Log.log("apm.IssueDetails getIssueDetails FAILED for unikid '" + unikid
				+ "'");
			Log.logException(e);
		}
		return d;
	}
}
