/*
 * Builds one tabular report for a task and writes it to a file. The static entry point constructs
 * an instance, which reads the report type, language and project list from the task's parameters.
 * It then picks one of five SQL builders by the numeric "id" parameter and hands the finished
 * statement to Spreadsheet, which writes either an .xlsx or a .csv file. The project list is
 * escaped and joined once in the constructor and stored in a field that every builder splices into
 * an IN clause. Column headers and status labels pass through the translator, so the output
 * headings follow the requested language.
 */
package apm.report;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.fendalix.Spreadsheet;
import cn.rallalin.Task;

import java.io.File;

public class Report {
    private Task task;
    private TaskParameters params;
    /**
     * Chosen once from the "language" parameter; every builder uses it to label columns, so it
     * must be set before any statement is built.
     */
    private Translator translator;

    /**
     * Builds the report synchronously and returns the outcome; false means either an unknown
     * report id or a failed file write, and callers cannot tell the two apart.
     */
    public static boolean doReport(Task task) {
        final Report report = new Report(task);
        report.createReport();
        return report.success;
    }

    /**
     * Starts true and is overwritten only by the unknown-type branch or by the writer's return
     * value in createReport.
     */
    private boolean success = true;

    /**
     * Values of the "id" task parameter; each selects one statement builder in createReport's
     * switch.
     */
    private static final int Project_Status = 1;
    private static final int Project_Issue_details = 2;
    private static final int Project_Issue_similar = 3;
    private static final int Test_user = 4;
    private static final int Test_overview = 5;

    /**
     * The constructor assigns the fields in dependency order: params is derived from the task, and
     * both translator and projects are derived from params.
     */
    private Report(Task task) {
        this.task = task;
        this.params = new TaskParameters(this.task.params);
        translator = Translator.getInstance(params.getString("language"));
        String[] projs = params.getStringArray("projects");
        // Escape project names, they are placed inside quoted SQL literals
        String[] escaped = new String[projs.length];
        // Doubles each backslash and each single quote, so O'Brien becomes O''Brien; a null entry
        // stays null.
        for (int i = 0; i < projs.length; i++) {
            escaped[i] = projs[i] == null ? null : projs[i].replace("\\", "\\\\").replace("'", "''");
        }
        // Joining {"A", "B"} gives A','B, which the builders wrap as IN ('A','B'); a null entry is
        // joined as the text null by String.join.
        projects = String.join("','", escaped);
    }

    /**
     * Chooses the statement and its untranslated title, derives the file name from the task id and
     * output format, then lets Spreadsheet run the statement and write the file, storing its
     * result in success.
     */
    private void createReport() {
        String statement = "";
        String title = "";
        // Any value other than 1 to 5 reaches the default branch, which logs the value and returns
        // before any file is named or written.
        int reportType = params.getInt("id");
        switch (reportType) {
            case Project_Status:
                statement = getProjectStatus();
                title = "Project status";
                break;
            case Project_Issue_details:
                // Raises the session's GROUP_CONCAT length limit before the two issue reports,
                // whose optional Comments column joins many comments into one cell; MySQL
                // truncates at this limit otherwise. It is issued even when no comments are
                // requested.
                DB.update("SET group_concat_max_len=100000;");
                statement = getIssueDetails();
                title = "Issue details";
                break;
            case Project_Issue_similar:
                DB.update("SET group_concat_max_len=100000;");
                statement = getIssueSimilar();
                title = "Similar issues";
                break;
            case Test_user:
                statement = getTestUser();
                title = "Test user";
                break;
            case Test_overview:
                statement = getTestOverview();
                title = "Test overview";
                break;
            // Leaves success false and writes no file.
            default:
                Log.log("No such report type in apm reports: " + reportType);
                success = false;
                return;
        }
        // The extension chosen here also picks the writer further down, so the two must stay in
        // step.
        String format = params.isExcel() ? ".xlsx" : ".csv";
        // For task id 42 with Excel selected this yields <report path>/APM_report_42.xlsx; a rerun
        // of the same task writes to the same name.
        String filename = Config.getReportPath() + File.separator + "APM_report_" + task.id + format;
        Log.log(filename + "\n" + title + "\n" + statement);
        // Only the Excel writer receives the translated title; the CSV writer gets just the file
        // name and statement.
        if (format.equalsIgnoreCase(".xlsx")) {
            Log.log("Trying to create Excel file from:\n" + statement);
            success = Spreadsheet.ExcelFromStatement(filename, statement, translator.getText(title));
        }
        else {
            Log.log("Trying to create CSV file from:\n" + statement);
            success = Spreadsheet.CSVFromStatement(filename, statement);
        }
    }

