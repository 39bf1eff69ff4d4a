/*
 * Reads role, tcode and user assignments from the um_* tables, ignoring rows flagged um_delete.
 * getTcodesInRole, getTcodesInCompositeRole, getUsersWithRole and getRoleIds cache their results
 * in static fields after the first query. The variants with usage query on each call and keep only
 * ids the given Usage accepts. The prepared statements are shared static fields, so one call's
 * parameter setting and execution must not interleave with another call on the same statement. On
 * SQLException, methods log and return null, a partial array or an empty array, depending on the
 * method.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class RoleAssignments {

    /**
     * Map used to store bulk results of role - tcode combinations.
     */
    private static HashMap<Integer, int[]> tcodesInRole = new HashMap<>();
    /**
     * Shared by getTcodesInRole and getTcodesInRoleWithUsage; each sets parameter 1 just before
     * executing.
     */
    private static final PreparedStatement PS_tcodesInRole = DB.prepareStatement("SELECT tcode_id FROM um_role_tcode WHERE um_delete = 0 AND role_id = ? ;");
    
    public static int[] getTcodesInRole(int role_id) {
        // A failed query stores no entry, so get returns null and the next call queries again.
        if (!tcodesInRole.containsKey(role_id)) {
            try {
                PS_tcodesInRole.setInt(1, role_id);
                ResultSet result = DB.preparedStatementGetData(PS_tcodesInRole);
                
                ArrayList<Integer> tcodes = new ArrayList<>();
                while (result.next()) {
                    tcodes.add(result.getInt(1));
                }                
                // Duplicates are kept, in the order the database returns them.
                int[] finalResult = tcodes.stream().mapToInt(i -> i).toArray();
                tcodesInRole.put(role_id, finalResult);
            } catch (SQLException e) {
                Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRole().");
                Log.logException(e);
            }
        }
        return tcodesInRole.get(role_id);
    }
    
    /**
     * Map used to store bulk results of composite role - tcode combinations.
     */
    private static HashMap<Integer, int[]> tcodesInComposite = new HashMap<>();
    /**
     * Collects the tcodes of every single role listed under the given composite in um_role_comp. A
     * tcode shared by two singles comes back once per single.
     */
    private static final PreparedStatement PS_tcodesInComposite = DB.prepareStatement(
            "SELECT tcode_id FROM um_role_tcode WHERE um_delete = 0 AND role_id IN ("
            + "	SELECT single AS id FROM um_role_comp "
            + "	WHERE um_role_comp.composite = ? AND um_role_comp.um_delete = 0 "
            + ");");
    public static int[] getTcodesInCompositeRole(int role_id) {
        if (!tcodesInComposite.containsKey(role_id)) {
            try {
                PS_tcodesInComposite.setInt(1, role_id);
                ResultSet result = DB.preparedStatementGetData(PS_tcodesInComposite);
                
                ArrayList<Integer> tcodes = new ArrayList<>();
                while(result.next()) {
                    tcodes.add(result.getInt(1));
                }
                // Utils.unique drops those repeats before the array is cached.
                int[] finalResult = Utils.unique(tcodes).stream().mapToInt(i -> i).toArray();
                tcodesInComposite.put(role_id, finalResult);
            } catch (SQLException e) {
                Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRole().");
                Log.logException(e);
            }
        }
        return tcodesInComposite.get(role_id);
    }
    
    /**
     * Map used to store bulk results of role - user combinations.
     */
    private static HashMap<Integer, int[]> userWithRole = new HashMap<>();
    /**
     * Also used uncached by getUsersWithRoleAndUsage.
     */
    private static final PreparedStatement usersWithRolePS = DB.prepareStatement("SELECT user_id FROM um_user_role WHERE um_delete=0 AND role_id = ? ;");
    
    public static int[] getUsersWithRole(int role_id) {
        // Same caching as the tcode lookups: on failure nothing is stored, and null is returned.
        if (!userWithRole.containsKey(role_id)) {
            try {
                usersWithRolePS.setInt(1, role_id);
                ResultSet result = DB.preparedStatementGetData(usersWithRolePS);
                ArrayList<Integer> users = new ArrayList<>();
                while (result.next()) {
                    users.add(result.getInt(1));
                }                
                int[] finalResult = users.stream().mapToInt(i -> i).toArray();
                userWithRole.put(role_id, finalResult);
            } catch (SQLException e) {
                Log.log("FAILED! reading user ids in RoleAssignments.getUsersWithRole().");
                Log.logException(e);
            }
        }
        return userWithRole.get(role_id);
    }

    /**
     * One cached array for the whole class, not one per system/client pair.
     */
    private static int[] role_ids = null;
    
    /**
     * 
     * @param system
     * @param client
     * @return int[] distinct role IDs from tcode and user assignments
     */
        public static int[] getRoleIds(String system, String client) {
            
        // The first caller's system and client decide the cached list; later calls with other
        // arguments get the same array.
        if (role_ids == null) {

            ArrayList<Integer> ids = new ArrayList<>();
            try {
                // Joining both assignment tables keeps only roles with at least one live tcode and
                // at least one live user. DISTINCT collapses the rows the two joins multiply.
                PreparedStatement ps = DB.prepareStatement("SELECT DISTINCT r.id FROM um_role AS r JOIN um_role_tcode AS rt JOIN um_user_role AS ur "
                    + "	ON r.id=rt.role_id AND r.id=ur.role_id "
                    + "WHERE r.system = ? AND r.client = ?"
                    + " AND r.um_delete=0 AND rt.um_delete=0 AND ur.um_delete=0;");
                ps.setString(1, system);
                ps.setString(2, client);
                ResultSet result = DB.preparedStatementGetData(ps);
                while (result.next()) {
                    ids.add(result.getInt("id"));
                }
            } catch (SQLException e) {
                Log.log("FAILED! reading role ids in RoleAssignments.getRoleIds().");
                Log.logException(e);
            }
            // On SQLException the ids read so far are cached as well.
            role_ids = ids.stream().mapToInt(i -> i).toArray();
        }
        return role_ids;
    }


    /**
     * Uses the same live-tcode and live-user rule as getRoleIds, expressed as count subqueries,
     * and also drops roles with dash_ignore_tcodes equal to 1. Under SQL comparison rules, a NULL
     * in that column also excludes the role. Nothing is cached, so system and client apply on
     * every call.
     */
    public static int[] getRoleIdsExceptIgnored(String system, String client) {
            ArrayList<Integer> ids = new ArrayList<>();
            try {
                PreparedStatement ps = DB.prepareStatement("SELECT r.* "
                    + "FROM um_role AS r "
                    + "WHERE r.system = ? AND r.client = ? "
                    + "AND r.um_delete = 0 "
                    + "AND (SELECT count(*) FROM um_role_tcode WHERE role_id = r.id AND um_delete = 0) > 0 "
                    + "AND (SELECT count(*) FROM um_user_role WHERE role_id = r.id AND um_delete = 0) > 0 "
                    + "AND dash_ignore_tcodes <> 1;");
                ps.setString(1, system);
                ps.setString(2, client);
                ResultSet result = DB.preparedStatementGetData(ps);
                while (result.next()) {
                    ids.add(result.getInt("id"));
                }
            } catch (SQLException e) {
                Log.log("FAILED! reading roles in RoleAssignments.getRoles().");
                Log.logException(e);
            }
        return ids.stream().mapToInt(i -> i).toArray();
    }
    
        public static int[] getCompositeSubRoles(int role_id) {

        ResultSet result = DB.getDataWithSize(
            "SELECT single AS id FROM um_role_comp "
                + "WHERE um_role_comp.composite = '" + role_id + "' "
                + "AND um_role_comp.um_delete=0 ;");
        // The array length comes from DB.resultSetGetSize(), read right after the query, and rows
        // fill it from index 0.
        int[] role_ids = new int[DB.resultSetGetSize()];
        try {
            int i = 0;
            while (result.next()) {
                role_ids[i++] = result.getInt("id");
            }
        } catch (SQLException e) {
            Log.log("FAILED! reading roles in RoleAssignments.getRoles().");
            Log.logException(e);
        }
        return role_ids;
    }

    /**
     * Not cached: it queries each time and keeps only users for which usage.hasUsageUser is true.
     * It returns an empty array on failure.
     */
    public static int[] getUsersWithRoleAndUsage(int role_id, Usage usage) {
        try {
            usersWithRolePS.setInt(1, role_id);
            ResultSet result = DB.preparedStatementGetData(usersWithRolePS);
            ArrayList<Integer> users = new ArrayList<>();
            while (result.next()) {
                int user_id = result.getInt(1);
                if (usage.hasUsageUser(user_id)) {
                    users.add(user_id);
                }
            }
                            
            return users.stream().mapToInt(i -> i).toArray();
        } catch (SQLException e) {
            Log.log("FAILED! reading user ids in RoleAssignments.getUsersWithRoleAndUsage().");
            Log.logException(e);
            return new int[0];
        }
    }

    /**
     * Filters the composite's tcodes by usage.hasUsageTcode, then removes repeats as
     * getTcodesInCompositeRole does.
     */
    public static int[] getTcodesInCompositeRoleWithUsage(int role_id, Usage usage) {
        try {
            PS_tcodesInComposite.setInt(1, role_id);
            ResultSet result = DB.preparedStatementGetData(PS_tcodesInComposite);

            ArrayList<Integer> tcodes = new ArrayList<>();
            while(result.next()) {
                int tcode_id = result.getInt(1);
                if (usage.hasUsageTcode(tcode_id)){
                    tcodes.add(tcode_id);
                }
            }
            return Utils.unique(tcodes).stream().mapToInt(i -> i).toArray();
        } catch (SQLException e) {
            Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInCompositeRoleWithUsage().");
            Log.logException(e);
        }
        // Reached only after an SQLException.
        return new int[0];
    }
    
    /**
     * Like getTcodesInRole, but uncached and filtered by usage. Unlike the composite variant,
     * duplicates are not removed here.
     */
    public static int[] getTcodesInRoleWithUsage(int role_id, Usage usage){
        try {
            PS_tcodesInRole.setInt(1, role_id);
            ResultSet result = DB.preparedStatementGetData(PS_tcodesInRole);               
            ArrayList<Integer> tcodes = new ArrayList<>();
            while (result.next()) {
                int tcode_id = result.getInt(1);
                if (usage.hasUsageTcode(tcode_id)){
                    tcodes.add(tcode_id);
                }
            }                
            return tcodes.stream().mapToInt(i -> i).toArray();
        } catch (SQLException e) {
            Log.log("FAILED! reading tcodes in RoleAssignments.getTcodesInRoleWithUsage().");
            Log.logException(e);
        }
        return new int[0];
    }
}
