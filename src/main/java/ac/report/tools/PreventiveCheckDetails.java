/*
 * Loads preventive-check violation records for one handle from a violation table chosen by system
 * and client, and turns them into display strings. The summary method folds all records into one
 * object through GROUP_CONCAT. The detail method returns one object per record, including its
 * approved flag. Both pass values through the private constructor, which turns nulls into empty
 * strings and caps long text.
 */
package ac.report.tools;

import ac.report.PreventiveCheckLog;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PreventiveCheckDetails {

    public final String risk_ids;
    public final String risks;
    public final String usernames;
    public final String approvers;
    public boolean approved = false;

    /**
     * Nulls become "". Risks, approvers and usernames longer than 1000 characters keep their first
     * 1000 plus "...", so a 1200-character value ends up 1003 long. Approvers and usernames are
     * split on commas, run through Utils.unique and joined with ", ", so "u1,u2" becomes "u1, u2";
     * the cap applies to that joined text. risk_ids is kept unchanged.
     */
    private PreventiveCheckDetails (String risk_ids, String risks, String usernames, String approvers) {
        risk_ids = risk_ids == null ? "" : risk_ids;
        risks = risks == null ? "" : risks;
        usernames = usernames == null ? "" : usernames;
        approvers = approvers == null ? "" : approvers;
        this.risk_ids = risk_ids;
        if (risks.length() > 1000) {
            this.risks = risks.substring(0, 1000) + "...";
        } else {
            this.risks = risks;
        }

        if (approvers.length() > 0) {
            String [] approverArray = approvers.split(",");
            String approverString = String.join(", ", Utils.unique(approverArray));
            if (approverString.length() > 1000) {
                this.approvers = approverString.substring(0, 1000) + "...";
            } else {
                this.approvers = approverString;
            }
        } else {
            this.approvers = approvers;
        }
        if (usernames.length() > 0) {
            String [] users = usernames.split(",");
            String userString = String.join(", ", Utils.unique(users));
            if (userString.length() > 1000) {
                userString = userString.substring(0, 1000) + "...";
            }
            this.usernames = userString;
        } else {
            this.usernames = usernames;
        }
    }

    /**
     * Built on first use and then reused; the table name comes from the system and client of that
     * first call, and later calls only rebind the handle.
     */
    private static PreparedStatement PC_SUMMARY = null;
    public static PreventiveCheckDetails getPreventiveCheckDetailsSummary (String handle, String system, String client) {
        // Returned unchanged when no row is read or the query throws, so callers always get a
        // non-null object holding empty strings.
        PreventiveCheckDetails pcd = new PreventiveCheckDetails("", "", "", "");
        if (PC_SUMMARY == null) {
            String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
            PC_SUMMARY = DB.prepareStatement("SELECT GROUP_CONCAT(rule_id) AS risk_ids, GROUP_CONCAT(rule_name) AS risks, GROUP_CONCAT(username) AS usernames, GROUP_CONCAT(approver) AS approvers \n" +
            "FROM " + violationTable + " WHERE handle = ?;");
        }
        try {
            PC_SUMMARY.setString(1, handle);
            ResultSet rs = DB.preparedStatementGetData(PC_SUMMARY);
            // An aggregate query without GROUP BY yields one row; when no record matches, its
            // GROUP_CONCAT columns are NULL and the constructor turns them into "".
            while (rs.next()) {
                String risk_ids = rs.getString(1);
                String risks = rs.getString(2);
                String users = rs.getString(3);
                String approvers = rs.getString(4);
                // The concatenated username value is blanked only when it is exactly "dummy".
                pcd = new PreventiveCheckDetails(risk_ids, risks, users == null ? "" : users.equals("dummy") ? "" : users, approvers);
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("Trouble getting summary details for handle: " + handle);
            Log.logException(e);
        }
        return pcd;
    }

    /**
     * Cached like PC_SUMMARY: prepared once, with the system and client of the first call.
     */
    private static PreparedStatement PC_DETAILS = null;
    public static PreventiveCheckDetails[] getPreventiveCheckDetails (String handle, String system, String client) {
        ArrayList<PreventiveCheckDetails> pcds = new ArrayList<>();
        if (PC_DETAILS == null) {
            String violationTable = PreventiveCheckLog.getTablenameViolation(system, client);
            PC_DETAILS = DB.prepareStatement("SELECT rule_id, rule_name, username, approver, approved \n" +
            "FROM " + violationTable + " WHERE handle = ?;");
        }
        try {
            PC_DETAILS.setString(1, handle);
            ResultSet rs = DB.preparedStatementGetData(PC_DETAILS);
            while (rs.next()) {
                // rule_id is tested through getString first because getInt returns 0 for a NULL
                // column; NULL ids become "".
                String risk_id = rs.getString(1) != null ? RiskUtils.formatId(rs.getInt(1)) : "";
                String risk = rs.getString(2);
                String user = rs.getString(3);
                String approver = rs.getString(4);
                PreventiveCheckDetails pcd = new PreventiveCheckDetails(risk_id, risk, user == null ? "" : user.equals("dummy") ? "" : user, approver);
                // Only detail objects get the approved flag; summary objects keep false.
                pcd.approved = rs.getBoolean(5);
                pcds.add(pcd);
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("Trouble getting details for handle: " + handle);
            Log.logException(e);
        }
        return pcds.toArray(new PreventiveCheckDetails[0]);
    }
}
