/*
 * Names the report files and defines the report's column layout. Filenames derive from the task
 * id, and the full paths lie under the configured report path. getHeaders fixes the column order
 * from the settings. createCurrentRuleLine fills the leading rule and user columns of a row in
 * that same order, and ReportDetailed appends the remaining cells, so a column added in one place
 * needs the matching change in the others. makeSelectionSheet writes a separate key-value file
 * that describes the chosen options.
 */
package ac.report.tools;

import ac.analysis.Violation;
import ac.report.Settings;
import ac.risk.Risk;

import cn.Config;
import cn.Language;
import cn.Translator;
import cn.fendalix.CSVfile;
import cn.rallalin.Task;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;

/**  This is the class for getting the report data
 * 
 */
public class ReportHelper {

    /**
     * Base name shared by both files; task 17 gives "AC_RiskAnalysis_17".
     */
    public static String getFilename(int task_id) {
        return "AC_RiskAnalysis_" + task_id;
    }
    public static String getFilenameSelections(Task task) {
        // Task 17 gives "AC_RiskAnalysis_17_selections.csv".
        return getFilename(task.id) + "_selections.csv";
    }
    /**
     * Task 17 gives "AC_RiskAnalysis_17.csv", the file that Report.start writes rows into.
     */
    public static String getFilenameData(Task task) {
        return getFilename(task.id) + ".csv";
    }

    /**
     * Both full names are the short names prefixed with the report path and the platform
     * separator.
     */
    public static String getFilenameSelectionsFull (Task task) {
        return Config.getReportPath() + File.separator + getFilenameSelections(task);
    }
    public static String getFilenameDataFull (Task task) {
        return Config.getReportPath() + File.separator + getFilenameData(task);
    }

    // DATA STRUCTURE
    static String[] getHeaders (Settings params) {
        ArrayList<String> documentHeaders = new ArrayList<>();
        documentHeaders.add("No.");
        documentHeaders.add("Risk type");
        if (params.isSet("showRiskGroup")) {
            documentHeaders.add("Group");
        }
        documentHeaders.add("Risk ID");
        documentHeaders.add("Risk name");
        if (params.isSet("showRiskLevel")) {
            documentHeaders.add("Risk level");
        }
        if (params.isSet("showRiskSystemReaction")) {
            documentHeaders.add("System reaction");
        }
        if (params.isSet("showRiskApprover")) {
            documentHeaders.add("Approver");
        }
        if (params.isSet("showRiskMessage")) {
            documentHeaders.add("Message");
        }
        if (params.isSet("showRiskDescription")) {
            documentHeaders.add("Description");
        }
        if (params.isSet("showRiskMitigationDescription")) {
            documentHeaders.add("Mitigation description");
        }
        if (params.isSet("showRiskOrigin")) {
            documentHeaders.add("Origin");
        }
        // User columns are left out only when reportType is "roles" in any letter case.
        if (!params.getString("reportType").equalsIgnoreCase("roles")) {
            // User In case of user mode headline
            documentHeaders.add("User");
            // showUserNames adds two columns, last name and then first name.
            if (params.isSet("showUserNames")) {
                documentHeaders.add("Last name");
            }
            if (params.isSet("showUserNames")) {
                documentHeaders.add("First name");
            }
            if (params.isSet("showUserEmail")) {
                documentHeaders.add("E-mail");
            }
            if (params.isSet("showUserGroup")) {
                documentHeaders.add("User group");
            }
            if (params.isSet("showUserApprovedForRisk")) {
                documentHeaders.add("Approved");
            }
            if (params.isSet("showUserLockStatus")) {
                documentHeaders.add("Lock Status");
            }
        }
        documentHeaders.add("Role");
        documentHeaders.add("Composite");
        documentHeaders.add("Functionality");
        // Summary reports drop the functionality description and every column after Tcode/Service.
        if (!params.isSummary()) {
            if (params.isSet("showFuncDescription")) {
                documentHeaders.add("Functionality description");
            }
        }
        
        documentHeaders.add("Tcode/Service");
        if (!params.isSummary()) {
            if (params.isSet("showUserUsage")) {
                documentHeaders.add("Tcode Usage");
            }
            if (params.isSet("showTcodeDescription")) {
                documentHeaders.add("Tcode/Service description");
            }
            documentHeaders.add("Role details");
            documentHeaders.add("Activity details");
        }
        return documentHeaders.toArray(new String [0]);
    }

