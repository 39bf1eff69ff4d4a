/*
 * Sends the overdue-check mails for one system and client, at most once per interval of the
 * settings' frequency. The constructor loads the settings and a translator for their language;
 * sendOverdueChecks compares the last recorded send with that frequency, then mails each approver
 * their pending approvals and each executer their overdue checks, and records the send time. The
 * timestamp is written after both passes, whether or not each mail went out.
 */
package ic;

import cn.DB;
import cn.Email;
import cn.Log;
import cn.Translator;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

class Notifications {
  int id;
  String system;
  String client;
  Settings settings;
  Translator translator;

  Notifications(String system, String client) {
    this.system = system;
    this.client = client;
    settings = Settings.getSettings(system, client);

    // Mail texts come out in the language configured for this system and client.
    translator = Translator.getInstance(settings.getLanguage().isoString);
  }

  /**
   * Checks on setting and when it was last time it was checked. Starts sending mails as needed.
   */
  void sendOverdueChecks() {
    Log.log("ic.Notifications Start sending emails for overdue checks on " + system + " / " + client);
    Date last_overdue = getLastSentOverdueCheck();
    // Only when the frequency counts the last send as overdue are mails sent and the time
    // recorded; otherwise nothing is written, so the next run compares against the same date.
    if (settings.getFrequency().isOverdue(last_overdue))
    {
      dueToApprover();
      dueToExecuter();
      setLastSentOverdueCheck();
    } else
    {
      Log.log("Already sent on " + last_overdue.toString() + ", Frequency " + settings.getFrequency().toString() + " is not overdue - yet.");
    }
    Log.log("DONE (sending emails of check overdues).");
    return;
  }

  private Date getLastSentOverdueCheck() {
    // MAX returns NULL when no send has been recorded for this system and client.
    PreparedStatement ps = DB.prepareStatement("SELECT MAX(ic_overdue_check.timestamp) AS timestamp FROM ic_overdue_check WHERE ic_overdue_check.system=? AND ic_overdue_check.client=?;");
    try
    {
      ps.setString(1, system);
      ps.setString(2, client);
    } catch (SQLException e)
    {
      Log.log("ic.Notifications FAILED to getLastSentOverdueCheck.");
      Log.logException(e);
    }
    Date last_overdue = DB.preparedStatementGetDate(ps);
    // A missing date becomes 0001-01-01, so the frequency check and the log line in
    // sendOverdueChecks always get a non-null date.
    last_overdue = last_overdue == null ? Date.valueOf("0001-01-01") : last_overdue;
    return last_overdue;
  }

  private void setLastSentOverdueCheck() {
    // Records the send with the database's current time; on a duplicate key the existing row's
    // timestamp is moved to now instead of a row being added.
    PreparedStatement ps = DB.prepareStatement("INSERT INTO ic_overdue_check (`system`, `client`,`timestamp`) VALUES (?, ?, now()) ON DUPLICATE KEY UPDATE timestamp = now();");
    try
    {
      ps.setString(1, system);
      ps.setString(2, client);
      ps.executeUpdate();
    } catch (SQLException e)
    {
      Log.log("ic.Notifications setOverdue");
      Log.logException(e);
    }
  }

  /**
   * Send one email with all overdue checks for approval to each approver. If there are any, obviously.
   */
  private void dueToApprover() {
    Log.log("Start sending weekly emails to approver for overdue checks this week.");
    ArrayList<Approver> approvers = Approver.getOverdueApprovers(system, client);
    for (Approver approver : approvers) {
      ArrayList<Control> checks = approver.getOverdueApprovals();
      // A mail goes out only when the approver has checks and an email; a missing email is
      // reported even when there are no checks, because that branch is tested first.
      if (checks.size() > 0 && approver.getEmail() != null)
      {
        if (sendDueToApprover(approver, checks))
        {
          Log.log("Sent Next Week Due To Approver mail for : " + approver.approver + " (" + approver.user + ")");
        } else
        {
          Log.log("Failed to send Next Week Due To Approver mail for : " + approver.approver + " (" + approver.user + ")");
        }
      } else if (approver.getEmail() == null)
      {
        Log.log("No valid email on approver " + approver.approver);
      } else
      {
        Log.log("No checks for approver " + approver.approver);
      }
    }
    Log.log("DONE sending weekly emails to approver for overdue checks this week.");
  }

  private boolean sendDueToApprover(Approver approver, ArrayList<Control> checks) {
    Log.log("Start sending " + checks.size() + " checks to approver " + approver.approver + " overdue this week.");
    // The subject fills the two placeholders with system and client; the result of send is
    // returned so the caller can log success or failure.
    Email email = new Email(
        settings.getSender_mail(),
        Email.convertEmailString(approver.getEmail()),
        "CN " + translator.getText("Internal Controls {1}/{2}",
            new String[]{system, client})
            + ": " + translator.getText("Due controls to approve this week"),
        NotificationContent.approverContent(checks, translator));
    return email.send();
  }

  /**
   * Go through all executers for overdue controls. Send one email with all controls to each executers.
   */
  private void dueToExecuter() {
    Log.log("Start sending emails to executer for due checks.");
    ArrayList<Approver> executers = Approver.getOverdueExecuters(system, client);
    for (Approver executer : executers) {
      ArrayList<Control> checks = executer.getOverdueChecks();
      // Same rules as dueToApprover: one mail per executer with all their overdue checks, sent
      // only when both checks and an email exist.
      if (checks.size() > 0 && executer.getEmail() != null)
      {
        if (sendDueToExecuter(executer, checks))
        {
          Log.log("Sent overdue checks mail to executer for : " + executer.approver + " (" + executer.user + ")");
        } else
        {
          Log.log("Failed to send overdue checks mail to executer for : " + executer.approver + " (" + executer.user + ")");
        }
      } else if (executer.getEmail() == null)
      {
        Log.log("No valid email on approver " + executer.approver);
      } else
      {
        Log.log("No checks for approver " + executer.approver);
      }
    }
  }

  private boolean sendDueToExecuter(Approver executer, ArrayList<Control> checks) {
    Log.log("Start sending " + checks.size() + " checks to executer " + executer.approver + " overdue.");
    Email email = new Email(
        settings.getSender_mail(),
        Email.convertEmailString(executer.getEmail()),
        "CN " + translator.getText("Internal Controls {1}/{2}",
            new String[]{system, client})
            + ": " + translator.getText("Overdue controls to execute"),
        NotificationContent.ExecuterContent(checks, translator));
    return email.send();
  }
}
