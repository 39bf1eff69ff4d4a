package ac.dashboard.roleanalysis;

import ac.analysis.RoleHandler;
import ac.analysis.UserIterator;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Role;
import cn.SapUser;
import cn.TaskParameters;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * We have our own user Iterator that just picks a bunch of roles
 * and then feeds them one by one to the engine. This is much lighter
 * than prefetching all roles and feeding them into the engine.
 */
class RoleIterator implements UserIterator {
    private final String system;
    private final String client;
    private Role[] rolePortion; // roles currently being processed
    private int[][] roleIdChunks; // role ids split into chunks of 250
    private final int total;
    private final int portions;
    
    private int index = 0;
    private int currentPortion = 0;
    private int currentPortionIndex = 0;
    
    public RoleIterator(TaskParameters params) {
        system = params.getSystem();
        client = params.getClient();

        int[] allRoleIds = getRoleIds(params);
        total = allRoleIds.length;
        // Rounds up, so 501 ids give 3 portions of at most 250. With no ids nothing is loaded and
        // hasNext is false from the start.
        portions = (int) Math.ceil(allRoleIds.length / (double) PORTION_SIZE);
        if (portions > 0) {
            roleIdChunks = Utils.chunk(allRoleIds, PORTION_SIZE);
            createPortion(roleIdChunks[currentPortion++]);
        }
        Log.log("RoleIterator found " + total 
                + " roles and has split them into " + portions + " portions.");
    }

    @Override
    public SapUser nextUser() {
        // currentPortion already points past the loaded portion
        currentPortionIndex = index - (currentPortion - 1) * PORTION_SIZE;
        if (currentPortionIndex >= PORTION_SIZE) {
            createPortion(roleIdChunks[currentPortion++]); // load 250 more roles (max)
            currentPortionIndex = 0;
        }
        index++;
        // We need to make up a SapUser with the ONE role assigned
        SapUser user = new SapUser(rolePortion[currentPortionIndex].name, system, client);
        user.roles = new Role[] { rolePortion[currentPortionIndex] };
        // The hash is the single role id in brackets, e.g. "[42]".
        user.hash = Arrays.toString(new String[] { "" + rolePortion[currentPortionIndex].id });
        return user;
    }

    @Override
    public boolean hasNext() {
        return index < total ;
    }

    @Override
    public int getTotal() {
        return total;
    }

    private void createPortion(int[] roleIds) {
        Log.log("Loading role portion " + currentPortion 
                + " containing " + roleIds.length + " roles.");
        rolePortion = RoleHandler.getRoles(roleIds);
        Memory.garbageCollector();
    }
    
    /**
     * Runs the role Id query with the values of the task parameters bound
     * in the order of the placeholders of getStatement.
     */
    private static int[] getRoleIds(TaskParameters params) {
        ArrayList<String> values = new ArrayList<>();
        values.add(params.getSystem());
        values.add(params.getClient());
        String[] roles = params.getStringArray("role");
        // Values must follow the placeholder order of getStatement: system and client first, then
        // two per role pattern (= and LIKE), or else the subquery's system and client for roleType
        // A.
        if (roles.length > 0) {
            for (String role : roles) {
                // '*' becomes '%' in both values. The = comparison takes '%' literally, so only
                // the LIKE matches wildcards.
                values.add(role.replace('*', '%'));
                values.add(role.replace('*', '%'));
            }
        } else if ("A".equals(params.getString("roleType"))) {
            values.add(params.getSystem());
            values.add(params.getClient());
        }
        PreparedStatement ps = DB.prepareStatement(getStatement(params));
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            Log.log("ac.dashboard.roleanalysis.RoleIterator cannot load role ids.");
            Log.logException(e);
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /**
     * Builds a full query to get all role Ids
     */
    private static String getStatement(TaskParameters params) {
        StringBuilder stat = new StringBuilder("SELECT DISTINCT r.id FROM um_role AS r ");
        stat.append("WHERE `system` = ?");
        stat.append(" AND `client` = ?");
        stat.append(" AND um_delete=0 ");
        String[] roles = params.getStringArray("role");
        if (roles.length > 0) {
            // Add the roles filter; MySQL uses % instead of * as wildcard.
            stat.append("AND (");
            for (int i = 0; i < roles.length; i++) {
                stat.append("role = ? OR role LIKE ? ");
                if (i < roles.length - 1) {
                    stat.append("OR ");
                }
            }
            stat.append(") ");
        } else {
            // Any roleType other than S, C or A adds no type filter.
            switch (params.getString("roleType")) {
                case "S":
                    stat.append("AND type = 'S' ");
                    break;
                case "C":
                    stat.append("AND type = 'C' ");
                    break;
                // This subquery adds the two placeholders that getRoleIds fills for roleType A.
                case "A": // All assigned roles - this includes both Standard and Composite roles of course
                    stat.append("AND r.id IN ("
                            + "\tSELECT role_id FROM um_user_role "
                            + "\tJOIN um_user ON um_user.id = um_user_role.user_id "
                            + "\tWHERE "
                            + "\t\tum_user_role.system = ? AND"
                            + "\t\t\tum_user_role.client = ? AND "
                            + "\t\tum_user_role.um_delete = 0 AND "
                            + "\t\tum_user.locked <> 'L' AND "
                            + "\t\tum_user.um_delete = 0) ");
                    break;
            }
        }

        // Roles reach the engine ordered by role name.
        stat.append("ORDER BY role;");
        return stat.toString();
    }
}
