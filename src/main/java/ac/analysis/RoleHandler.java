/*
 * Loads Role objects from the um_role tables and keeps them in static maps that are never cleared.
 * Composite roles also get their children, through the shared PS_LOAD_CHILDREN statement.
 * loadRoles, getRole and getRolesKeepLoad all fill the id cache loadedRoles, so a role id maps to
 * one Role instance that is shared by users, composites and the per-system lists. getAllRoles
 * caches each system and client's full role list on top of that cache, and getRolesWithTcode
 * caches a filtered view of it. getRoles is the one loader that neither reads nor fills any cache.
 */
package ac.analysis;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RoleHandler {
    
    /**
     * Key is the role id; entries are only added, never removed or replaced.
     */
    private static HashMap<Integer, Role> loadedRoles = new HashMap<>();
    
    /**
     * A role missing from the cache is loaded into it by getRolesKeepLoad; an unknown id gives null.
     */
    public static Role getRole( int role_id ){
        // A cache hit returns the same instance that every other caller holds.
        if( loadedRoles.containsKey(role_id)){
            return loadedRoles.get(role_id);
        } else {
            getRolesKeepLoad( new int[]{ role_id } );
            return loadedRoles.get(role_id);
        }
    }
    
    /**
     * Builds a new Role for every row on every call, bypassing loadedRoles. The ids are joined
     * into the IN list, so {3,7,9} becomes "3,7,9"; an empty array skips the query and returns an
     * empty array. Ids with no row are simply absent from the result.
     */
    public static Role[] getRoles(int[] role_ids) {
        ArrayList<Role> roles = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for( int i = 0 ; i < role_ids.length ; i++ ){
            ids.append(""+role_ids[i]);
            if( i<role_ids.length-1){
                ids.append(",");
            }
        }
        
        if( ids.length() > 0 ){
            PreparedStatement loadRoles = DB.prepareStatementNewConnection(
                    "SELECT id, `role`, `type`, `system`, `client` FROM um_role WHERE id IN ("+ids.toString()+");"
            );
            ResultSet rs = DB.preparedStatementGetData(loadRoles);

            try {
                while (rs.next()) {
                    int role_id = rs.getInt(1);
                    Role role = new Role(
                            role_id,
                            rs.getString("role"),
                            rs.getString("type").equalsIgnoreCase("C"),
                            rs.getString("system"),
                            rs.getString("client") 
                    );
                    // A role is composite when its type column is "C", in either case; its
                    // children are always created as non-composite.
                    if (role.isComposite) {
                        PS_LOAD_CHILDREN.setInt(1, role_id);
                        ResultSet cr = DB.preparedStatementGetData(PS_LOAD_CHILDREN);
                        ArrayList<Role> children = new ArrayList<>();
                        while (cr.next()) {
                            int child_id = cr.getInt("id");
                            Role childRole = new Role(
                                    child_id,
                                    cr.getString("role"),
                                    false,
                                    rs.getString("system"),
                                    rs.getString("client")
                            );
                            children.add(childRole);
                        }
                        cr.close();
                        role.roles = children.toArray(new Role[0]);
                    }
                    roles.add(role);
                }
                rs.close();
            } catch (SQLException e) {
                Log.log("RoleHandler failed at getRoles().");
                Log.logException(e);
            }
        }
        return roles.toArray(new Role[0]);
    }

    /**
     * Returns the cached roles first, in input order, followed by the newly loaded ones in query
     * order. For example, with {5,8} and only 8 cached, the result is 8 then 5.
     */
    private static Role[] getRolesKeepLoad(int[] role_ids) {
        ArrayList<Role> roles = new ArrayList<>();
        String ids = "";
        for( int i=0 ; i < role_ids.length ; i++ ){
            if( !loadedRoles.containsKey(role_ids[i]) ){
                ids+=role_ids[i]+",";
            } else {
                roles.add(loadedRoles.get(role_ids[i]));
            }
        }
        
        if( ids.length() > 0 ){
            // Each id was appended with a trailing comma, so the last one is cut: "5,9," becomes
            // "5,9".
            ids = ids.substring(0, ids.length() - 1 );
            PreparedStatement loadRoles = DB.prepareStatementNewConnection(
                    "SELECT id, `role`, `type`, `system`, `client`, `description`, `license_category_id`"
                            + "FROM um_role WHERE id IN (" + ids + ");"
            );
            ResultSet rs = DB.preparedStatementGetData(loadRoles);

            try {
                while (rs.next()) {
                    int role_id = rs.getInt(1);
                    // A row may already be cached, for example as the child of an earlier
                    // composite in the same result; the cached instance is then kept.
                    if( !loadedRoles.containsKey(role_id)){
                        Role role = new Role(
                                role_id,
                                rs.getString("role"),
                                rs.getString("type").equalsIgnoreCase("C"),
                                rs.getString("system"),
                                rs.getString("client") 
                        );

                        
                        role.description = rs.getString("description");
                        role.license_category_id = rs.getInt("license_category_id");
                        
                        if (role.isComposite) {
                            PS_LOAD_CHILDREN.setInt(1, role_id);
                            ResultSet cr = DB.preparedStatementGetData(PS_LOAD_CHILDREN);
                            ArrayList<Role> children = new ArrayList<>();
                            while (cr.next()) {
                                int child_id = cr.getInt("id");
                                
                                if (!loadedRoles.containsKey(child_id)) {
                                    Role childRole = new Role(
                                            child_id,
                                            cr.getString("role"),
                                            false,
                                            rs.getString("system"),
                                            rs.getString("client")
                                    );
                                    
                                    childRole.description = cr.getString("description");
                                    childRole.license_category_id = cr.getInt("license_category_id");
                        
                                    loadedRoles.put(child_id, childRole);
                                }
                                // The child is added from the cache, so a role that belongs to
                                // several composites is one shared object.
                                children.add(loadedRoles.get(child_id));
                            }
                            cr.close();
                            role.roles = children.toArray(new Role[0]);
                        }
                        loadedRoles.put( role_id, role );
                    }
                    roles.add(loadedRoles.get(role_id));
                }
                rs.close();
            } catch (SQLException e) {
                Log.log("RoleHandler failed at getRoles().");
                Log.logException(e);
            }
        }
        return roles.toArray(new Role[0]);
    }    
    
    /**
     * Selects the children of the composite given as the only parameter, skipping links whose
     * um_role_comp row is marked deleted. All three loaders share this one statement and set its
     * parameter before each use.
     */
    private static final PreparedStatement PS_LOAD_CHILDREN = DB.prepareStatementNewConnection(
            "SELECT r.id, r.role, r.description AS `description`, r.license_category_id FROM um_role_comp AS rc JOIN um_role AS r ON rc.single=r.id AND rc.um_delete=0 WHERE rc.composite = ?;"
    );
   
    
    /**
     * Selects only the user's direct, undeleted role assignments in one system and client, ordered
     * by role id. Its seven parameters are system and client for each of the two joins, then the
     * username, system and client for the user row.
     */
    private final static PreparedStatement PS_LOAD_ROLES = 
            DB.prepareStatementNewConnection( ""
                    + "SELECT "
                    + "r.id AS `id`, "
                    + "r.role AS `role`, "
                    + "r.type AS `type`, "
                    + "r.description AS `description`, "
                    + "r.license_category_id "
                    + "FROM um_user AS u "
                    + "JOIN um_user_role AS ur ON ur.user_id = u.id AND ur.system = ? AND ur.client = ? AND ur.direct = 1 AND ur.um_delete = 0 "
                    + "JOIN um_role AS r ON ur.role_id = r.id AND ur.system = ? AND ur.client = ? AND r.um_delete = 0  "
                    + "WHERE user = ? AND u.system = ? AND u.client = ? "
                    + "ORDER BY id;"
            );
    
    /**
     * Sets sapUser.roles and sapUser.hash. The hash is Arrays.toString of the role ids in id
     * order, for example "[12, 40]", or "[]" when there are none; AnalyzeEngine stores violations
     * under it. After an SQL error, the roles read until then are assigned.
     */
    public static void loadRoles( SapUser sapUser ) {

        ArrayList<Integer> role_ids = new ArrayList<>();
        ArrayList<Role> roles = new ArrayList<>();
        try {
            PS_LOAD_ROLES.setString(1, sapUser.system);
            PS_LOAD_ROLES.setString(2, sapUser.client);
            PS_LOAD_ROLES.setString(3, sapUser.system);
            PS_LOAD_ROLES.setString(4, sapUser.client);
            PS_LOAD_ROLES.setString(5, sapUser.username);
            PS_LOAD_ROLES.setString(6, sapUser.system);
            PS_LOAD_ROLES.setString(7, sapUser.client);
            ResultSet rs = DB.preparedStatementGetData(PS_LOAD_ROLES);

            while (rs.next()) {
                int role_id = rs.getInt(1);

                if ( !loadedRoles.containsKey(role_id)) {
                    // The query does not select system or client, so the user's values are used;
                    // columns 2 to 5 follow the SELECT order role, type, description,
                    // license_category_id.
                    Role role = new Role( role_id, rs.getString(2), rs.getString(3).equalsIgnoreCase("C"), sapUser.system, sapUser.client );
                    role.description = rs.getString(4);
                    role.license_category_id = rs.getInt(5);

                    if (role.isComposite) {
                        PS_LOAD_CHILDREN.setInt(1, role_id);
                        ResultSet cr = DB.preparedStatementGetData(PS_LOAD_CHILDREN);
                        ArrayList<Role> children = new ArrayList<>();
                        while (cr.next()) {
                            int child_id = cr.getInt("id");
                            if (!loadedRoles.containsKey(child_id)) {
                                Role childRole = new Role(child_id, cr.getString("role"), false, sapUser.system, sapUser.client);
                                childRole.description = cr.getString("description");
                                childRole.license_category_id = cr.getInt("license_category_id");

                                loadedRoles.put(child_id, childRole);
                            }
                            children.add(loadedRoles.get(child_id));
                        }
                        cr.close();
                        role.roles = children.toArray(new Role[0]);
                    }
                    loadedRoles.put(role_id, role);
                }
                // Cached and newly built roles alike go into the user's list and the hash.
                roles.add(loadedRoles.get(role_id));
                role_ids.add(role_id);
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("RoleHandler failed at loadRoles().");
            Log.logException(e);
        }
        sapUser.roles = roles.toArray(new Role[0]);
        sapUser.hash = Arrays.toString(role_ids.toArray());
    }

    /**
     * Keyed by system concatenated directly with client; holds every undeleted role of that pair.
     */
    private static HashMap<String, Role[]> loadedSystems = new HashMap<>();

    public static Role[] getAllRoles( 
            String system,
            String client ){
        
        // On the first call for a pair, the ids are read and resolved through getRolesKeepLoad, so
        // these roles share the id cache. If the id query fails, an empty array is cached for the
        // pair.
        if( !loadedSystems.containsKey( system+client )){
            PreparedStatement loadIds = DB.prepareStatementNewConnection( 
                    "SELECT id FROM um_role WHERE `system` = ? AND `client` = ? AND um_delete = 0;"
            );
            
            ArrayList<Integer> idList = new ArrayList<>();
            
            try {
                loadIds.setString(1, system);
                loadIds.setString(2, client);
                ResultSet rs = DB.preparedStatementGetData(loadIds);
                while( rs.next() ){
                    idList.add(rs.getInt(1));
                }
                rs.close();
            } catch( SQLException e ){
                Log.log( "RoleHandler failed to retrive ids in getAllRoles(system, client)");
                Log.logException(e);
            }
            
            // Unboxed into an int[] because getRolesKeepLoad takes a primitive array.
            int[] allIds = new int[idList.size()];
            for( int i = 0 ; i < allIds.length ; i++ ){
                allIds[i] = idList.get(i);
            }
            
            loadedSystems.put(system+client, getRolesKeepLoad(allIds));
        }
        return loadedSystems.get(system+client);
    }
    
    private static HashMap<String, Role[]> rolesByTcode = new HashMap<>();
    public static Role[] getRolesWithTcode( String tcode, String system, String client ){
        
        // The cache key is the tcode with the system and client, as each pair has its own roles.
        String key = tcode + "/" + system + "/" + client;
        if( !rolesByTcode.containsKey(key)) {
            ArrayList<Role> rolesWtcode = new ArrayList<>();
            // May trigger the full getAllRoles load on the first call; an empty match is cached as
            // well, so it is not searched again.
            for( Role role : getAllRoles(system, client) ){
                if( role.hasTcode(tcode) ){
                    rolesWtcode.add(role);
                }
            }
            rolesByTcode.put(key, rolesWtcode.toArray(new Role[0]));
        }
        
        return rolesByTcode.get(key);
    }
}