    /**
     * Already quoted and comma-joined by the constructor; builders must place it between single
     * quotes, as in IN ('...').
     */
    private String projects;

    /**
     * Produces one row per project and role. The innermost query gives each tcode of a role a stat
     * code, 4 when the role has no tcode, 2 accepted, 3 notaccepted, 1 when hits is positive and 0
     * otherwise. The middle query counts these per project and role, and the first and latest
     * execution times come from correlated subqueries over the trace table.
     */
    private String getProjectStatus() {
        Log.log("Statement getProjectStatus");
        // Stat 4 maps to NULL, which SUM skips, and COUNT(tcode) ignores the NULL tcode, so a role
        // without tcodes shows zero counts rather than one phantom row. With 10 tcodes, 3 accepted
        // and 1 rejected, % Completed is FLOOR(100*4/10) = 40; when ST is 0 MySQL returns NULL for
        // the division. Roles matching '/APPLISOL/%' are excluded.
        String statement = "SELECT b.proj_name AS `"+translator.getText("Project")+"`, rolle AS `"+translator.getText("Role")+"`, "
                + "(SELECT MIN(datetime) FROM cehior_auth_proj_test_rolle_use ru \t\t"
                + "JOIN trace_tcodes_header tr ON ru.proj_name = tr.project AND ru.bruger = tr.user AND ru.tcode = tr.tcode \t\t"
                + "WHERE ru.proj_name = b.proj_name AND ru.rolle = b.rolle ) AS `"+translator.getText("First execution")+"`, "
                + "(SELECT MAX(datetime) FROM cehior_auth_proj_test_rolle_use ru \t\t"
                + "JOIN trace_tcodes_header tr ON ru.proj_name = tr.project AND ru.bruger = tr.user AND ru.tcode = tr.tcode \t\t"
                + "WHERE ru.proj_name = b.proj_name AND ru.rolle = b.rolle ) AS `"+translator.getText("Latest execution")+"`, "
                + "ST AS `"+translator.getText("Tcodes total")+"`, S0 AS `"+translator.getText("Tcodes not started")+"`, S1 AS `"+translator.getText("Tcodes started")+"`, "
                + "S3 AS `"+translator.getText("Tcodes rejected")+"`, S2 AS `"+translator.getText("Tcodes accepted")+"`, FLOOR(100*(S2+S3)/ST) AS `"+translator.getText("% Completed")+"`,"
                + " `system` AS `"+translator.getText("System")+"`, `client` AS `"+translator.getText("Client")+"` "
                + "FROM ( \tSELECT proj_name, rolle, \t\tCOUNT(tcode) as ST, \t\t"
                + "SUM(CASE stat WHEN 4 THEN NULL WHEN 0 THEN 1 ELSE 0 END) as S0, \t\t"
                + "SUM(CASE stat WHEN 4 THEN NULL WHEN 1 THEN 1 ELSE 0 END) as S1, \t\t"
                + "SUM(CASE stat WHEN 4 THEN NULL WHEN 2 THEN 1 ELSE 0 END) as S2, \t\t"
                + "SUM(CASE stat WHEN 4 THEN NULL WHEN 3 THEN 1 ELSE 0 END) as S3, \t\t`system`, `client` "
                + "FROM ( \tSELECT cehior_auth_proj_test_roller.proj_name, \t\tcehior_auth_proj_test_roller.system, \t\t"
                + "cehior_auth_proj_test_roller.client, bruger, \t\tcehior_auth_proj_test_roller.rolle, tcode, \t\t"
                + "IF(tcode IS NULL, 4, IF(test_stat='accepted',2, IF(test_stat='notaccepted',3, IF(hits>0,1,0)))) AS stat "
                + "\tFROM cehior_auth_proj_test_roller \t\t"
                + "LEFT JOIN cehior_auth_proj_test_rolle_use ON \t\t\t"
                + "cehior_auth_proj_test_rolle_use.proj_name = cehior_auth_proj_test_roller.proj_name AND \t\t\t"
                + "cehior_auth_proj_test_rolle_use.rolle = cehior_auth_proj_test_roller.rolle "
                + "\tWHERE \t\tcehior_auth_proj_test_roller.proj_name IN ('" + projects + "') AND "
                + "\t\tcehior_auth_proj_test_roller.rolle NOT LIKE '/APPLISOL/%' "
                + "\tGROUP BY proj_name, `system`, client, bruger, rolle, tcode "
                + "\tORDER BY proj_name, `system`, client, bruger, rolle ) a "
                + "GROUP BY proj_name, rolle ) b ";
        return statement;
    }