    /**
     * One static buffer is reused by every call. It is cleared at the start and copied into a new
     * array at the end, so a returned array is not changed by later calls.
     */
    private static final ArrayList<String> tmpLine = new ArrayList<>();
    static String [] createCurrentRuleLine (Violation entry, Translator translator, Settings params) {
        tmpLine.clear();
        // Left empty here; Report.output fills in the violation number.
        tmpLine.add("");//No
        Risk actualRule = Risk.getById(entry.ruleId);
        tmpLine.add(translator.getText(RiskUtils.riskTypeLookUp(actualRule.type)));
        if (params.isSet("showRiskGroup")) {
            // Groups with a positive id show their name as stored; otherwise the name goes through
            // the translator.
            tmpLine.add(actualRule.group_id > 0 ? actualRule.getGroup().name : translator.getText(actualRule.getGroup().name));
        }
        tmpLine.add(RiskUtils.formatId(actualRule.id));
        tmpLine.add(actualRule.name);
        if (params.isSet("showRiskLevel")) {
            tmpLine.add(translator.getText(actualRule.level));
        }
        if (params.isSet("showRiskSystemReaction")) {
            tmpLine.add(translator.getText(RiskUtils.warningLookUp(actualRule.warning)));
        }
        if (params.isSet("showRiskApprover")) {
            tmpLine.add(RiskUtils.getApproverAsText(actualRule));
        }
        if (params.isSet("showRiskMessage")) {
            tmpLine.add(translator.getText(RiskUtils.getMsgFromId(actualRule.text_response_id)));
        }
        if (params.isSet("showRiskDescription")) {
            tmpLine.add(actualRule.description);
        }
        if (params.isSet("showRiskMitigationDescription")) {
            tmpLine.add(actualRule.mitigation);
        }
        if (params.isSet("showRiskOrigin")) {
            tmpLine.add(actualRule.origin);
        }

        // User cells are added only for user reports, in the same order as the User block of
        // getHeaders.
        if (params.isUserReport()) {
            tmpLine.add(entry.user.username);
            if (params.isSet("showUserNames")) {
                tmpLine.add(entry.user.getLastName());
            }
            if (params.isSet("showUserNames")) {
                tmpLine.add(entry.user.getFirstName());
            }
            if (params.isSet("showUserEmail")) {
                tmpLine.add(entry.user.getEmail());
            }
            if (params.isSet("showUserGroup")) {
                tmpLine.add(entry.user.getUserGroup());
            }
            if (params.isSet("showUserApprovedForRisk")) {
                // "X" marks a user approved for this risk; otherwise the cell is empty.
                tmpLine.add(RiskUtils.isUserApprovedForRisk(actualRule.id, entry.user) ? "X" : "");
            }
            if (params.isSet("showUserLockStatus")) {
                tmpLine.add(entry.user.isLocked() ? translator.getText("Locked") : translator.getText("Not locked"));
            }
        }
        return tmpLine.toArray(new String [0]);
    }

    /**
     * Called only for Excel output, before the data file is opened. Each line holds a translated
     * label and a value; lines of two empty cells separate the blocks.
     */
    static void makeSelectionSheet (Translator translator, Task task, Settings params) {
        CSVfile selectionsCSV = new CSVfile(getFilenameSelections(task));
        // Dashboard reports show a translated "Dashboard" label where other reports show the task
        // id.
        if (params.isDashboardReport()) {
            // TODO: add the dashboard nice title somehow
            selectionsCSV.addLine(new String [] { translator.getText("Report id"), translator.getText("Dashboard")});
        } else {
            selectionsCSV.addLine(new String [] { translator.getText("Report id"), "" + task.id});
        }
        selectionsCSV.addLine(new String [] { translator.getText("Created"), new Timestamp(System.currentTimeMillis()).toString()});
        selectionsCSV.addLine(new String [] { translator.getText("Username"), task.username});
        selectionsCSV.addLine(new String [] { translator.getText("System"), params.getString("system")});
        selectionsCSV.addLine(new String [] { translator.getText("Client"), params.getString("client")});
        selectionsCSV.addLine(new String [] { translator.getText("Language"), Language.getLanguage(params.getString("language")).title});
        selectionsCSV.addLine(new String [] { "", ""});
        selectionsCSV.addLine(new String [] { translator.getText("Analysis"), translator.getText(params.getString("reportType"))}); 
        // The setting key "summeryOnly" is read as spelled.
        selectionsCSV.addLine(new String [] { translator.getText("Summary"), translator.getText(params.getString("summeryOnly"))});
        // Exclusion lines appear only when that exclusion is active.
        if (params.excludeUsersLocked()) {
            selectionsCSV.addLine(new String [] { translator.getText("Exclude locked users"), translator.getText(params.getString("excludeUsersLocked"))});
        }
        if (params.excludeUsersExpired()) {
            selectionsCSV.addLine(new String [] { translator.getText("Exclude expired users"), translator.getText(params.getString("excludeUsersExpired"))});
        }
        selectionsCSV.addLine(new String [] { "", ""});
        // A ruleType of "all" in any letter case shows a translated "All"; any other type is shown
        // by its looked-up, translated name.
        String text = params.getString("ruleType").equalsIgnoreCase("all") ? translator.getText("All") : translator.getText(RiskUtils.riskTypeLookUp(params.getString("ruleType")));
        selectionsCSV.addLine(new String [] { translator.getText("Risks"), text});
        // Each risk column that is shown is listed with an "X".
        if (params.isSet("showRiskGroup")) {
            selectionsCSV.addLine(new String [] { translator.getText("Group"), "X"});
        }
        if (params.isSet("showRiskLevel")) {
            selectionsCSV.addLine(new String [] { translator.getText("Risk level"), "X"});
        }
        if (params.isSet("showRiskSystemReaction")){
            selectionsCSV.addLine(new String [] { translator.getText("System reaction"), "X"});
        }
        if (params.isSet("showRiskApprover")) {
            selectionsCSV.addLine(new String [] { translator.getText("Approver"), "X"});
        }
        if (params.isSet("showRiskMessage")) {
            selectionsCSV.addLine(new String [] { translator.getText("Message"), "X"});
        }
        if (params.isSet("showRiskDescription")) {
            selectionsCSV.addLine(new String [] { translator.getText("Description"), "X"});
        }
        if (params.isSet("showRiskMitigationDescription")) {
            selectionsCSV.addLine(new String [] { translator.getText("Mitigation description"), "X"});
        }
        if (params.isSet("showRiskOrigin")) {
            selectionsCSV.addLine(new String [] { translator.getText("Origin"), "X"});
        }
        // The selections file is closed here, as it is separate from the data file that Report
        // keeps open.
        selectionsCSV.close();
    }
}
