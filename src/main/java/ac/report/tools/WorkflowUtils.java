/*
 * Reads a workflow's status by its handle and maps the stored status values to display labels.
 */
package ac.report.tools;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class WorkflowUtils {
    /**
     * One shared statement, bound again on each call.
     */
    private static final PreparedStatement PS_WORKFLOW_STATUS = DB.prepareStatement("SELECT status FROM sod_workflow WHERE handle = ?;");

    /**
     * Returns "" after an SQL error, which getStatusText then shows as "Unknown".
     */
    public static String getStatus(String handle) {
        try {
            PS_WORKFLOW_STATUS.setString(1, handle);
            return DB.preparedStatementGetOne(PS_WORKFLOW_STATUS);
        } catch( SQLException e ) {
            Log.log("Trouble getting workflow status from: " + handle);
            Log.logException(e);
        }
        return "";
    }
    
    /**
     * Null or any value besides the four listed gives "Unknown".
     */
    public static String getStatusText(String status) {
        if( status != null ) {
            switch (status) {
                case "approved":
                    return "Approved";
                case "rejected":
                    return "Rejected";
                case "pending":
                    return "Pending";
                case "cancelled":
                    return "Cancelled";
            }
        }
        return "Unknown";
    }
}