    /**
     * Lists issues of the selected projects with one row per object value of an issue, so an issue
     * with three object values gives three rows and one with none gives a single row with empty
     * object columns.
     */
    private String getIssueDetails() {
        Log.log("Statement getIssueDetails");
        String statement = "SELECT p.proj_name AS `"+translator.getText("Project")+"`, \n";
        // The Description column is added only when the parameter is exactly "X"; the same rule
        // gates the Comments column below.
        statement += (params.getString("Description").equals("X") ? " o.description AS `"+translator.getText("Description")+"`, \n" : "");
        // The timestamp joins dato and tid and parses them with the pattern %Y%m%d %H%i%s. The
        // status CASE maps the five known codes to translated labels, and any other code yields
        // NULL.
        statement += "\t\tSTR_TO_DATE(CONCAT(o.dato, ' ', o.tid), '%Y%m%d %H%i%s') AS `"+translator.getText("Timestamp")+"`, " +
                "\n\t\to.responsible AS `"+translator.getText("Responsible")+"`, " +
                "\n\t\tr.description AS `"+translator.getText("Responsible text")+"`," +
                "\n\t\to.tcode AS `"+translator.getText("Tcode")+"`, " +
                "\n\t\to.object AS `"+translator.getText("Object")+"`, " +
                "\n     o.felt AS `"+translator.getText("Field")+"`, " +
                "\n     o.value AS `"+translator.getText("Value")+"`, " +
                "\n\t\tCASE o.status " +
                "\t\t\tWHEN 'new' THEN '"+translator.getText("New")+"'" +
                "\t\t\tWHEN 'analyze' THEN '"+translator.getText("Analysis")+"'" +
                "\t\t\tWHEN 'solved' THEN '"+translator.getText("Solved")+"'" +
                "\t\t\tWHEN 'rejected' THEN '"+translator.getText("Rejected")+"'" +
                "\t\t\tWHEN 'in_test' THEN '"+translator.getText("Test")+"'" +
                "\t\tEND AS `"+translator.getText("Status")+"`, " +
                "\n\t\to.serial_no AS `"+translator.getText("Issue")+"`, " +
                "\n\t\to.container AS `"+translator.getText("T.C.")+"`, " +
                "\n\t\to.user AS `"+translator.getText("Username")+"`, " +
                "\n\t\to.fornavn AS `"+translator.getText("First name")+"`, " +
                "\n\t\to.efternavn AS `"+translator.getText("Last name")+"` \n";
        // The optional comment column starts with a comma because it follows the last fixed
        // column; each comment is rendered as timestamp, user and text, joined by a space and the
        // platform line separator. Its inner JOIN drops events that have no comment row.
        if (params.getString("Comments").equals("X")) {
            statement += (", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', issue_comment.comment) SEPARATOR ' "
                    + System.lineSeparator()
                    + "') \t\tFROM issue_event \t\tJOIN issue_comment ON issue_comment.issue_event_id = issue_event.id \t\tWHERE issue_event.issue_id = o.unikid \t\tORDER BY `timestamp` DESC \t) AS `"+translator.getText("Comments")+"` \n");
        }
        // An issue is tied to a project only when project name, system and client match and its
        // date lies within the project's start and end dates. Because the WHERE clause then
        // filters on p.proj_name, issues that match no listed project drop out. Only headers whose
        // source is original or crm are read, and sorting uses the translated Timestamp alias.
        statement += "FROM ( " +
                "\n\t\tSELECT c.*, d.object, d.felt, d.value FROM ( " +
                " \n\t\t\tSELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, `system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, description, proj_name \t\t\tFROM cehior_auth_header " +
                "\n\t\t\tWHERE source IN ('original', 'crm') " +
                "\n\t\t) AS c " +
                "\n\t\tLEFT OUTER JOIN ( " +
                "\n\t\t\tSELECT unikid, object, felt, `value` " +
                "\n\t\t\tFROM cehior_auth_obj_value " +
                "\n\t\t) AS d " +
                "\t\tON c.unikid = d.unikid " +
                "\n\t) AS o " +
                "\n\tLEFT OUTER JOIN (  " +
                "\n\t\tSELECT p.proj_name, p.system, p.client, p.start_date, p.end_date " +
                "\n\t\tFROM cehior_auth_proj_header as p  " +
                "\n\t) AS p " +
                "\n\tON p.proj_name=o.proj_name AND p.system=o.system AND p.client=o.client AND p.start_date<=DATE(o.dato) AND DATE(o.dato)<=p.end_date " +
                "\n\tLEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible " +
                "\nWHERE p.proj_name IN ('"+projects+"') " +
                "\nORDER BY p.proj_name ASC, `"+translator.getText("Timestamp")+"` DESC, o.serial_no DESC;";
        return statement;
    }

