/*
 * Exports the preventive checks of one system and client to a spreadsheet: one row per check, or,
 * with filterDetails set, one row per entry of its details. main decodes the filter parameters,
 * which also carry the file name and language. Its exit code gives the outcome: 0 when complete, 2
 * when the spreadsheet cut the rows short, 1 after a database failure. getStatement builds the SQL
 * with the WHERE text from getStatementFilter, and createFile binds the values from
 * getStatementFilterValues. Both test the same filters in the same order, so each placeholder gets
 * its value.
 */
package ac.report;

import ac.report.tools.PreventiveCheckDetails;
import ac.report.tools.WorkflowUtils;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;
import cn.fendalix.Spreadsheet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PreventiveCheckLog {
  
  public static void main(String[] args){
    
    Arguments myArgs =  Arguments.handle(args);
    
    String system = myArgs.get("system");
    String client = myArgs.get("client");
    String rawfilter = myArgs.get("filter");
    Log.log(rawfilter);
    TaskParameters filters = rawfilter!=null ? new TaskParameters(Utils.decodeUrlValue(rawfilter)) : null;
    
    String filename = Config.getReportPath() + filters.getString("filename");
    Translator translator = Translator.getInstance(filters.getString("language"));
    
    Log.log("Starting preventive check log report for "+ system +" / "+ client + " " + filename + " with the params "+ filters.toString());
    
    boolean notPartial = createFile(system, client, filters, filename, translator);
    
    Log.log("Ending preventive check log report for "+ system +" / "+ client + " " + filename);
    
    DB.close();
    Log.close();
    
    if (notPartial) System.exit(0);
    else System.exit(2);
  }
  
  private static boolean createFile(String system, String client, TaskParameters filters, String filename, Translator translator){
    
    // Only the presence of filterDetails counts, not its value.
    boolean details = filters!=null ? filters.isSet("filterDetails") : false;
    
    if (details) Log.log("Starting preventive check log report with details.");
    else Log.log("Starting preventive check log report with NO details.");
    
    String[] headers = details ?
      new String[]{"Timestamp", "Admin", "Completed", "Action", "Action time", "Status", "Approved", "Risk ID", "Risk", "Username", "Approvers"} :
      new String[]{"Timestamp", "Admin", "Completed", "Action", "Action time", "Status", "Username", "Approvers"};
    
    Spreadsheet excel = new Spreadsheet(translator);
    
    excel.addSheet("Data");
    excel.writeHeaders(headers);
    
    String statement = getStatement(system, client, filters, details);
    
    Log.log("Getting data from:\n" + statement);
    
    boolean moreRowsAvailable = true;
    PreparedStatement ps = DB.prepareStatement(statement);
    try {
      // Values bind from parameter 1 upward in list order. The new-risk condition is literal text
      // and adds no value.
      ArrayList<String> values = filters == null ? new ArrayList<String>() : getStatementFilterValues(system, client, filters);
      for (int i = 0; i < values.size(); i++) {
        ps.setString(i + 1, values.get(i));
      }
      ResultSet rs = DB.preparedStatementGetData(ps);
      // moreRowsAvailable turns false once writeRow refuses a row; later rows are then skipped and
      // the loop ends.
      while(rs.next() && moreRowsAvailable) {
        
        String handle = rs.getString("handle");
        String action = rs.getString("action")!=null ? rs.getString("action") : "";
        // Only workflow actions get a status, looked up by handle through WorkflowUtils. Only they
        // get Yes or No in the Approved column.
        String status = action.equals("workflow") ? translator.getText(WorkflowUtils.getStatusText(WorkflowUtils.getStatus(handle))) : "";
        
        if (details) {
          PreventiveCheckDetails[] pcds = PreventiveCheckDetails.getPreventiveCheckDetails(handle, system, client);
          // A check with no details writes no row at all.
          if (pcds!=null) {
            for (PreventiveCheckDetails pcd : pcds) {
              String[] excelLine = new String[]{
                rs.getString("timestamp"),
                rs.getString("username"),
                rs.getString("analysis_complete"),
                translator.getText(action),
                rs.getString("action_ts"),
                status,
                !action.equals("workflow") ? "" : (pcd.approved ? translator.getText("Yes") : translator.getText("No")),
                pcd.risk_ids,
                pcd.risks,
                pcd.usernames,
                pcd.approvers
              };
              if (moreRowsAvailable) moreRowsAvailable = excel.writeRow(excelLine);
            }
          }
        } else {
          PreventiveCheckDetails pcd = PreventiveCheckDetails.getPreventiveCheckDetailsSummary(handle, system, client);
          String[] excelLine = new String[]{
            rs.getString("timestamp"),
            rs.getString("username"),
            rs.getString("analysis_complete"),
            translator.getText(action),
            rs.getString("action_ts"),
            status,
            pcd.usernames,
            pcd.approvers
          };
          if (moreRowsAvailable) moreRowsAvailable = excel.writeRow(excelLine);
        }
      }
    }
    catch (SQLException e) {
      Log.log("documents.ac.PreventiveCheckLog was not able to work with results.");
      Log.logException(e);
      // Exits before saving, so this run writes no file.
      System.exit(1);
    }
    
    if (!moreRowsAvailable) {
      Log.log("documents.ac.PreventiveCheckLog ran out of space in Excel file - results are partial.");
      // Marks the cut in the file itself; the return value of this write is not checked.
      excel.writeRow(new String[] {"There may be more results that cannot be shown due to Excel limitations."});
    }
    Log.log("documents.ac.PreventiveCheckLog Adding autofilter");
    excel.addAutoFilter(headers.length);
    
    Log.log("documents.ac.PreventiveCheckLog Autosize columns");
    excel.autoSizeAllColumns(headers.length);
    
    excel.save(filename);
    
    return moreRowsAvailable;
  }
  
  /**
   * The default is a RIGHT JOIN to the violation table of system and client, so each violation row
   * comes with its check. filterShowOnly "all" switches to a LEFT JOIN, which also keeps checks
   * without violations. DISTINCT folds rows that the join repeats.
   */
  private static String getStatement(String system, String client, TaskParameters filters, boolean details){
  
    String filter = (filters == null ? "" : getStatementFilter(system, client, filters));
    Log.log("ac.report.documents.PreventiveCheckLog getStatement filter: " + filter);
    String statement = 
        "SELECT DISTINCT sod_preventive_check.handle,\n" +
        "sod_preventive_check.timestamp,\n" +
        "`system`,\n" +
        "`client`,\n" +
        "sod_preventive_check.username,\n" +
        "sod_preventive_check.analysis_complete,\n" +
        "sod_preventive_check.action,\n" +
        "sod_preventive_check.action_ts,\n" +
        "sod_preventive_check.assignments_json \n" +
        "FROM sod_preventive_check ";
    
    String spcv = getTablenameViolation(system, client);
    
    String join = "\nRIGHT ";
    if (filters != null && filters.isSet("filterShowOnly") && filters.getString("filterShowOnly").equalsIgnoreCase("all")) {
      join = "\nLEFT ";
    }
    
    statement += 
      join + 
      "JOIN `" + spcv + "` " + 
      "ON " + spcv + ".handle = sod_preventive_check.handle " +
      "\n" +
      filter + 
      "ORDER BY timestamp DESC\n" +
      "LIMIT 1048568;";
      
    return statement;
  
  }
  
  /**
   * Joins the active conditions with AND under one WHERE, or returns "" when none is active.
   * Without filterShowOnly, or with "newRisks", only checks whose assignments JSON marks a new
   * entry and whose violation type is not 'pre' are kept. With "all", it limits rows to the
   * report's system and client, since the LEFT JOIN no longer does. Any other value adds neither
   * condition.
   */
  private static String getStatementFilter(String system, String client, TaskParameters filters) {
    ArrayList<String> filter = new ArrayList<String>();
    
    if (filters != null) {
    
      Log.log("ac.report.documents.PreventiveCheckLog getStatementFilter data: " + filters.toString());
    
      String spcv = getTablenameViolation(system, client);
      
      if (filters.isSet("filterDateFrom") || filters.isSet("filterDateTo")) {
        filter.add("sod_preventive_check.timestamp BETWEEN ? AND ? \n");
      }
      
      if (filters.isSet("filterUser")) {
        filter.add("sod_preventive_check.assignments_json LIKE ? \n");
      }
      
      if (filters.isSet("filterApprover")) {
        filter.add(spcv+".approver LIKE ? \n");
      }
      
      if (filters.isSet("filterAdmin")) {
        filter.add("sod_preventive_check.username LIKE ? \n");
      }
      
      if (filters.isSet("filterAction") && !filters.getString("filterAction").equalsIgnoreCase("all")) {
        filter.add("sod_preventive_check.action = ? \n");
      }
      
      if (!filters.isSet("filterShowOnly") || filters.getString("filterShowOnly").equalsIgnoreCase("newRisks")) { 
        filter.add("(sod_preventive_check.assignments_json LIKE '%\"new\":true%' OR sod_preventive_check.assignments_json LIKE '%\"new\":\"\"%' ) AND "+spcv+".type <> 'pre' \n");
      }
      
      if (filters.isSet("filterShowOnly") && filters.getString("filterShowOnly").equalsIgnoreCase("all")) {
        filter.add("sod_preventive_check.`system` = ? AND sod_preventive_check.client = ? \n");
      }
    }
    
    if (filter.size() > 0) {
      return "WHERE " + String.join(" AND ",filter.toArray(new String[0])) + "\n";
    }
    return "";
  }
  
  /**
   * Gives the values for the placeholders of getStatementFilter in the same order. A single date
   * serves as both ends: from D alone yields D 00:00:00 to D 23:59:59, one day.
   */
  private static ArrayList<String> getStatementFilterValues(String system, String client, TaskParameters filters) {
    ArrayList<String> values = new ArrayList<String>();
    
    if (filters.isSet("filterDateFrom") || filters.isSet("filterDateTo")) {
      String from = filters.isSet("filterDateFrom") ? filters.getString("filterDateFrom") : filters.getString("filterDateTo");
      String to = filters.isSet("filterDateTo") ? filters.getString("filterDateTo") : filters.getString("filterDateFrom");
      values.add(from + " 00:00:00");
      values.add(to + " 23:59:59");
    }
    
    if (filters.isSet("filterUser")) {
      // "*" becomes the SQL wildcard "%", so user "ab*" gives %"username":"ab%"%, matched against
      // the assignments JSON.
      String user = filters.getString("filterUser").replace("*","%");
      values.add("%\"username\":\"" + user + "\"%");
    }
    
    if (filters.isSet("filterApprover")) {
      String approver = filters.getString("filterApprover").replace("*","%");
      values.add("%" + approver + "%");
    }
    
    if (filters.isSet("filterAdmin")) {
      values.add(filters.getString("filterAdmin").replace("*","%"));
    }
    
    if (filters.isSet("filterAction") && !filters.getString("filterAction").equalsIgnoreCase("all")) {
      values.add(filters.getString("filterAction"));
    }
    
    if (filters.isSet("filterShowOnly") && filters.getString("filterShowOnly").equalsIgnoreCase("all")) {
      values.add(system);
      values.add(client);
    }
    
    return values;
  }
  
  /**
   * Names the violation table for one system and client; for example, S1 and 100 give
   * sod_preventive_check_violation_S1_100.
   */
  public static String getTablenameViolation(String system, String client) {
    return "sod_preventive_check_violation_"+system+"_"+client;
  }
  
}
