/*
 * Sends every mail in queue_email, newest timestamp first, and deletes each row right after its
 * mail is sent. Rows whose send fails stay queued with a log entry, so a later run tries them
 * again. Closes the database and log at the end.
 */
import cn.Arguments;
import cn.DB;
import cn.Email;
import cn.Log;

import java.sql.ResultSet;

public class sendEmail {

  public static void main(String[] args) {
    Arguments.handle(args);
    Log.log("Ready to send emails in queue.");
    // Rows come newest first, so the most recent mails are tried before older ones.
    ResultSet rs = DB.getDataWithSize("SELECT * FROM queue_email ORDER BY timestamp DESC;");
    Log.log("Found " + DB.resultSetGetSize() + " emails in queue.");
    int sentCount = 0;
    try {
      while( rs.next() ) {
        String from = rs.getString("from");
        String to = rs.getString("to");
        String cc = rs.getString("cc");
        String bcc = rs.getString("bcc");
        String subject = rs.getString("subject");
        String message = rs.getString("message");
        String timestamp = rs.getString("timestamp");

        Log.log("Creating email to: '" + to + "', from:'" + from + "'\ncc:'" + cc + "' bcc:'" + bcc
            + "'\nsubject:'" + subject + "'\nmessage:'" + message + "'\ntime:'" + timestamp);

        Email email = new Email(from, to, cc, bcc, subject, message, timestamp);
        // The row is only deleted after send returns true, so a mail is never removed unsent.
        if( email.send() ) {//Sending email was successfull. Remove email from email queue
          int id = rs.getInt("id");
          DB.update("DELETE FROM queue_email WHERE id = " + id + ";");
          sentCount++;
        }
        else {
          Log.log("Failed to send email\nfrom: '" + from + "'\nto:   '" + to + "'\ncc:   '" + cc
              + "'\nbcc:  '" + bcc + "'\nsubj: '" + subject + "'\nmess: '" + message + "'\ntime: "
              + timestamp);
        }

      }
    }
    catch( Exception e ) {
      Log.log("Looping DB results failed!");
      Log.logException(e);
    }

    if( sentCount > 0 )
      Log.log(sentCount + " emails in queue were sent successfullly.");
    Log.log("Done sending emails in queue.");
    DB.close();
    Log.close();
  }

}
