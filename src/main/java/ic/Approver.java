/*
 * Loads approvers and the checks assigned to them from the ic_ tables for notification work. The
 * static finders return approvers tied to checks with send_mail set, either due within a week
 * (approvers) or already past due (executers). The instance methods list one person's open checks
 * as Control objects through Control.getCheck. getById caches every approver it loads in a static
 * map, and idsToText uses it to turn id lists into approver names. Two statements are prepared
 * once when the class loads and reused, their parameters set again before each execution.
 */
package ic;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Simple data object containing information about an Approver.
 */
class Approver {
	int id;
	int area_id;
	String user, approver, substitute;
	String system, client;
	/**
	 * Private so that callers go through getEmail, which fills it from um_user when the
	 * ic_approvers row had none.
	 */
	private String email;

	Approver(int id, String user, String approver, String email, String substitute, String system, String client, String area_id) {
		this.id = id;
		this.user = user;
		this.approver = approver;
		this.substitute = substitute;
		this.system = system;
		this.client = client;
		this.email = email;
		// A null area_id column becomes -1; a non-numeric value would make parseInt throw
		// NumberFormatException.
		this.area_id = area_id == null ? -1 : Integer.parseInt(area_id);
	}

	/**
	 * Prepared once for the class and shared by every instance, so its three parameters are
	 * overwritten on each getEmail call.
	 */
	private static final PreparedStatement ps_GetEmail = DB.prepareStatement(
			"SELECT mail FROM um_user WHERE `user` = ? AND `system` = ? AND `client` = ? ;"
	);
	/**
	 * A found mail is kept in email, so the query runs once per approver; if the lookup yields
	 * null, each later call queries again.
	 */
	String getEmail() {
		if (email == null) {
			try {
				ps_GetEmail.setString(1, user);
				ps_GetEmail.setString(2, system);
				ps_GetEmail.setString(3, client);
			} catch (SQLException e) {
				Log.log("ic.Approver getEmail FAILED!");
				Log.logException(e);
			}
			email = DB.preparedStatementGetOne(ps_GetEmail);
		}
		return email;
	}

	ArrayList<Control> getOverdueApprovals() {
		ArrayList<Control> checks = new ArrayList<>();

		// Checks this person approves whose status is neither 7 nor 5 and whose due date falls
		// between today and one week ahead. The three subqueries add the comma-separated executer,
		// approver and mitigator ids to each row passed to Control.getCheck.
		PreparedStatement ps = DB.prepareStatement(
				"SELECT " +
						" ic_check.*, " +
						"	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_executers ON ic_approvers.id = ic_check_executers.approver_id WHERE ic_check_executers.check_id = ic_check.id) `executer_ids`, " +
						"	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_approvers ON ic_approvers.id = ic_check_approvers.approver_id WHERE ic_check_approvers.check_id = ic_check.id) `approver_ids`, " +
						"	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_mitigators ON ic_approvers.id = ic_check_mitigators.approver_id WHERE ic_check_mitigators.check_id = ic_check.id) `mitigator_ids` " +
						"FROM ic_check " +
						"JOIN ic_check_approvers ON ic_check.id = ic_check_approvers.check_id " +
						"JOIN ic_approvers ON ic_check_approvers.approver_id = ic_approvers.id " +
						"WHERE ic_approvers.id = ? AND " +
						"	ic_check.status NOT IN (7, 5) AND " +
						"	DATE(ic_check.due_date) <= ADDDATE(NOW(), INTERVAL 1 WEEK) AND " +
						"	DATE(ic_check.due_date) >= CURDATE();");

		try {
			ps.setInt(1, id);
			ResultSet rs = DB.preparedStatementGetData(ps);
			while (rs.next()) checks.add(Control.getCheck(rs));
		} catch (SQLException e) {
			Log.log("ic.Approver getOverdueApprovals FAILED!");
			Log.logException(e);
		}
		return checks;
	}

	ArrayList<Control> getOverdueChecks() {
		ArrayList<Control> checks = new ArrayList<>();

		// Unlike getOverdueApprovals, this joins through ic_check_executers and keeps checks in
		// status 0 or 3 whose due date is today or earlier, so a check due today already counts.
		PreparedStatement ps = DB.prepareStatement(
				"SELECT " +
						" ic_check.* ," +
						"	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_executers ON ic_approvers.id = ic_check_executers.approver_id WHERE ic_check_executers.check_id = ic_check.id) `executer_ids`, " +
						"	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_approvers ON ic_approvers.id = ic_check_approvers.approver_id WHERE ic_check_approvers.check_id = ic_check.id) `approver_ids`, " +
						"	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_check_mitigators ON ic_approvers.id = ic_check_mitigators.approver_id WHERE ic_check_mitigators.check_id = ic_check.id) `mitigator_ids` " +
				"FROM ic_check " +
				"JOIN ic_check_executers ON ic_check.id = ic_check_executers.check_id " +
				"JOIN ic_approvers ON ic_check_executers.approver_id = ic_approvers.id " +
				"WHERE ic_approvers.id = ? AND " +
				"	ic_check.status IN (0,3) AND " +
				"	DATE(ic_check.due_date) <= CURDATE(); ");

		try {
			ps.setInt(1, id);
			ResultSet rs = DB.preparedStatementGetData(ps);
			while (rs.next()) checks.add(Control.getCheck(rs));
		} catch (SQLException e) {
			Log.log("ic.Approver getOverdueChecks FAILED!");
			Log.logException(e);
		}
		return checks;
	}

