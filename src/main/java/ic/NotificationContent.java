/*
 * Builds the HTML bodies of the overdue notification mails: a heading, one table row per check
 * with labels passed through the translator and cells built by EmailContent, and a closing line
 * naming the transaction where the controls can be previewed. Both methods read only fields that
 * Control.getCheck fills.
 */
package ic;

import cn.EmailContent;
import cn.Translator;

import java.util.ArrayList;

class NotificationContent {
  /**
   * Each check needs a non-null due_date since toString is called on it; a null executer or
   * mitigator array appends no cell at all, so that row then has fewer cells than the eight
   * headings.
   */
  static String approverContent(ArrayList<Control> checks, Translator translator) {
    String[] headlines = new String[]{"Due date", "ID", "Name", "Executer", "Compliance manager", "Status", "Finding", "Auto approved"};
    StringBuilder content = new StringBuilder();
    content.append("<h3>" + translator.getText("Controls for approval") + "</h3>");
    content.append(EmailContent.makeTableHeader(headlines, translator));
    for (Control check : checks) {
      content.append("<tr>");
      content.append(EmailContent.makeTableCell(check.due_date.toString(), null)); // due date
      // Shown as control id, dash, check id, e.g. control 12 and check 345 give 12-345.
      content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null)); // ID
      content.append(EmailContent.makeTableCell(check.name, null));
      content.append((check.executer_ids == null) ? "" : EmailContent.makeTableCell(Approver.idsToText(check.executer_ids), null));
      // The Compliance manager column lists the check's mitigators.
      content.append((check.mitigator_ids == null) ? "" : EmailContent.makeTableCell(Approver.idsToText(check.mitigator_ids), null));
      content.append(EmailContent.makeTableCell(Control.getStatusText(check.status, translator), null));
      content.append(EmailContent.makeTableCell(check.finding ? translator.getText("Yes") : translator.getText("No"), null));
      // Auto approved shows Yes when the check needs no approval.
      content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
      content.append("</tr>");
    }
    content.append("</table>");
    content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICAPPROVE in SAP to preview the Controls ready for approval.") + "</h3>");
    return content.toString();
  }

  /**
   * Same row layout as approverContent, but lists approvers instead and shows Returned as Yes only
   * when the status is STATUS_RETURNED.
   */
  static String ExecuterContent(ArrayList<Control> checks, Translator translator) {
    String[] headlines = new String[]{"Due date", "ID", "Name", "Approver", "Auto approved", "Returned", "Created by"};
    StringBuilder content = new StringBuilder();
    content.append("<h3>" + translator.getText("Controls to Execute") + "</h3>");
    content.append(EmailContent.makeTableHeader(headlines, translator));
    for (Control check : checks) {
      content.append("<tr>");
      content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
      content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null)); // ID
      content.append(EmailContent.makeTableCell(check.name, null));
      content.append((check.approver_ids == null) ? "" : EmailContent.makeTableCell(Approver.idsToText(check.approver_ids), null));
      content.append(EmailContent.makeTableCell((check.approval_not_required ? translator.getText("Yes") : translator.getText("No")), null));
      content.append(EmailContent.makeTableCell((check.status == Control.STATUS_RETURNED ? translator.getText("Yes") : translator.getText("No")), null));
      content.append(EmailContent.makeTableCell(check.created_by, null));
      content.append("</tr>");
    }
    content.append("</table>");
    content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICCONTROL in SAP to preview the Controls ready to be executed.") + "</h3>");
    return content.toString();
  }

}
