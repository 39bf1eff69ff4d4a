/*
 * Sends a mail listing users whose daily hits on a tcode reached the configured thresholds, and
 * prunes old rows from prd_trace_view_hits, for one system and client. go loads
 * Dashboard_HighUsageSettings. With notifications on, sendMails checks the sender and receivers
 * and whether the interval is overdue since the last mail, and only then builds the mail and runs
 * the retention cleanup. With notifications off, only the cleanup runs. createMails gets its rows
 * from getTableContent as ready HTML and records the send time afterwards.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Email;
import cn.EmailContent;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.mail.internet.InternetAddress;

class Dashboard_HighUsage {
	
	/**
	 * Joins Config's standard Java includes with this class's path, giving a command string that
	 * names Dashboard_HighUsage as the class to run.
	 */
	static String getExecutionString(){
		StringBuilder b = new StringBuilder();	
		
		b.append(Config.getJavaStandardIncludes());		
		
		b.append(" um/dashboard/Dashboard_HighUsage ");
		
		return b.toString();
	}
	
	public static void main(String[] args){
		
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		
		Log.log("Dashboard_HighUsage starting for " + system+ " / " + client);

		go(system, client);
		
		Log.log("Dashboard_HighUsage ending for " + system + " / " + client);
		
		DB.close();
		Log.close();
		
	}

	private static void go(String system, String client) {
		
		Log.log("SUBTYPE_HIGH_USAGE starting.");
		
		
		//load data and check whether to send mails
		Dashboard_HighUsageSettings hus = new Dashboard_HighUsageSettings(system, client);

		// With notifications on, but settings invalid or the interval not yet overdue, no
		// retention cleanup happens in this run.
		if( hus.notifications_send ) {
			sendMails(hus);	
		} else {
			Log.log("High Usage mails turned off on " + system + " / " + client);
			retentionUphold(hus);
		}
		
		Log.log("SUBTYPE_HIGH_USAGE DONE.\n");
	}


	private static void sendMails(Dashboard_HighUsageSettings hus) {
		
		InternetAddress[] emails = Email.convertEmailString(hus.notifications_emails);
		
		//skip if entries cannot be checked
		if(
			!hus.notifications_send 
			|| emails == null 
			|| !Email.isValidEmail(hus.notifications_sender)
		) {
			
			// notifications_send is checked again here, so the method refuses to send even when
			// called with notifications off. A null address array or an invalid sender address
			// also stops it.
			Log.log("Not sending mails as some settings are invalid for sending emails."
					+ "\n\tsend mails:\t " + hus.notifications_send 
					+ "\n\tfrom mail: \t " + hus.notifications_sender 
					+ "\n\tto mails:  \t " + hus.notifications_emails
					+ "\n\tFrequency: \t " + hus.notifications_interval);
			return;
		}
		
		// last_send_mail is turned into a java.sql.Date through its millisecond time before the
		// interval judges whether a mail is due.
		if( hus.notifications_interval.isOverdue(new Date(hus.last_send_mail.getTime())) ) {
			Log.log("Receiver emails are: " + hus.notifications_emails);
			createMails(emails, hus);
			Log.log("Send mails is turned on and should be sent.\n");
			retentionUphold(hus);			
		} else {
			Log.log("No mails sent. Last mails sent: " + hus.last_send_mail + " - Notification frequency is " + hus.notifications_interval);
		}
	}

	private static void createMails(InternetAddress[] emails, Dashboard_HighUsageSettings hus) {
	
		Translator translator = Translator.getInstance(hus.notifications_language);
		// Runs first, so the two getters below read the period derived from the last mail's time.
		hus.notifications_interval.findTimePeriod(new Date(hus.last_send_mail.getTime()));
		Date date_from = hus.notifications_interval.getPeriodStart();
		Date date_to = hus.notifications_interval.getPeriodEnd();
		String tablecontent = getTableContent(date_from, date_to, hus);
		String[] dates = {date_from.toString(), date_to.toString()};
		// The two dates fill the {1} and {2} placeholders of the translated text.
		String headline = translator.getText("High Tcode Activity from {1} to {2}", dates);
		Log.log("Mail headline: " + headline);
		
		// An empty table means no row passed the thresholds, or the query failed. Unless
		// notifications_regardless is set, nothing is sent and last_send_mail stays unchanged, so
		// the mail is still overdue on the next run.
		if(
				tablecontent.length() == 0 
				&& !hus.notifications_regardless
		) {
			Log.log("No content for mail. Regardless flag not set. Aborting sending mails.");			
			return;
		}
		
		//get table content in html
		String content = "<h1>" + headline + "</h1>";

		if( tablecontent.length() == 0 ) content += translator.getText("No recorded activity!");
		else {
			
			String[] headers = {"Date", "User", "First name", "Last name", "Tcode", "Hits", "Dynpro", "Type"};
			// The count and order of these headers must match the eight columns the query returns.
			content += EmailContent.makeTableHeader(headers, translator) + tablecontent + "</table>";
		}
		
		
		//add footer to mail
		content += "<br /><br />" 
				+ translator.getText("Tcode threshold") + ": " + hus.default_threshold + "<br />"
				+ translator.getText("Dynpro threshold") + ": " + hus.default_dynpro + "<br />"
				+ translator.getText("User filter") + ": " + hus.default_userfilter + "<br />"
				+ translator.getText("Maximum number of rows") + ": " + hus.max_rows + "<br />"
				+ translator.getText("Email interval") + ": " + translator.getText(hus.notifications_interval.toString());
		
		//create mail
		String subject = "CNS Usage Monitor " + hus.system + "/" + hus.client + ": " + translator.getText("High Tcode Activity");
		// The send time is recorded only after send returns, so the next overdue check starts from
		// this mail.
		Email mail = new Email(hus.notifications_sender, emails, subject, content);
		mail.send();
		
		Log.log("Mail sent.");
		
		//update last mail date
		hus.updateLastSentMail();
		
		Log.log("Last sent mail timestamp updated.");
	}

	private static String getTableContent(Date date_from, Date date_to, Dashboard_HighUsageSettings hus) {
		
		Log.log("Getting data for mail from " + date_from + " to " + date_to + ".");
		
		// Stays empty when no row matches, and createMails reads that as having no content.
		String content = "";
		String userfilter = "";
		String filter = null;
		if( !Utils.isEmpty(hus.default_userfilter) ) {		
			// A user filter such as AB* becomes AB% for LIKE; the same value is also compared with
			// = below.
			filter = hus.default_userfilter.replace("*", "%"); //convert filter to sql
			userfilter = " AND (user LIKE ? OR user = ?)";
		}
		
		String system = hus.system;
		String client = hus.client;
		String userSystem = hus.system;
		String userClient = hus.client;
		int default_threshold = hus.default_threshold;
		int default_dynpro = hus.default_dynpro;
		
		//room for improvement: maybe presort and place into temp table which may then only be joined with user in here
		
		String sql =  
				"SELECT "
				+ "	datatable.date, "
				+ "	datatable.user, "
				+ "	um_user.first_name, "
				+ "	um_user.last_name, "
				+ "	tcode, "
				+ "	tcode_hits_that_day AS hits, "
				+ "	dynpro_hits_that_day AS dynpro, "
				+ "	tasktype "
			
				+ "FROM ( "
				+ "	SELECT "
				+ "		date, "
				+ "		`system`,"
				+ "        client, "
				+ "        user,"
				+ "        tcode, "
				+ "		tasktype,"
				+ "        SUM(hits) AS tcode_hits_that_day,"
				+ "        SUM(dynpro) AS dynpro_hits_that_day "
				+ "    FROM prd_trace_view_hits "
				+ "	WHERE "
				+ "		hits > 0 AND `system` = ? AND client = ? AND "
				+ "		date >= ? AND date <= ? "
				+ "		" + userfilter //user filter has its own leading "AND"
				+ " 	GROUP BY user, date, tcode  " 
				+ " ) AS datatable "
				+ "LEFT JOIN um_user ON um_user.system = ? AND um_user.client = ? AND um_user.user = datatable.user "
				+ "WHERE "
				+ "	(tcode_hits_that_day >= " + default_threshold + " AND "
				+ "	dynpro_hits_that_day >= " + default_dynpro + ") "
				+ "ORDER BY date DESC, tcode_hits_that_day DESC, dynpro_hits_that_day DESC "
				+ "LIMIT " + hus.max_rows + ";";
		
		// The inner query sums hits and dynpro per user, date and tcode within the period. The
		// outer query keeps only sums that meet both thresholds, sorts by newest date and then by
		// highest hits, and stops at max_rows rows. The LEFT JOIN keeps users missing from
		// um_user, whose names come back empty.
		PreparedStatement ps = DB.prepareStatementNewConnection(sql);
		
		try {
			// Placeholders are bound in the order they appear in the text: system, client, the two
			// dates, the filter twice only when a filter is set, then system and client for the
			// user join. The thresholds and row limit are already written into the text as
			// integers.
			int p = 1;
			ps.setString(p++, system);
			ps.setString(p++, client);
			ps.setDate(p++, date_from);
			ps.setDate(p++, date_to);
			if( filter != null ) {
				ps.setString(p++, filter);
				ps.setString(p++, filter);
			}
			ps.setString(p++, userSystem);
			ps.setString(p++, userClient);
			
			ResultSet result = ps.executeQuery();
			int resultTotal = 0;
			
			ResultSetMetaData rsmd = result.getMetaData();
		    int columnCount = rsmd.getColumnCount();

			while (result.next()) {
			  resultTotal++;
			  content += "<tr>";
			  
			  // Columns are rendered in result order, so cell order follows the SELECT list and
			  // the headers set in createMails.
			  for(int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {  
				  
				  int columnType = rsmd.getColumnType(columnIndex);
				  // numeric columns are right-aligned
				  if (columnType == Types.INTEGER || columnType == Types.NUMERIC) {
					  content += EmailContent.makeTableCell(result.getString(columnIndex), "text-align:right;");
				  }
				  else content += EmailContent.makeTableCell(result.getString(columnIndex), null);				  
				  
			  }
			  content += "</tr>";
			}	
		    Log.log("Found " + resultTotal + " entries.");
		} catch (SQLException e) {
			// On failure, the rows built so far are still returned, so a partial table can be
			// mailed.
			Log.log("FAILED! Dashboard_HighUsage.getTableContent failed to put data into table cells");
			
			Log.logException(e);
		}
		Log.log("Data content created.");
		return content;
	}
	
	private static void retentionUphold(Dashboard_HighUsageSettings hus) {
		
		Log.log("High Usage data retention for " + hus.system + " / " + hus.client);
		
		String sql = "";
	
		// A retention of 0 selects every row of this system and client. Otherwise only older rows
		// are selected: with 30, rows dated before today minus 30 days.
		if( hus.retention == 0 ) {
			sql = "SELECT id FROM prd_trace_view_hits WHERE `system` = '" + hus.system + "' AND `client` = '" + hus.client + "';";
		} else {	
			sql = "SELECT id FROM prd_trace_view_hits WHERE `system` = '" + hus.system + "' AND `client` = '" + hus.client + "' AND date < DATE_SUB(curdate(), INTERVAL " + hus.retention + " DAY);";
		}
		
		ResultSet recordsToDelete = DB.getDataWithSize(sql);
		int noOfRecords = DB.resultSetGetSize();
		
		Log.log(noOfRecords + " records older than " + hus.retention + " days in prd_trace_view_hits " + hus.system + " / " + hus.client);
		
		if( noOfRecords > 0 ) {
			//now there is something to delete so do it
			
			PreparedStatement update = DB.prepareStatementNewConnection("DELETE FROM prd_trace_view_hits WHERE id = ? ;");
			
			try {
				// All matching ids are queued as single-row deletes in one batch, which runs once
				// after the loop.
				while( recordsToDelete.next() ) {
			
					int recordId = recordsToDelete.getInt(1);
			
					update.setInt(1, recordId);
					update.addBatch();
				}		
				
				update.executeBatch();
			
			} catch( SQLException e ) {
				Log.log("FAILED! Dashboard_HighUsage.retentionUphold deleting records.");
				Log.logException(e);
			}
	
		}
	}
}
