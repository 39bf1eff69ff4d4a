/*
 * Turns the data gathered by DashboardRoleListener into dashboard rows dated with the current day.
 * setRolesStats writes one sod_dashboard_rolecount row with the number of undeleted roles in the
 * system, the number of roles with any violation and the violation count per rule type.
 * setRoleRisksStats writes, for each type from RiskUtils.getTypes, one
 * sod_dashboard_groupcount_roles row per group, or a -1 marker row when the type has none. Both
 * methods are called from the listener's close, after the analysis has ended.
 */
package ac.dashboard.roleanalysis;

import ac.report.tools.RiskUtils;

import cn.DB;
import cn.Log;
import cn.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RoleAnalyzer {
    public static void setRolesStats(DashboardRoleListener roleViolations) {
        Log.log("Dashboard role analyzer (1/2) RolesStats");
        String system = roleViolations.system;
        String client = roleViolations.client;
        
        // Counts undeleted roles in um_role for this system and client, apart from the analysis,
        // so it can be higher than the number analysed when a role filter is set.
        int numberOfRolesInSystem = DB.preparedStatementGetCount(DB.prepareStatement("SELECT COUNT(id) AS total "
                        + "FROM um_role WHERE `system` = ? AND client = ? AND um_delete=0;", system, client));
        Log.log("Roles in system: " + numberOfRolesInSystem); 
        
        // Total roles in violations
        // =========================
        int numberOfRoles = Utils.countUnique(roleViolations.roles);
        Log.log("Roles found with risks: " + numberOfRoles);
        
        // Count per type
        // ==============
        int crit_role   = roleViolations.crit_role.size();
        Log.log("Crit_role found: " + crit_role);
        int sod_role2   = roleViolations.sod_role2.size();
        Log.log("Sod_role2 found: " + sod_role2);
        int crit_tcode  = roleViolations.crit_tcode.size();
        Log.log("Crit_tcode found: " + crit_tcode);
        int sod_func    = roleViolations.sod_func.size();
        Log.log("Sod_func found: " + sod_func);     

        // If the insert hits an existing key, the update clause stores the same counts again, so a
        // rerun overwrites rather than adds.
        DB.updateWithParameters("INSERT INTO "
                + "sod_dashboard_rolecount ("
                + "\tdate, `system`, client, total_roles_in_system, total_roles_in_violation, "
                + "\tcrit_role, sod_role2, crit_tcode, sod_func ) VALUES ("
                + "\tCURDATE(), ?, ?, " + numberOfRolesInSystem + ", " + numberOfRoles + ", "
                + "\t" + crit_role + ", " + sod_role2 + ", " + crit_tcode + ", " + sod_func + " ) ON DUPLICATE KEY UPDATE "
                + "\ttotal_roles_in_system = " + numberOfRolesInSystem + ", total_roles_in_violation = " + numberOfRoles + ", "
                + "\tcrit_role = " + crit_role + ", sod_role2 = " + sod_role2 + ", crit_tcode = " + crit_tcode
                + ", sod_func = " + sod_func + ";", system, client);
    }
    
    public static void setRoleRisksStats(DashboardRoleListener roleViolations) {
        Log.log("Dashboard role analyzer (2/2) RoleRisksStats");
        String system = roleViolations.system;
        String client = roleViolations.client;
          
        // The same steps run for every rule type, each with its own *_groupIds collection.
        for (String ruleType : RiskUtils.getTypes()) {
            // Set once any group of this type is written; it decides below whether the -1 marker
            // is needed.
            boolean found = false;
            HashMap<Integer,ArrayList<String>> groupsToLoop;
            switch (ruleType) {
                case "crit_role":
                    groupsToLoop = roleViolations.crit_role_groupIds;
                    break;
                case "crit_tcode":
                    groupsToLoop = roleViolations.crit_tcode_groupIds;
                    break;
                case "sod_role2":
                    groupsToLoop = roleViolations.sod_role2_groupIds;
                    break;
                case "sod_func":
                    groupsToLoop = roleViolations.sod_func_groupIds;
                    break;
                default:
                    // This should never happen, but to prevent warnings...
                    groupsToLoop = roleViolations.sod_func_groupIds;
                    Log.log("ac.dashboard.roleanalysis.RoleAnalyzer UNKNOWN rule type " 
                            + ruleType + ". FAILURE!");
                    break;
            }
            
            // Per group: one record for each group id with a positive count
            // ==========================
            for (Map.Entry<Integer, ArrayList<String>> entry : groupsToLoop.entrySet()) {
                int group_id = entry.getKey();
                // Counts list entries, which are violations in the group, not distinct roles; e.g.
                // [R1, R1, R2] gives 3.
                int groupcount = entry.getValue().size();
                if (groupcount > 0) {
                    found = true;
                    // The update clause rewrites every column with the new values, so an existing
                    // row for the key takes the new count.
                    DB.updateWithParameters("INSERT INTO sod_dashboard_groupcount_roles (date, `system`, client, "
                        + "group_id, rule_type, count) VALUES(CURDATE(), ?, " 
                        + "?, '" + group_id + "', '" + ruleType
                        + "', " + groupcount + ") ON DUPLICATE KEY UPDATE "
                        + "\tdate = CURDATE(), `system` = ?, client = " 
                        + "?, \tgroup_id = '" + group_id + "', rule_type = '" + ruleType 
                        + "', count = " + groupcount + ";", system, client, system, client);
                }
            }

            if (!found) {
                // No results for this type, although there may have been results in the
                // past. So for this date we write a nonexistence record (count -1) for
                // group ID 0, as a 0 could mean either not run or not existing.
                DB.updateWithParameters("DELETE FROM sod_dashboard_groupcount_roles WHERE date=CURDATE() AND "
                        + "rule_type = '" + ruleType + "' AND `system` = ? AND client = " 
                        + "?;", system, client);
                // Runs after the delete above has removed any rows of this type for today from an
                // earlier run, so the -1 row for group 0 is the only row left for the type.
                DB.updateWithParameters("INSERT INTO sod_dashboard_groupcount_roles (date, `system`, client, "
                        + "group_id, rule_type, count) VALUES(CURDATE(), ?, ?, '0', '" 
                        + ruleType + "', '-1') ON DUPLICATE KEY UPDATE "
                        + "\tdate = CURDATE(), `system` = ?, client = ?, "
                        + "\tgroup_id = '0', rule_type = '" + ruleType + "', count = '-1'; ", system, client, system, client);
            }
        }
    }
}
