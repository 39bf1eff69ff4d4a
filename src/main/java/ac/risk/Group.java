/*
 * Reads a rule group row by id and caches the Group in a static map, so every later lookup of that
 * id returns the same instance; only span is mutable, starting at 0.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class Group {
    private static final HashMap<Integer,Group> LoadedGroups = new HashMap<>();
    public final int id;
    public final String name;
    public final String system;
    public final String client;
    public final String rule_type;
    public int span;

    private Group(final int id, final String name, final String system, final String client, final String rule_type){
        span = 0;
        this.id = id;
        this.name = name;
        this.system = system;
        this.client = client;
        this.rule_type = rule_type;
    }

    private static PreparedStatement LoadGroup = DB.prepareStatement("SELECT * FROM sod_group WHERE id = ? ;");

    /**
     * Ids with no row are not cached and return null, so each such call runs the query again on
     * the shared prepared statement.
     */
    public static Group getById(final int group_id) {
        if (!LoadedGroups.containsKey(group_id)) {
            try {
                LoadGroup.setInt(1,group_id);
                final ResultSet rs = DB.preparedStatementGetData(LoadGroup);
                if (rs.next()) {
                    final Group group = new Group(
                            rs.getInt("id"),
                            rs.getString("name"),
                            rs.getString("system"),
                            rs.getString("client"),
                            rs.getString("rule_type"));
                    // The map key is the requested id, while the object's id field comes from the
                    // row.
                    LoadedGroups.put(group_id, group);
                }
            }
            catch (SQLException e) {
                Log.log("ac.Group failed to retrieve group data for " + group_id);
                Log.logException(e);
            }
        }

        return LoadedGroups.get(group_id);
    }
}
