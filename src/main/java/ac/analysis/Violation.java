/*
 * Describes one risk that fired for one user: the rule id and warning copied from the risk, the
 * causes that led to it, and whether any of those causes rests on a new role assignment. Each
 * factory fits a different kind of risk and sets how causes is grouped. create makes a single
 * group, createSoD one group per inner list, and createSoDRoles2 two groups, one per side of the
 * rule.
 */
package ac.analysis;

import ac.risk.Risk;
import ac.risk.RiskSoDFunctionalities;
import ac.risk.RiskSoDRoles;

import cn.SapUser;
import cn.Utils;

import java.util.ArrayList;

public class Violation {
    // Every violation caught in the AnalyzeEngine is stored here, with appropriate
    // detail that is also used to trace the analysis. This allows any and all
    // ViolationListeners to fetch sought after information from a violation, this
    // determining the design of the class and how it stores information.
    
    public boolean endStream = false;
    public int ruleId;
    public int warning;
    public ViolationCause[][] causes;
    public boolean isNewAssignment;
    public SapUser user;

    public static Violation create( 
            Risk risk,
            SapUser sapUser, 
            ViolationCause[] vc ) {
        
        // The allocated row is replaced at once by vc, so causes[0] is the caller's own array.
        ViolationCause[][] violationCauses = new ViolationCause[1][vc.length];
        violationCauses[0] = vc;

        Violation violation = new Violation();
        violation.ruleId = risk.id;
        violation.warning = risk.warning;
        violation.causes = violationCauses;
        violation.isNewAssignment = areAnyAssignmentsNew(vc);
        violation.user = sapUser;
        return violation;
    }

    public static Violation createSoD(
            RiskSoDFunctionalities risk,
            SapUser user, 
            ArrayList<ArrayList<ViolationCause>> riskViolationCauses ) {
        
        // Each inner list becomes one row of its own length; isNew turns true if any row has a new
        // assignment.
        ViolationCause[][] violationCauses = new ViolationCause[riskViolationCauses.size()][];
        boolean isNew = false;
        
        for (int i = 0; i < riskViolationCauses.size(); i++) {
            ArrayList<ViolationCause> vcs = riskViolationCauses.get(i);
            violationCauses[i] = vcs.toArray(new ViolationCause[0]);
            if (areAnyAssignmentsNew(violationCauses[i])) {
                isNew = true;
            }
        }

        Violation violation = new Violation();
        violation.ruleId = risk.id;
        violation.warning = risk.warning;
        violation.isNewAssignment = isNew;
        violation.causes = violationCauses;
        violation.user = user;
        
        return violation;
    }

    public static Violation createSoDRoles2(
            RiskSoDRoles risk,
            SapUser user, 
            ViolationCause[] vcA, 
            ViolationCause[] vcB ) {

        // The rows sized by longest are replaced by vcA and vcB, so causes[0] and causes[1] keep
        // their own lengths.
        int longest = (vcA.length > vcB.length ? vcA.length : vcB.length);
        ViolationCause[][] violationCauses = new ViolationCause[2][longest];
        violationCauses[0] = vcA;
        violationCauses[1] = vcB;

        Violation violation = new Violation();
        violation.ruleId = risk.id;
        violation.warning = risk.warning;
        violation.isNewAssignment = areAnyAssignmentsNew(vcA) || areAnyAssignmentsNew(vcB);
        violation.causes = violationCauses;
        violation.user = user;

        return violation;

    }

    /**
     * Returns true at the first cause with a new assignment; an empty array gives false.
     */
    static boolean areAnyAssignmentsNew(ViolationCause[] violationCauses) {
        for (ViolationCause cause : violationCauses) {
            if (cause.hasNewAssignments()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Copies the fields for another user but shares the same causes array; endStream is not copied
     * and stays false.
     */
    public Violation clone( SapUser sapUser ){
        Violation copy = new Violation();
        copy.ruleId = ruleId;
        copy.warning = warning;
        copy.isNewAssignment = isNewAssignment;
        copy.causes = causes;
        copy.user = sapUser;
        return copy;
    }
    
    /**
     * Gathers the direct role name of every assignment in every group, so an indirect role's name
     * is not included, then removes duplicates with Utils.unique.
     */
    public String[] getRolenames(){
        ArrayList<String> rolenames = new ArrayList<>();
        
        for( ViolationCause[] causes : this.causes  ){
            for( ViolationCause cause : causes ){
                for( RoleAssignment roleAssignment : cause.roleAssignments ){
                    rolenames.add(roleAssignment.role.name);
                }
            }
        }
        
        return Utils.unique(rolenames.toArray(new String[0]));
    }
}