    /**
     * Lists the same issue and object value rows as the detail report, without the source filter
     * and with master, system and client columns. The sort on tcode, object, serial number, field
     * and value places issues sharing a tcode and object next to each other.
     */
    private String getIssueSimilar() {
        Log.log("Statement getIssueSimilar");
        // The Project header here is a fixed backtick alias rather than a translated text.
        String statement = "SELECT p.proj_name AS `Project`, \n";
        statement += (params.getString("Description").equals("X") ? " o.description AS `"+translator.getText("Description")+"`, \n" : "");
        statement += "\to.tcode AS `"+translator.getText("Tcode/Service")+"`, \n" +
                "\t\t\to.object AS `"+translator.getText("Object")+"`, \n" +
                "\t\t\to.field AS `"+translator.getText("Field")+"`, \n" +
                "\t\t\to.value AS `"+translator.getText("Value")+"`, \n" +
                "\t\t\to.serial_no AS `"+translator.getText("Issue")+"`, \n" +
                "\t\t\to.extissueno AS `"+translator.getText("Ext. issue no.")+"`, \n" +
                "\t\t\to.user AS `"+translator.getText("User")+"`, \n" +
                "\t\t\to.fornavn AS `"+translator.getText("First name")+"`, \n" +
                "\t\t\to.efternavn AS `"+translator.getText("Last name")+"`,\n" +
                "\t\t\tCASE o.status " +
                "\t\t\t\tWHEN 'new' THEN '"+translator.getText("New")+"'" +
                "\t\t\t\tWHEN 'analyze' THEN '"+translator.getText("Analysis")+"'" +
                "\t\t\t\tWHEN 'solved' THEN '"+translator.getText("Solved")+"'" +
                "\t\t\t\tWHEN 'rejected' THEN '"+translator.getText("Rejected")+"'" +
                "\t\t\t\tWHEN 'in_test' THEN '"+translator.getText("Test")+"'" +
                "\t\t\tEND AS `"+translator.getText("Status")+"`, " +
                "\t\t\to.responsible AS `"+translator.getText("Responsible")+"`," +
                "\n\t\t\tr.description AS `"+translator.getText("Responsible text")+"`," +
                "\n\t\t\to.master AS `"+translator.getText("Master")+"`," +
                "\n\t\t\to.system AS `"+translator.getText("System")+"`, " +
                "\n\t\t\to.client AS `"+translator.getText("Client")+"` " +
                "\n";
        // Unlike the detail report this uses a LEFT JOIN, so events without a comment are kept;
        // CONCAT with a NULL comment gives NULL, which GROUP_CONCAT leaves out.
        if (params.getString("Comments").equals("X")) {
            statement += ", (SELECT GROUP_CONCAT(CONCAT(issue_event.timestamp, ' ', issue_event.user, ': ', issue_comment.comment) SEPARATOR '"
                    + System.lineSeparator()
                    + "') \t\tFROM issue_event \t\tLEFT JOIN issue_comment ON issue_comment.issue_event_id = issue_event.id \t\tWHERE issue_event.issue_id = o.unikid \t\tORDER BY `timestamp` DESC \t) AS `"+translator.getText("Comments")+"` \n";
        }
        // The object value subquery renames felt to field, which the outer columns and the ORDER
        // BY refer to. Project matching and filtering work exactly as in the detail report.
        statement += "FROM ( \tSELECT c.*, d.object, d.field, d.value \n" +
                "\tFROM ( \n" +
                "\t\tSELECT unikid, serial_no, class, user, titel, fornavn, efternavn, dato, tid, `system`, client, status, container, testcase, testcasestep, trin, responsible, extissueno, tcode, master, description, proj_name \n" +
                "\t\tFROM cehior_auth_header \n" +
                "\t) AS c \n" +
                "\tLEFT OUTER JOIN ( \n" +
                "\t\tSELECT unikid, object, felt field, value FROM cehior_auth_obj_value \n" +
                "\t) AS d ON c.unikid = d.unikid \n" +
                ") AS o \n" +
                "LEFT OUTER JOIN ( \n" +
                "\tSELECT p.proj_name, p.system, p.client, p.start_date, p.end_date \n" +
                "\tFROM cehior_auth_proj_header as p \n" +
                ") AS p ON p.proj_name=o.proj_name AND p.system=o.system AND p.client=o.client AND p.start_date<=DATE(o.dato) AND DATE(o.dato)<=p.end_date \n" +
                "LEFT JOIN cehior_auth_resp AS r ON r.responsible = o.responsible \n" +
                "WHERE p.proj_name IN ('"+projects+"') \nORDER BY o.tcode, o.object, o.serial_no, o.field, o.value ;";
        return statement;
    }

