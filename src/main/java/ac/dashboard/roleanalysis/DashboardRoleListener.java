/*
 * Collects the analysis engine's violations into per-role counts and per-rule-type lists of role
 * names; here each analysed user stands for one role. Each violationFound call raises the role's
 * hit or none counter, then adds the role to the all-roles list and, by the rule's type, to one
 * type list and one list in a group-keyed map. On close the counts are written to a per-system,
 * per-client table that is rebuilt each run, and the listener is then handed to RoleAnalyzer,
 * which reads its lists and maps.
 */
package ac.dashboard.roleanalysis;

import ac.analysis.Violation;
import ac.analysis.ViolationListener;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * We're not saving single violations, but we're summarizing per role the count
 * of red/yellow risks. One record per role.
 */
class DashboardRoleListener implements ViolationListener {
    /**
     * Counts per role name the violations whose risk warning is not Risk.WARNING_NONE.
     */
    private HashMap<String,Integer> hits = new HashMap<>();
    /**
     * Counts per role name the violations whose risk warning is Risk.WARNING_NONE; a role can have
     * entries in both maps.
     */
    private HashMap<String,Integer> none = new HashMap<>();
    
    // All roles: allowing duplicates
    // ===============================
    ArrayList<String> roles = new ArrayList<>();
    /**
     * Gets one entry per crit_role violation, so a role appears as often as it violates such
     * rules; RoleAnalyzer reports the list size.
     */
    ArrayList<String> crit_role = new ArrayList<>();
    ArrayList<String> sod_role2 = new ArrayList<>();
    ArrayList<String> crit_tcode = new ArrayList<>();
    ArrayList<String> sod_func = new ArrayList<>();
    
    // Specific for groups
    // ===================
    HashMap<Integer,ArrayList<String>> crit_role_groupIds = new HashMap<>();
    /**
     * Like crit_role_groupIds, keyed by the rule's group_id with one role name per violation, so a
     * list's size counts violations, not distinct roles.
     */
    HashMap<Integer,ArrayList<String>> sod_role2_groupIds = new HashMap<>();
    HashMap<Integer,ArrayList<String>> crit_tcode_groupIds = new HashMap<>();
    HashMap<Integer,ArrayList<String>> sod_func_groupIds = new HashMap<>();
    
    final String system;
    final String client;
    
    DashboardRoleListener(String system, String client) {
        this.system = system;
        this.client = client;
    }
    
    @Override
    public boolean violationFound(Violation violation) {
        Risk rule = Risk.getById(violation.ruleId);
        String rolename = violation.user.username;
        if (rule.warning == Risk.WARNING_NONE) {
            if (none.containsKey(rolename)) none.put(rolename, none.get(rolename)+1);
            else none.put(rolename, 1);
        } else {
            if (hits.containsKey(rolename)) hits.put(rolename, hits.get(rolename)+1);
            else hits.put(rolename, 1);
        }
        
        roles.add(rolename);
        // Rule types other than these four are only counted in hits/none and roles.
        switch (rule.type) {
            case "crit_role":
                crit_role.add(rolename);
                crit_role_groupIds.computeIfAbsent(rule.group_id, k -> new ArrayList<>()).add(rolename);
                break;
            case "sod_role2":
                sod_role2.add(rolename);
                sod_role2_groupIds.computeIfAbsent(rule.group_id, k -> new ArrayList<>()).add(rolename);
                break;
            case "crit_tcode":
                crit_tcode.add(rolename);
                crit_tcode_groupIds.computeIfAbsent(rule.group_id, k -> new ArrayList<>()).add(rolename);
                break;
            case "sod_func":
                sod_func.add(rolename);
                sod_func_groupIds.computeIfAbsent(rule.group_id, k -> new ArrayList<>()).add(rolename);
                break;
        }
        return true;
    }

    @Override
    public void close() {
        // The stats methods read this listener's system, client, lists and maps, so they run only
        // after every violation has been collected.
        saveViolationCount();
        RoleAnalyzer.setRolesStats(this);
        RoleAnalyzer.setRoleRisksStats(this);
    }
    
    private static String getViolationCountTable(String system, String client) {
        // For system QAS and client 100 this gives sod_role_violation_count_qas_100.
        return "sod_role_violation_count_" + system.toLowerCase() + "_" + client.toLowerCase();
    }
    
    /**
     * Saves a snapshot of hit and none counts per role into a freshly
     * created table for this system and client.
     */
    private void saveViolationCount() {
        String tableName = getViolationCountTable(this.system, this.client);
        Log.log("ac.dashboard.roleanalysis.RoleListener saving violation counts into " + tableName + ".");
        // Dropping the table first makes each run replace the previous snapshot instead of adding
        // to it.
        DB.update("DROP TABLE IF EXISTS " + tableName + " ;");
        DB.update("CREATE TABLE " + tableName + " ( " + 
                "\tid INT NOT NULL AUTO_INCREMENT, " + 
                "\trole VARCHAR(30) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL, " +
                "\tviolation_count INT NOT NULL, " + 
                "\tnone_count INT NOT NULL, " + 
                "\tPRIMARY KEY (id) " +
                ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;");
        
        PreparedStatement ps = DB.prepareStatement("INSERT INTO "
                + tableName + " (role, violation_count, none_count) VALUES (?, ?, ?)");
        // We don't use all roles, we can only get them from the hits/none maps.
        String[] rolenames = Utils.arrayMerge(none.keySet().toArray(new String[]{}), 
                hits.keySet().toArray(new String[]{}));
        // A role missing from one map gets 0 in that column; e.g. hits {A=2} and none {B=1} give
        // rows (A, 2, 0) and (B, 0, 1).
        for (String rolename : rolenames) {
            int h = hits.containsKey(rolename) ? hits.get(rolename) : 0;
            int n = none.containsKey(rolename) ? none.get(rolename) : 0;
            try {
                ps.setString(1, rolename);
                ps.setInt(2, h);
                ps.setInt(3, n);
                ps.addBatch();
            } catch (SQLException e) { 
                Log.log("ac.dashboard.roleanalysis.RoleListener cannot save " 
                        + rolename + " correctly.");
                Log.logException(e);
            }
        }
        Log.log("ac.dashboard.roleanalysis.RoleListener saving " + rolenames.length + " value sets.");
        try {
            // All rows go in one batch; a failure is only logged, and close() still goes on to
            // RoleAnalyzer.
            ps.executeBatch();
        } catch (SQLException e) {
            Log.log("ac.dashboard.roleanalysis.RoleListener cannot execute batch correctly.");
            Log.logException(e);
        }
        Log.log("ac.dashboard.roleanalysis.RoleListener saved " + rolenames.length + " value sets.");
    }
}
