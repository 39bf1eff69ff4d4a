/*
 * Writes the detailed report. For each violation it starts a row with the shared rule and user
 * columns, then writes one row per cause item through Report.output(); the kind of item depends on
 * the risk type. Role risks give one row per role assignment, critical tcode risks one row per
 * tcode, and SoD function risks one row per role assignment of each authorization cause. Each
 * helper stops and returns false as soon as output() refuses more rows, and that value goes back
 * to the listener. Optional columns are added or padded so each row follows the order built by
 * ReportHelper.getHeaders.
 */
package ac.report.tools;

import ac.analysis.RoleAssignment;
import ac.analysis.Violation;
import ac.analysis.ViolationCause;
import ac.report.Settings;
import ac.risk.AuthObject;
import ac.risk.Risk;

import cn.SapUser;
import cn.Tcode;
import cn.Translator;
import cn.rallalin.Task;

/**  This is the class for getting the detailed report
 * 
 */
class ReportDetailed extends Report{
    
    /**
     * Name of the functionality of the cause being written; addSoDFuncCause sets it for each
     * cause.
     */
    private String currentFunc;
    /**
     * The translator language comes from the "language" setting.
     */
    ReportDetailed(Task task, Settings params) {
        this.task = task;
        this.params = params;
        this.translator = Translator.getInstance(this.params.getString("language"));
    }

    @Override
    public boolean violationFound(Violation v) {
        // Incremented once per violation, before any row is written, so the first violation is
        // numbered 1 and all its rows share that number.
        currentNo++;
        
        Risk risk = Risk.getById(v.ruleId);
        // add basic risk columns
        currentLine.start(ReportHelper.createCurrentRuleLine(v, translator, params));

        boolean doContinue = true;
        // Risk types not listed here write no row and return true, so the analysis carries on.
        switch(risk.type) {
            //role based risk types
            case "crit_role":
                doContinue = addRoleCauses(v.causes[0]);
                break;
            // Both cause groups are written in turn: the first, then the second element of causes.
            case "sod_role2":
                doContinue = addRoleCauses(v.causes[0]);
                doContinue = addRoleCauses(v.causes[1]);
                break;
            case "crit_tcode":
                doContinue = addCritTcodeCauses(v.causes[0], v.user);
                break;
            case "sod_func":
                doContinue = addSoDfuncCauses(v.causes, v.user);
                break;
        }
        return doContinue;
    }
    

    // OUTPUT
    // Role
    private boolean addRoleCauses (ViolationCause[] vcs) {
        for (ViolationCause cause : vcs) {
            for (RoleAssignment roleAssignment : cause.roleAssignments) {
                if (roleAssignment.indirect != null) {
                    currentLine.add(roleAssignment.indirect.name);
                    currentLine.add(roleAssignment.role.name);
                } else {
                    currentLine.add(roleAssignment.role.name);
                    currentLine.add("");
                }
                if (!output()) return false;
            }
        }
        return true;
    }

    // Crit Tcode
    private boolean addCritTcodeCauses (ViolationCause[] vcs, SapUser user) {
        for (ViolationCause cause : vcs) {
            for (String tcode : cause.tcodes) {
                for (RoleAssignment roleAssignment : cause.roleAssignments) {
                    if (roleAssignment.indirect != null) {
                        currentLine.add(roleAssignment.indirect.name);
                        currentLine.add(roleAssignment.role.name);
                    } else {
                        currentLine.add(roleAssignment.role.name);
                        currentLine.add("");
                    }
                }
                // An empty Functionality cell, plus an empty description cell when that column is
                // shown, keep the tcode under the Tcode/Service header.
                currentLine.add("");
                if (params.isSet("showFuncDescription")) {
                    currentLine.add("");
                }
                currentLine.add(tcode);

                if (params.isSet("showUserUsage")) {
                    // Last usage is looked up for this user and this tcode.
                    currentLine.add(RiskUtils.getLastUsage(user, tcode));
                }
                if (params.isSet("showTcodeDescription")) {
                    currentLine.add(Tcode.getDescription(tcode, params.getSystem(), params.getClient()));
                }
                if (!output()) return false;
            }
        }
        return true;
    }

    // SoD function
    private boolean addSoDfuncCauses (ViolationCause[][] vcss, SapUser user) {
        // Walks every cause of every group and stops at the first cause whose output is refused.
        for (ViolationCause [] vcs : vcss) {
            for (ViolationCause vc : vcs) {
                if (!addSoDFuncCause(vc, user)) return false;
            }
        }
        return true;
    }
    private boolean addSoDFuncCause (ViolationCause cause, SapUser user) {
            currentFunc = cause.authorization.functionality.getName();
            for (RoleAssignment roleAssignment : cause.roleAssignments) {
                if (roleAssignment.indirect != null) {
                    currentLine.add(roleAssignment.indirect.name);
                    currentLine.add(roleAssignment.role.name);
                } else {
                    currentLine.add(roleAssignment.role.name);
                    currentLine.add("");
                }
                String activityDetails = "";
                // When the object counts as an S-object for this system and client, the activity
                // details name the object and give the activity text of its field; otherwise they
                // are derived from the activity id and the authorization.
                if (RiskUtils.isS_Object(cause.authorization.object_id, params.getSystem(), params.getClient())) {
                    activityDetails = AuthObject.getNameFromId(cause.authorization.object_id) + " " + RiskUtils.getActivityText(cause.activityId, AuthObject.getFieldById(cause.authorization.field_id), params.getSystem(), params.getClient());
                } else {
                    activityDetails = RiskUtils.getActivityDetailsOnTcode(cause.activityId, cause.authorization);
                }
                currentLine.add(currentFunc);

                if (params.isSet("showFuncDescription")) {
                    currentLine.add(cause.authorization.functionality.getDescription());
                }
                // For S-objects, the authorization's low value is shown as the tcode and is also
                // used for the usage and description cells. For other objects a translated "Non
                // tcode activity" is written, and the optional usage and description cells stay
                // empty so the columns stay aligned.
                currentLine.add(RiskUtils.isS_Object(cause.authorization.object_id, params.getSystem(), params.getClient()) ? 
                        cause.authorization.low : translator.getText("Non tcode activity"));
                
                if (params.isSet("showUserUsage") && RiskUtils.isS_Object(cause.authorization.object_id, params.getSystem(), params.getClient())) {
                    currentLine.add(RiskUtils.getLastUsage(user, cause.authorization.low));
                } else if (params.isSet("showUserUsage") && !RiskUtils.isS_Object(cause.authorization.object_id, params.getSystem(), params.getClient())) {
                    currentLine.add("");
                }

                if (params.isSet("showTcodeDescription") && RiskUtils.isS_Object(cause.authorization.object_id, params.getSystem(), params.getClient())) {
                    currentLine.add(Tcode.getDescription(cause.authorization.low, params.getSystem(), params.getClient()));
                } else if (params.isSet("showTcodeDescription") && !RiskUtils.isS_Object(cause.authorization.object_id, params.getSystem(), params.getClient())) {
                    currentLine.add("");
                }

                // Role details and then activity details fill the last two columns.
                currentLine.add(cause.authorization.toString());
                currentLine.add(activityDetails);

                if (!output()) return false;
            }
        
        return true;
    }
}