    /**
     * Lists one row per test user, role and tcode flagged test='X' for the role in the selected
     * projects. It joins the user's names and the matching usage row on project, system, client,
     * user, role and tcode.
     */
    private String getTestUser() {
        Log.log("Statement getTestUser");
        // Status checks accepted first, then notaccepted, then hits=0 for Not started; any other
        // case is Started. The Dynpros column shows the raw hits value.
        String statement = "SELECT a.proj_name AS `"+translator.getText("Project")+"`, \ta.user `"+translator.getText("User")+"`, " +
                "\tfirst_name AS `"+translator.getText("First name")+"`, " +
                "\tlast_name AS `"+translator.getText("Last name")+"`, \ta.rolle AS `"+translator.getText("Role")+"`,  \tb.tcode AS `"+translator.getText("Tcode/Service")+"`, " +
                "\tIF(test_stat='accepted','"+translator.getText("Accepted")+"',  \t\tIF(test_stat='notaccepted','"+translator.getText("Rejected")+"',  \t\t\tIF(hits=0,'"+translator.getText("Not started")+"','"+translator.getText("Started")+"') \t\t) \t) AS `"+translator.getText("Status")+"`, " +
                "\thits AS `"+translator.getText("Dynpros")+"`, \ta.system AS `"+translator.getText("System")+"`,  " +
                "\ta.client AS `"+translator.getText("Client")+"` " +
                "FROM cehior_auth_proj_test_roller AS a  " +
                "\tINNER JOIN cehior_auth_proj_roller_tcode AS b \t\t" +
                "ON a.proj_name=b.proj_name AND a.system=b.system AND a.client=b.client AND a.rolle=b.rolle " +
                "\tLEFT JOIN cehior_auth_proj_test_user AS c \t\t" +
                "ON a.proj_name=c.proj_name AND a.system=c.system AND a.client=c.client AND a.user=c.test_user " +
                "\tLEFT JOIN cehior_auth_proj_test_rolle_use AS d \t\t" +
                "ON a.proj_name=d.proj_name AND a.system=d.system AND a.client=d.client AND a.user=d.bruger AND a.rolle=d.rolle AND b.tcode = d.tcode " +
                "WHERE \ta.proj_name IN ('"+projects+"') AND \ta.rolle NOT LIKE '/APPLISOL/%' AND \tb.test='X' " +
                "ORDER BY a.proj_name, a.system, a.client, a.user, a.rolle, b.tcode ";
        return statement;
    }

