/*
 * Loads the license categories of one system/client, and a map from role to category, into static
 * caches on first use. setSystemClient has to be called before the first lookup, because both
 * queries bind SYSTEM and CLIENT. The caches are filled only once, and a later setSystemClient
 * call does not reload them. getLicenseCategoryIdOfHighestCostRole combines both caches to pick,
 * for a set of roles, the category with the highest cost. Pseudo categories with negative ids are
 * built anew on every call and never enter the cache.
 */
package um;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents one possible license category one ore more roles can be allocated to.
 */
public class LicenseCategory {

    private int id;
    private String category;
    private int cost;

    private LicenseCategory(int id, String category, int cost, boolean dash_incl, String dash_abbr, String license_map_su01, int license_category_consolidated_id) {
        this.id = id;
        this.category = category;
        this.cost = cost;
    }

    public int getId() {
        return this.id;
    }
    
    public int getCost() {
        return this.cost;
    }
    
    public String getName() {
        return this.category;
    }

    
    /*
     * Static method to have a list of all possible LicenseCategories.
     */
    private static LicenseCategory[] licenseCategories = null;
    public static LicenseCategory[] getLicenseCategories(){
        // On an SQLException the rows read so far are still cached, so a short or empty array can
        // stay for the rest of the process.
        if (licenseCategories == null) {
            ArrayList<LicenseCategory> lcList = new ArrayList<>();
            try {
                PreparedStatement ps = DB.prepareStatement("SELECT * FROM license_category WHERE `system` = ? AND client = ?;");
                ps.setString(1, SYSTEM);
                ps.setString(2, CLIENT);
                ResultSet result = DB.preparedStatementGetData(ps);
                while (result.next()) {
                    Log.log("Loading list of license categories. Creating '" + result.getString("category") + "'.");
                    lcList.add(new LicenseCategory(
                        result.getInt("id"),
                        result.getString("category"),
                        result.getInt("cost"),
                        result.getBoolean("dash_incl"),
                        result.getString("dash_abbr"),
                        result.getString("license_map_su01"),
                        result.getInt("license_category_consolidated_id")
                    ));
                }
            } catch (SQLException e) {
                Log.log("FAILED! LicenseCategory loading license categories.");
                Log.logException(e);                
            }
            LicenseCategory[] lcs = lcList.toArray(new LicenseCategory[0]);
            licenseCategories = lcs;
            Log.log("Loaded list of " + lcs.length + " license categories.");
        }
        return licenseCategories;
    }
    
    /**
     * Returns three pseudo categories with ids -1, -2 and -3 and cost 0, created fresh on each
     * call. getById never finds them, because they are not in the cached list.
     */
    public static LicenseCategory[] getPseudoLicenseCategories(){
        LicenseCategory[] lcs = new LicenseCategory[3];
        lcs[0] = new LicenseCategory(-1, "No usage", 0, true, "No usage", "", 0);
        lcs[1] = new LicenseCategory(-2, "Usage w/o role", 0, true, "Usage w/o role", "", 0);
        lcs[2] = new LicenseCategory(-3, "WebDynpro usage only", 0, true, "WebDynpro usage only", "", 0);
        
        return lcs;
    }
    
    private static HashMap<Integer, LicenseCategory> rolesAndCategories = null;

    private static String SYSTEM;
    private static String CLIENT;
    
    private static HashMap<Integer, LicenseCategory> getRolesAndCategories(){
        if(rolesAndCategories== null){
            rolesAndCategories = new HashMap<>();
            try {
                // The system/client filter appears in both the join condition and the WHERE
                // clause, so four parameters are bound, two for each copy. Roles flagged um_delete
                // are left out.
                PreparedStatement ps = DB.prepareStatement("SELECT r.id AS role_id, lc.id AS license_category_id FROM um_role AS r "
                    + "JOIN license_category AS lc ON r.license_category_id=lc.id AND r.system = ? AND r.client = ?"
                    + " WHERE r.system = ? AND r.client = ? "
                    + "AND r.um_delete = 0 ;");
                ps.setString(1, SYSTEM);
                ps.setString(2, CLIENT);
                ps.setString(3, SYSTEM);
                ps.setString(4, CLIENT);
                ResultSet result = DB.preparedStatementGetData(ps);
                while(result.next()){
                    // Each category id is resolved through getById. It returns null when the id is
                    // not in the loaded list, and such roles then map to null.
                    rolesAndCategories.put(result.getInt("role_id"), getById(result.getInt("license_category_id")));
                }
            } catch (SQLException e) {
                Log.log("FAILED! LicenseCategory getting license categories.");
                Log.logException(e); 
            }
            
        }
        return rolesAndCategories;
    }
    
    public static LicenseCategory getById(int id){
        // Linear scan of the cached array, which is loaded first if it is still null.
        for(LicenseCategory lc : getLicenseCategories()){
            if(lc.id == id)
                return lc;
        }
        Log.log("LicenseCategory getById is returning NULL for id:" + id + "  " + SYSTEM + " / " + CLIENT);
        return null;
    }
    
    /*
     * Sets system and client. To be called before working with LicenseCategory objects.
     */
    public static void setSystemClient(String system, String client){
        SYSTEM = system;
        CLIENT = client;
    }
    
    /*
    * Returns the highest cost license from a set of roles.
    */
    public static int getLicenseCategoryIdOfHighestCostRole(int[] role_ids){
        // cat_id starts at 0 and highCost at -1, so a cost-0 category still wins, and 0 comes back
        // when no role has a category. Roles costing 10 (category 2) and 30 (category 5) give 5;
        // on equal costs the strict comparison keeps the first one seen.
        int cat_id = 0;
        
        int highCost = -1;
        for(int role_id : role_ids){
            // Roles without an entry are skipped, and entries whose category is null are skipped
            // by the lc != null test.
            if( getRolesAndCategories().containsKey(role_id)){
                LicenseCategory lc = getRolesAndCategories().get(role_id);
                if(lc != null && lc.cost > highCost ){
                    highCost = lc.cost;
                    cat_id = lc.id;
                }
            }
        } 
        return cat_id;
    }

}
