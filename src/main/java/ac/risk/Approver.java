/*
 * Loads approver records by id from the approvers table and keeps each one in a static map, so
 * getById queries at most once per found id and later calls return the same object; toString gives
 * the label shown for an approver.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class Approver {
    private static final PreparedStatement PS_APPROVER = DB.prepareStatement("SELECT * FROM sod_approvers WHERE id = ?;");
    private static final HashMap<Integer, Approver> LOADED_APPROVERS = new HashMap<>();
    final int id;
    final String user;
    final String approver;
    final String email;
    final String substitute;
    final String system;
    final String client;

    /**
     * When several rows match, the last one read stays in the map; when none match, nothing is
     * stored, so the method returns null and queries again on the next call with that id.
     */
    public static Approver getById(int id) {
        if (!LOADED_APPROVERS.containsKey(id)) {
            try {
                PS_APPROVER.setInt(1, id);
                ResultSet rs = DB.preparedStatementGetData(PS_APPROVER);
                while (rs.next()) {
                    LOADED_APPROVERS.put(
                            id,
                            new Approver(
                                    id,
                                    rs.getString("user"),
                                    rs.getString("approver"),
                                    rs.getString("email"),
                                    rs.getString("substitute"),
                                    rs.getString("system"),
                                    rs.getString("client")));
                }
            } catch (SQLException e) {
                Log.log("ac.Risk.Approver FAILED loading id " + id);
                Log.logException(e);
            }
        }
        return LOADED_APPROVERS.get(id);
    }

    private Approver(int id, String user, String approver, String email, String substitute, String system, String client) {
        this.id = id;
        this.user = user;
        this.approver = approver;
        this.email = email;
        this.substitute = substitute;
        this.system = system;
        this.client = client;
    }

    @Override
    public String toString() {
        // For approver "A", user "U", system "S" and client "C" this gives "A U (S/C)".
        return approver + " " + user + " (" + system + "/" + client + ")";
    }
}
