/*
 * Drives one risk-analysis run for a stored task. main loads the task's settings, opens a summary
 * or detailed report, loads the selected risks and their authorizations, and runs an AnalyzeEngine
 * over users or roles. A ReportListener hands each violation to the report. Subclasses implement
 * violationFound by filling currentLine and calling output() per row; output numbers, writes and
 * counts each row and signals when the Excel row limit is reached. start() must run before any
 * output because it creates the CSV file and the line buffer. The exit code tells how the run
 * ended.
 */
package ac.report.tools;

import ac.analysis.AnalyzeEngine;
import ac.analysis.Violation;
import ac.report.Settings;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public abstract class Report {

    protected Task task;
    protected Settings params;
    protected CSVfile csv;
    protected Translator translator;
    protected String [] headers;

    
    public static String getExecutionString() {
        return Config.getJavaStandardIncludes() + " ac/report/tools/Report ";
    }
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        // The task id comes from the "taskid" argument; the task's stored parameters decide
        // everything else.
        int task_id = myArgs.getInt("taskid");
        Task task = Task.getById(task_id);

        Settings params = new Settings(task.params);
        Report report;
        if (params.isSummary()) {
            report = new ReportSummary(task, params);
        } else {
            report = new ReportDetailed(task, params);
        }
        report.start();

        Log.log("Loading risks.");
        Risk [] risks = getRisks(params);

        for (Risk risk : risks) {
            Log.log(risk.id + " " + risk.name + " " + risk.type);
        }

        Log.log("Loading risk definitions.");
        for (Risk risk : risks) {
            risk.loadAuth();
        }

        ac.analysis.UserIterator userIterator;
        // User reports iterate real users; otherwise a RoleIterator supplies dummy users, so role
        // assignments go through the same engine.
        if (params.isUserReport()) {
            Log.log("Loading user iterator.");
            // User iterator
            userIterator = new UserIterator(params);
        } else {
            Log.log("Loading dummy users for role report.");
            userIterator = new RoleIterator(params);
        }

        Log.log("Creating engine and report listener.");
        AnalyzeEngine engine = new AnalyzeEngine(risks, userIterator);
        ReportListener listener = new ReportListener(task, report);
        engine.addListener(listener);

        Log.log("Starting analysis.");
        AnalyzeEngine.startAnalysis(engine);
        Log.log("Finished analysis.");

        // Exit codes: 2 when an Excel report reached the row limit, 3 when the engine flagged low
        // memory, 0 otherwise; getRisks exits with 1 if the rule query fails. The Excel check runs
        // first, so a run that hit both limits exits with 2.
        report.close();
        DB.close();
        Log.close();
        // MAX_ROWS is the same limit output() uses, so hitting it here means rows were cut off.
        if (report.params.isExcel() && report.currentRows >= Spreadsheet.MAX_ROWS) {
            System.exit(2);
        }
        if (engine.lowMemory) {
            System.exit(3);
        }
        System.exit(0);
    }

    public abstract boolean violationFound (Violation v);
    /**
     * Number of the current violation, written into column 0 of each of its rows.
     */
    protected int currentNo = 0;
    /** Rows output so far; one violation may take several. */
    protected int currentRows = 0;
    /**
     * A single reusable row buffer, sized to the header count.
     */
    protected CSVline currentLine;
    /**
     * In Excel mode the selections sheet is written first. Header texts are translated in place,
     * so afterwards the headers array holds the translated names.
     */
    protected void start() {
        if (params.isExcel()) {
            ReportHelper.makeSelectionSheet(translator, task, params);
        }
        csv = new CSVfile(ReportHelper.getFilenameData(task));
        headers = ReportHelper.getHeaders(params);
        for (int i = 0; i < headers.length; ++i) headers[i] = translator.getText(headers[i]);
        csv.addLine(headers);
        currentLine = new CSVline(csv, headers.length);
    }
    protected void continued(){
         csv = new CSVfile(ReportHelper.getFilenameData(task));
         headers = ReportHelper.getHeaders(params);
        currentLine = new CSVline(csv, headers.length);
        currentNo=42;
    }

    public void close () {
        csv.close();
    }

    /**
     * Column 0 gets the violation number, so all rows of one violation share it. Returns false
     * once an Excel report has written MAX_ROWS rows; the very row that brings currentRows up to
     * MAX_ROWS already returns false. Callers pass this back as the result of violationFound.
     * Non-Excel reports never stop here.
     */
    protected boolean output() {
        currentLine.set(0,currentNo+"");
        currentLine.write(true);
        currentLine.reset();
        currentRows++;
        if (params.isExcel()) {
            return currentRows < Spreadsheet.MAX_ROWS;
        } else {
            return true;
        }
    }

    /**
     * Explicit "rule" ids take precedence; they are parsed as base-10 integers, and a non-numeric
     * id throws NumberFormatException. When none are given, all active rules of the system and
     * client are read, narrowed to one rule_type unless ruleType is "all" in any letter case.
     */
    private static Risk [] getRisks(TaskParameters params) {
        String system = params.getString("system");
        String client = params.getString("client");

        int [] ids;
        // Get selected rules
        String[] risk_ids = params.getStringArray("rule");
        if (risk_ids.length > 0) { //only if rules should be added
            ids = new int[risk_ids.length];
            for (int i = 0; i < risk_ids.length; ++i) {
                ids[i] = Integer.parseInt(risk_ids[i] , 10);
            }
        } else {
            // add all the active rules
            String sql = "SELECT id FROM sod_rule WHERE `system` = ? AND `client` = ? AND `status` = 'Active' ";
            boolean allTypes = params.getString("ruleType").equalsIgnoreCase("all");
            if (!allTypes) {
                sql += " AND rule_type = ? ";
            }

            // add ids to id's list
            ArrayList<Integer> idList = new ArrayList<>();
            try {
                PreparedStatement ps = DB.prepareStatement(sql);
                ps.setString(1, system);
                ps.setString(2, client);
                // The third placeholder exists only when the type filter was appended, so it is
                // bound under the same condition.
                if (!allTypes) {
                    ps.setString(3, params.getString("ruleType"));
                }
                ResultSet rs = DB.preparedStatementGetData(ps);
                while (rs.next()) {
                    idList.add(rs.getInt(1));
                }
            } catch (SQLException e) {
                Log.log("AC_Report failed to get users from DB.");
                Log.logException(e);
                System.exit(1);
            }
            ids = new int[idList.size()];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = idList.get(i);
            }
        }
        return Risk.getListFromIds(ids);
    }
}
