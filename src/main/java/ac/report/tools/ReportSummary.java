/*
 * Turns each violation into one summary report row: the rule columns from ReportHelper come first,
 * then the role names, composite role names and functionality names found in the violation's
 * causes, then two empty columns. The row is then passed on through the inherited output().
 */
package ac.report.tools;

import ac.analysis.RoleAssignment;
import ac.analysis.Violation;
import ac.analysis.ViolationCause;
import ac.report.Settings;

import cn.Translator;
import cn.Utils;
import cn.rallalin.Task;

import java.util.ArrayList;

class ReportSummary extends Report {
    ReportSummary(Task task, Settings params) {
        this.task = task;
        this.params = params;
        // The translator is chosen by the "language" setting and supplies the "Unknown role" text
        // used below.
        this.translator = Translator.getInstance(this.params.getString("language"));
    }
    
    @Override
    public boolean violationFound(Violation violation) {
        // currentNo counts violations, so the first violation reported is number 1.
        currentNo++;
        currentLine.start( ReportHelper.createCurrentRuleLine(violation, translator, params) );

        ArrayList<String> rolenames = new ArrayList<>();
        ArrayList<String> composites = new ArrayList<>();
        ArrayList<String> functionalities = new ArrayList<>();
        
        for( ViolationCause[] vcs : violation.causes ) {
            for( ViolationCause vc : vcs ) {
                if( vc.authorization != null && vc.authorization.functionality != null ) {
                    functionalities.add(vc.authorization.functionality.getName());
                }
                for( RoleAssignment ra : vc.roleAssignments ) {
                    // A role assignment whose role is null shows the translated "Unknown role".
                    // One with an indirect role lists the indirect role's name here and puts
                    // ra.role's name in the composite column. For example, an assignment of role
                    // C1 that is indirect through S1 gives "S1" in this column and "C1" in the
                    // composites.
                    rolenames.add( ra.role == null ? translator.getText("Unknown role") : ra.indirect != null ? ra.indirect.name : ra.role.name );
                    if( ra.indirect != null ) {
                        composites.add( ra.role.name );
                    }
                }    
            }
        }
        // Each list goes through Utils.unique before being joined with ", ". An empty list gives
        // an empty column.
        String roleNames = String.join(", ", Utils.unique(rolenames));
        String compositeNames = String.join(", ", Utils.unique(composites));
        String functionalityNames = String.join(", ", Utils.unique(functionalities));

        currentLine.add(roleNames);
        currentLine.add(compositeNames);
        currentLine.add(functionalityNames);
        currentLine.add("");
        currentLine.add("");
        
        return output();
    }  
}
