/*
 * Records which role assignments caused a violation, with the transactions or authorization
 * involved where a risk has them. Each factory sets only the fields it takes, and the rest keep
 * their defaults. No factory here sets activityId, so it stays 0 unless assigned directly.
 */
package ac.analysis;

import ac.risk.Authorization;

import java.util.ArrayList;

public class ViolationCause {
    public RoleAssignment[] roleAssignments;
    public String[] tcodes;
    public Authorization authorization;
    public int activityId;
    
    public static ViolationCause multiAssignmentsWithAuthValues( 
            Authorization auth,
            ArrayList<RoleAssignment> roleAssignmentsCausingViolation ){
        
        ViolationCause vc = new ViolationCause();
        vc.roleAssignments = roleAssignmentsCausingViolation.toArray(new RoleAssignment[0]);
        vc.authorization = auth;
        return vc;
        
    }
    
    /**
     * Wraps the single cause in a one-element array, the form that Violation.create takes.
     */
    public static ViolationCause[] multiAssignmentsPlain(
            ArrayList<RoleAssignment> roleAssignmentsCausingViolationA ){
        
        ViolationCause vc = new ViolationCause();
        vc.roleAssignments = roleAssignmentsCausingViolationA.toArray(new RoleAssignment[0]);
        ViolationCause[] vcs = new ViolationCause[1];
        vcs[0] = vc;
        return vcs;
    }
    
    public static ViolationCause singleAssignmentWithTcodes(
            RoleAssignment roleAssignmentsCausingViolation, 
            String[] violatingTcodes ){
        ViolationCause vc = new ViolationCause();
        vc.roleAssignments = new RoleAssignment[1];
        vc.roleAssignments[0] = roleAssignmentsCausingViolation;
        vc.tcodes = violatingTcodes;
        return vc;
    } 
    
    /**
     * Needs roleAssignments to be set, which every factory here does; an empty array gives false.
     */
    public boolean hasNewAssignments(){
        for( RoleAssignment assignment : roleAssignments ){
            if( assignment.isNew ){
                return true;
            }
        }
        return false;
    }
}
