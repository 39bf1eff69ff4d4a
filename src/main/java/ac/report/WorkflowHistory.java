/*
 * Runs the workflow history export for one system and client. main decodes the filter argument as
 * task parameters and passes on only its "filter" value. createFile uses CurrentWorkflows for the
 * workflow query and the user and role helpers, and runs one approval query per workflow row. The
 * connection and log are closed only after the file is saved.
 */
package ac.report;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Writes the workflow history: the workflows that the filter selects, read with the query and
 * helpers of CurrentWorkflows, with one row per approval entry.
 */
public class WorkflowHistory {
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        
        final String system     = myArgs.get("system");
        final String client     = myArgs.get("client");
        final String filename   = myArgs.get("filename");
        final String rawfilter  = myArgs.get("filter");
        final TaskParameters filters = new TaskParameters(
                Utils.decodeUrlValue(rawfilter));
        
        Log.log("Starting workflow history report for " + system + " / " + client + " " + filename + " with the params " + filters.toString());
        
        final Translator translator = Translator.getInstance(myArgs.get("language"));
        
        createFile(system, client, filters.getString("filter"), filename, translator);
        
        Log.log("Ending workflow history report for " + system + " / " + client + " " + filename);
        
        DB.close();
        Log.close();
    }
    
    /**
     * Builds a single "Data" sheet: each approval entry of a workflow (who approved or rejected,
     * and the comment) under the workflow's timestamp, admin, users, roles and status. A workflow
     * without approval entries gets one row with these two cells empty.
     */
    private static void createFile(String system, String client, String filter, String filename, Translator translator) {
        String[] headers = new String[] {"Timestamp", "Admin", "Users", "Roles", "Status", "Approver", "Comments"};
        
        // Runs once before the workflow query, ahead of the per-row legacy user and role lookups
        // in the loop.
        CurrentWorkflows.prepareLegacyUser(system, client);
        // Prepared once and rebound to each workflow's handle inside the loop.
        PreparedStatement psApprovals = DB.prepareStatement("SELECT `user`, comment FROM sod_workflow_approval WHERE handle = ?;");
        
        Spreadsheet excel = new Spreadsheet(translator);
        excel.addSheet("Data");
        excel.writeHeaders(headers);
        
        String statement = CurrentWorkflows.getStatement(system, client, filter);
        Log.log("Getting data from:\n" + statement);
        
        ResultSet rs = CurrentWorkflows.getData(statement, system, client);
        try {
            while (rs.next()) {
                String assignments_json = rs.getString("assignments_json");
                // A positive violation_id sends users and roles through the legacy lookups;
                // otherwise they are read from assignments_json.
                int legacyId = rs.getInt("violation_id");
                
                // copyOf pads the five cells to seven, leaving Approver and Comments null until an
                // approval fills them.
                String[] excelLine = Arrays.copyOf(new String[] {
                    rs.getString("timestamp"),
                    rs.getString("admin"),
                    legacyId > 0 ? CurrentWorkflows.getLegacyUser(legacyId) : CurrentWorkflows.extractUsers(assignments_json),
                    legacyId > 0 ? CurrentWorkflows.getLegacyRoles(legacyId, system, client) : CurrentWorkflows.extractRoles(assignments_json),
                    translator.getText(Utils.titleCase(rs.getString("status")))
                }, headers.length);
                
                psApprovals.setString(1, rs.getString("handle"));
                ResultSet approvals = DB.preparedStatementGetData(psApprovals);
                // isBeforeFirst is false only when there is no approval entry.
                if (!approvals.isBeforeFirst()) excel.writeRow(excelLine);
                while (approvals.next()) {
                    // The same array is rewritten for each approval, so these rows share the
                    // workflow cells and only the last two change.
                    excelLine[headers.length - 2] = approvals.getString("user");
                    excelLine[headers.length - 1] = approvals.getString("comment");
                    excel.writeRow(excelLine);
                }
            }
        } catch (SQLException e) {
            // Rows written before the error stay, and the file is still filtered, sized and saved
            // below.
            Log.log("WorkflowHistory failed to get data for report.");
            Log.logException(e);
        }
        
        Log.log("documents.ac.WorkflowHistory Adding autofilter");
        excel.addAutoFilter(headers.length);
        
        Log.log("documents.ac.WorkflowHistory Autosize columns");
        excel.autoSizeAllColumns(headers.length);
        
        excel.save(filename);
    }
}
