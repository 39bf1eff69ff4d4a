/*
 * Matches usage records against role assignments: a record counts for a role when its user holds
 * the role and its tcode is part of that role. Each method walks the role ids from
 * RoleAssignments.getRoleIds and uses the cached user and tcode arrays of each role, so repeated
 * calls share those caches. getUsedRolesCount counts roles used at all, getRoleUsageCount counts
 * distinct user-role pairs, and getUserRoleUsageLazy returns the used role ids per user.
 */
package um;

import cn.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Evaluates the usage of roles by users based on usage records.
 */
public class Algorithm {

    /**
     * Each role adds at most one: after its first matching record, roleShouldBeCounted turns
     * false. For example, role A matched by five records and role B by none gives 1.
     */
    public static int getUsedRolesCount(String system, String client, Usage usage) {
        int roleCount = 0;
        UsageRecord[] uts = usage.getUsageArray();
        // A null usage array skips the loop and yields 0.
        if (uts != null) {
            Log.log("Algorithm.getUsedRolesCount " + uts.length + " usage records");
            
            // getRoleIds returns its first loaded list on later calls, whatever system and client
            // are passed here.
            for(int role_id : RoleAssignments.getRoleIds(system, client)){
                boolean roleShouldBeCounted = true;
                int[] users = RoleAssignments.getUsersWithRole(role_id);
                int[] tcodes = RoleAssignments.getTcodesInRole(role_id);
                for (UsageRecord ut : uts) {
                    // ArrayUtils.contains returns false for a null array, so a role whose user or
                    // tcode lookup failed never matches.
                    if (roleShouldBeCounted && ArrayUtils.contains(users, ut.getUser_id()) && ArrayUtils.contains(tcodes, ut.getTcode_id())){
                        roleCount++;
                        roleShouldBeCounted = false;
                    }
                }
            }
        }
        return roleCount;
    }
    
    public static int getRoleUsageCount(String system, String client, Usage usage) {
        HashMap<String, Integer> allUserRoles = new HashMap<>();
        UsageRecord[] uts = usage.getUsageArray();
        if (uts != null) {
            Log.log("Algorithm.getRoleUsageCount " + uts.length + " usage records");

            for (int role_id : RoleAssignments.getRoleIds(system, client)) {
                int[] users = RoleAssignments.getUsersWithRole(role_id);
                int[] tcodes = RoleAssignments.getTcodesInRole(role_id);

                for (UsageRecord ut : uts) {
                    if (ArrayUtils.contains(users, ut.getUser_id()) && ArrayUtils.contains(tcodes, ut.getTcode_id())) {
                        // The key joins user and role, e.g. user 7 and role 12 give "7-12". The
                        // map serves as a set, so repeated matches add nothing and size() is the
                        // number of distinct pairs.
                        String userRoleKey = ut.getUser_id() + "-" +  role_id;
                        allUserRoles.put(userRoleKey, 1);
                    }
                }
            }
        }
        return allUserRoles.size();
    }
    
    public static HashMap<Integer,int[]> getUserRoleUsageLazy(String system, String client, Usage usage) {
        HashMap<Integer,ArrayList<Integer>> allUserRoles = new HashMap<>();
        HashMap<Integer,int[]> myFinal = new HashMap<>();
        
        UsageRecord[] uts = usage.getUsageArray();

        HashMap<Integer, Integer> tcodeCountPerUser = new HashMap<>();
        for (UsageRecord ut : uts) {
            if (!allUserRoles.containsKey(ut.getUser_id())) {
                allUserRoles.put(ut.getUser_id(), new ArrayList<Integer>());
                tcodeCountPerUser.put(ut.getUser_id(), 0);
            }
            // Each record with tcode id 0 puts another 0 at the front of that user's list.
            if (ut.getTcode_id() == 0) {
                ArrayList<Integer> value = allUserRoles.get(ut.getUser_id());
                value.add(0,0);
                allUserRoles.put(ut.getUser_id(), value);
            } else {
                // Counts the non-zero tcode records per user, which decides below whether those
                // zeros are kept.
                int next = tcodeCountPerUser.get(ut.getUser_id()) + 1;
                tcodeCountPerUser.put(ut.getUser_id(), next);
            }
        }

        // users with tcode usage start again with an empty role list
        for (Map.Entry<Integer, Integer> entry : tcodeCountPerUser.entrySet()) {
            // Users with any non-zero tcode record get a new empty list, so a leading 0 remains
            // only for users whose every record had tcode 0.
            if (entry.getValue() > 0) {
                allUserRoles.put(entry.getKey(), new ArrayList<Integer>());
            }
        }
        
        for (int role_id : RoleAssignments.getRoleIds(system, client)) {
            int[] users = RoleAssignments.getUsersWithRole(role_id);
            int[] tcodes = RoleAssignments.getTcodesInRole(role_id);

            for (UsageRecord ut : uts) {
                if (ArrayUtils.contains(users, ut.getUser_id()) && ArrayUtils.contains(tcodes, ut.getTcode_id())) {
                    ArrayList<Integer> role_ids = allUserRoles.get(ut.getUser_id());
                    // The contains check keeps each role once per user, in the order the roles are
                    // visited.
                    if (!role_ids.contains(role_id)) {
                        role_ids.add(role_id);
                        allUserRoles.put(ut.getUser_id(), role_ids);
                    }
                }
            }
        }
        
        for (Map.Entry<Integer, ArrayList<Integer>> entry : allUserRoles.entrySet()) {
            // Unboxes each list into the int[] that the result map holds.
            int[] myFinalRoleIds = entry.getValue().stream().mapToInt(i -> i).toArray();
            myFinal.put(entry.getKey(), myFinalRoleIds);
        }

        return myFinal;
    }
    
}