    /**
     * Summarises progress per project, user and role. The inner query gives each used tcode a stat
     * of 0 to 3 and counts them per user and role, and the outer query attaches these counts and
     * the user's names and initial password to every role assignment.
     */
    private String getTestOverview() {
        Log.log("Statement getTestOverview");
        // There is no stat 4 here, because counts come only from usage rows; a role without usage
        // rows gets NULL counts through the LEFT JOIN, and a NULL or zero ST makes % Completed
        // NULL. The project filter is applied both inside the aggregate and on the outer role
        // table.
        String statement = "SELECT " +
                "\t\ta.proj_name AS `"+translator.getText("Project")+"`, " +
                "\n\t\ta.user AS `"+translator.getText("User")+"`," +
                "\n\t\tb.first_name AS `"+translator.getText("First name")+"`," +
                "\n\t\tb.last_name AS `"+translator.getText("Last name")+"`," +
                "\n\t\tb.pw AS `"+translator.getText("Initial password")+"`," +
                "\n\t\ta.rolle AS `"+translator.getText("Role")+"`," +
                "\n\t\tST AS `"+translator.getText("Tcodes total")+"`, " +
                "\n\t\tS0 AS `"+translator.getText("Tcodes not started")+"`, " +
                "\n\t\tS1 AS `"+translator.getText("Tcodes started")+"`, " +
                "\n\t\tS3 AS `"+translator.getText("Tcodes rejected")+"`, " +
                "\n\t\tS2 AS `"+translator.getText("Tcodes accepted")+"`, " +
                "\n\t\tFLOOR(100*(S2+S3)/ST) AS `"+translator.getText("% Completed")+"`," +
                "\n\t\ta.system AS `"+translator.getText("System")+"`, " +
                "\n\t\ta.client AS `"+translator.getText("Client")+"` " +
                "\n\tFROM cehior_auth_proj_test_roller AS a" +
                "\n\t\tLEFT JOIN cehior_auth_proj_test_user AS b" +
                "\n\t\t\tON a.proj_name=b.proj_name AND a.system=b.system AND a.client=b.client AND a.user=b.test_user" +
                "\n\t\tLEFT JOIN (SELECT proj_name, `system`, client, bruger, rolle," +
                "\n\t\t\tCOUNT(tcode) as ST," +
                "\n\t\t\tSUM(CASE stat WHEN 0 THEN 1 ELSE 0 END) as S0," +
                "\n\t\t\tSUM(CASE stat WHEN 1 THEN 1 ELSE 0 END) as S1," +
                "\n\t\t\tSUM(CASE stat WHEN 2 THEN 1 ELSE 0 END) as S2," +
                "\n\t\t\tSUM(CASE stat WHEN 3 THEN 1 ELSE 0 END) as S3" +
                "\n\t\tFROM (SELECT proj_name, `system`, client, bruger, rolle, tcode,  " +
                "\t\t\tif(test_stat='accepted',2,if(test_stat='notaccepted',3,if(hits=0,0,1))) stat " +
                "\t\t\tFROM cehior_auth_proj_test_rolle_use" +
                "\n\t\t\tWHERE proj_name in ('"+projects+"')" +
                "\n\t\t\tGROUP BY proj_name, `system`, client, bruger, rolle, tcode" +
                " \t\t\tORDER BY proj_name, `system`, client, bruger, rolle " +
                "\t\t) AS c " +
                "\t\tGROUP BY proj_name, `system`, client, bruger, rolle " +
                "\t) AS d ON" +
                "\t\t\td.proj_name = a.proj_name AND d.system = a.system AND d.client = a.client AND d.bruger = a.user AND d.rolle = a.rolle " +
                "WHERE a.proj_name in ('"+projects+"') AND a.rolle NOT LIKE '/APPLISOL/%'" +
                "\nORDER BY a.proj_name, a.system, a.client, a.user, a.rolle ;";
        return statement;
    }
}
