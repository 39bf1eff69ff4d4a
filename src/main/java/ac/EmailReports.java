/*
 * Mails queued scheduled reports for one system and client, then empties their queue rows. go
 * reads every queued_reports row for the pair, keeping one SapUser per report_id plus all row ids.
 * It then mails each report whose user has a valid address, through sendReport. Last, it deletes
 * the read rows by id. sendReport builds the mail from the task stored under the report id, its
 * settings and a report file on disk.
 */
package ac;

import ac.report.Settings;
import ac.report.tools.ReportHelper;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Email;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmailReports {

  public static void main( String[] args ) {
    Arguments myArgs = Arguments.handle(args);
    String system = myArgs.get("system");
    String client = myArgs.get("client");

    Log.log("Starting EmailReports for " + system + " / " + client);
    go(system, client);
    Log.log("Ending EmailReports for " + system + " / " + client);

    DB.close();
    Log.close();
  }

  private static void go( String system, String client ) {
    // Ordering by user, then report_id, decides which user keeps a report that is queued more than
    // once, because later rows overwrite earlier ones in data.
    PreparedStatement ps_get = DB.prepareStatement("SELECT * FROM queued_reports WHERE `system` = ? AND client = ? ORDER BY `user`, `report_id`;");
    ArrayList<Integer> processedIds = new ArrayList<Integer>();
    // Keyed by report_id, so each report is mailed once per run. For example, rows (id 5, report
    // 9, userA) and (id 7, report 9, userB) give one mail, to userB.
    HashMap<Integer, SapUser> data = new HashMap<Integer, SapUser>();
    
    //Get unique report_ids and the user associated with them.
    try {
      ps_get.setString(1, system);
      ps_get.setString(2, client);
      
      ResultSet rs = DB.preparedStatementGetData(ps_get);
      while( rs.next() ) {
        SapUser su = new SapUser(rs.getString("user"), system, client);
        int report_id = rs.getInt("report_id");
        data.put(report_id, su);
        int id = rs.getInt("id");
        // Every row id is kept, duplicates included, so every row read is deleted later, even
        // those whose report collapsed into another entry.
        processedIds.add(id);
        Log.log("Found " + id + " w "+ report_id + " for " + su.toString() + " @ "+ su.getEmail() );
      }
    }
    catch( SQLException e ) {
      // Only logged, so any rows read before the failure are still mailed and deleted below.
      Log.log("ac.EmailReports could not get reports.");
    }
    
    Log.log("Found " + data.size() + " reports in " + processedIds.size() + " entries.");
    
    // Send emails
    for( Map.Entry<Integer, SapUser> entry : data.entrySet() ){
      SapUser su = entry.getValue();
      if( Email.isValidEmail(su.getEmail()) ){
        Log.log(su.toString() + " does have a valid email address to mail report " + entry.getKey() + " to (" + su.getEmail() + ").");
        sendReport(entry.getKey(), entry.getValue());
      }
      else {
        Log.log(su.toString() + " does not have a valid email address to mail report " + entry.getKey() + " to (" + su.getEmail() + ").");
      }
    }
    
    // Remove entries from queued_reports
    if( processedIds.size() > 0 ) {
      String ids[] = new String[processedIds.size()];
      int i = 0;
      for( int id : processedIds ) {
        ids[i++] = id+"";
      }
      // The ids are ints, so joining them into the SQL gives a list such as "5, 7".
      DB.update("DELETE FROM queued_reports WHERE id IN (" + String.join(", ", ids)+");");
    }
  }

  private static void sendReport( int report_id, SapUser su ) {
    Task task = Task.getById(report_id);       //Get task message from DB
    // The task's params choose the language and the file format used below.
    Settings params = new Settings(task.params);
    Translator translator = Translator.getInstance( params.getLanguage() );
    String fileType = params.isExcel() ? ".xlsx" : ".csv";
    // The file is expected under the report path, named by ReportHelper from the report id, for
    // example with ".xlsx" when the settings ask for Excel.
    String filename = Config.getReportPath() + ReportHelper.getFilename(report_id) + fileType;
    String reportName = task.getAttributes().getString("name");
    
    String from = Email.getFromAC(su.system, su.client);
    String subject = translator.getText("AC Scheduled report '{1}'", new String[]{reportName}) ;
    String body = "<h1>"+translator.getText("Report")+" '"+reportName+"'</h1><p>"+translator.getText("Scheduled by {1}", new String[]{su.toString()})+"</p>";
    // The recipient is the user who scheduled the report.
    Email email = new Email(from, Email.convertEmailString(su.getEmail()), subject, body);
    email.attachFile(filename);
    email.send();
  }
}