	/**
	 * The due date must be before one week from today, with no lower bound, so long-overdue checks
	 * count too. Since id is unique, DISTINCT keeps one row per approver even when they have
	 * several such checks.
	 */
	static ArrayList<Approver> getOverdueApprovers(String system, String client) {
		ArrayList<Approver> approvers = new ArrayList<>();

		final PreparedStatement ps = DB.prepareStatement(
				"SELECT DISTINCT(ic_approvers.id), ic_approvers.* FROM ic_approvers " +
				"	JOIN ic_check_approvers on ic_approvers.id = ic_check_approvers.approver_id " +
				"	JOIN ic_check on ic_check.id = ic_check_approvers.check_id " +
				"WHERE " +
				"	ic_approvers.system = ? AND  " +
				"	ic_approvers.client = ? AND  " +
				"	ic_check.send_mail = 1 AND " +
				"	DATE(ic_check.due_date) < DATE_ADD(CURDATE(), INTERVAL 1 WEEK);");

		// If binding fails, the error is only logged and the query still runs.
		try {
			ps.setString(1, system);
			ps.setString(2, client);
		} catch (SQLException e) {
			Log.log("ic.Notifications getOverdueApprovers FAILED!");
			Log.logException(e);
		}

		ResultSet rs = DB.preparedStatementGetData(ps);

		try {
			while (rs.next()) {
				approvers.add(new Approver(
						rs.getInt("id"),
						rs.getString("user"),
						rs.getString("approver"),
						rs.getString("email"),
						rs.getString("substitute"),
						rs.getString("system"),
						rs.getString("client"),
						rs.getString("area_id")
				));
			}
		} catch (SQLException e) {
			Log.log("ic.Notifications getOverdueApprovers FAILED!");
			Log.logException(e);
		}

		return approvers;
	}

	/**
	 * Mirrors getOverdueApprovers but goes through ic_check_executers and takes only due dates
	 * strictly before today, so a check due today does not yet select its executer.
	 */
	static ArrayList<Approver> getOverdueExecuters(String system, String client) {
		ArrayList<Approver> executers = new ArrayList<>();

		final PreparedStatement ps = DB.prepareStatement(
				"SELECT DISTINCT(ic_approvers.id), ic_approvers.* FROM ic_approvers " +
						"	JOIN ic_check_executers on ic_approvers.id = ic_check_executers.approver_id " +
						"	JOIN ic_check on ic_check.id = ic_check_executers.check_id " +
						"WHERE " +
						"	ic_approvers.system = ? AND " +
						"	ic_approvers.client = ? AND " +
						"	ic_check.send_mail = 1 AND " +
						"	DATE(ic_check.due_date) < CURDATE();");

		try {
			ps.setString(1, system);
			ps.setString(2, client);
		} catch (SQLException e) {
			Log.log("ic.Notifications getOverdueExecuters FAILED!");
			Log.logException(e);
		}

		ResultSet rs = DB.preparedStatementGetData(ps);

		try {
			while (rs.next()) {
				executers.add(new Approver(
						rs.getInt("id"),
						rs.getString("user"),
						rs.getString("approver"),
						rs.getString("email"),
						rs.getString("substitute"),
						rs.getString("system"),
						rs.getString("client"),
						rs.getString("area_id")
				));
			}
		} catch (SQLException e) {
			Log.log("ic.Notifications getOverdueExecuters FAILED!");
			Log.logException(e);
		}

		return executers;
	}

	/**
	 * Cache of approvers loaded by getById, kept for the life of the process. Ids with no row are
	 * never stored, so they are queried again on each call and give null.
	 */
	private static final HashMap<Integer, Approver> activeApprovers = new HashMap<>();

	private static final PreparedStatement ps_GetApproverById = DB.prepareStatement(
			"SELECT * FROM ic_approvers WHERE id = ? ;"
	);
	static Approver getById(int id) {
		if (!activeApprovers.containsKey(id)) {
			try {
				ps_GetApproverById.setInt(1, id);

				ResultSet rs = DB.preparedStatementGetData(ps_GetApproverById);
				while (rs.next()) {
					activeApprovers.put(id, new Approver(
							id,
							rs.getString("user"),
							rs.getString("approver"),
							rs.getString("email"),
							rs.getString("substitute"),
							rs.getString("system"),
							rs.getString("client"),
							rs.getString("area_id")
					));
				}

			} catch (SQLException e) {
				Log.log("ic.Approver getById FAILED!");
				Log.logException(e);
			}
		}
		return activeApprovers.get(id);
	}

	/**
	 * Joins the approver names with ", ", for example ids {3, 8} give the approver column of both
	 * rows as "A, B". Every id must exist in ic_approvers, since getById returns null for a
	 * missing one.
	 */
	static String idsToText(int[] ids) {
		ArrayList<String> approverTexts = new ArrayList<>();
		for (int id : ids) {
			approverTexts.add(getById(id).toString());
		}
		return String.join(", ", approverTexts.toArray(new String[0]));
	}

	@Override
	public String toString() {
		// The approver column is the text idsToText shows for each id.
		return approver;
	}
}
