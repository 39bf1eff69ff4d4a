package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Activity {
    public final Functionality functionality;
    final int id;
    final Authorization[] authorizations;

    /**
     * Checks if the provided activity was granted by the AuthorizationBag Assignments of this user.
     *
     * @param bagOfAuth              The SumAssignments (authorizations are already computed) to check for grants.
     * @param causingAuthorizations  The Authorizations found which granted access to the Activity
     * @return True if the all required Authorizations are provided, false if there is a
     * missing authorization.
     */
    public static boolean isGranted(Activity activity, AuthorizationBag bagOfAuth, ArrayList<Authorization> causingAuthorizations) {
        // An activity with no stored field values is never granted, so an empty activity can never
        // trigger a risk.
        if (activity.authorizations.length <= 0) {
            return false;
        }

        boolean activityGranted = true;
        boolean authGranted;

        // Every risk authorization must be matched by at least one role authorization; the first
        // unmatched one stops the scan and the whole activity fails.
        for (Authorization riskAuth : activity.authorizations) {
            authGranted = false;
            for (Authorization roleAuth : bagOfAuth.authorizations) {
                if (Authorization.isInRisk(roleAuth, riskAuth)) {
                    authGranted = true;
                    // A risk authorization is added once per matching role authorization, so the
                    // list can hold duplicates, and entries added before a later miss stay in it.
                    causingAuthorizations.add(riskAuth);
                }
            }
            if (!authGranted) {
                activityGranted = false;
                break;
            }
        }

        return activityGranted;
    }

    Activity(final int id, final Functionality func) {
        this.functionality = func;
        this.id = id;

        // Rows whose val_low is null or blank are left out, and ordering by object and field keeps
        // authorizations grouped per object.
        final ResultSet rs = DB.getDataWithSize("SELECT object_id, field_number, val_low, val_high FROM sod_activity_fieldvalues WHERE act_id = " + id + " AND IFNULL(CHAR_LENGTH(TRIM(val_low)),0) > 0 ORDER BY object_id, field_number;");
        // The array is sized from the row count reported for this query; if reading stops early on
        // an exception, the remaining slots stay null.
        authorizations = new Authorization[DB.resultSetGetSize()];
        try {
            int field_id;
            int object_id;
            int i = 0;
            while (rs.next()) {
                object_id = rs.getInt(1);
                // The field position within the object is turned into a field id here, so
                // Authorization compares field ids, not positions.
                field_id = AuthObject.getFieldId(object_id, rs.getInt(2));
                authorizations[i++] =
                        new Authorization(object_id,
                                field_id,
                                rs.getString(3),
                                rs.getString(4),
                                functionality);
            }
        } catch (SQLException e) {
            Log.log("Failed to load activity " + id + " in functionality " + func.id);
            Log.logException(e);
        }
    }
}
