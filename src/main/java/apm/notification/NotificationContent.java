/*
 * Builds the HTML of notification emails from an issue event. buildBody makes the shared part: a
 * table of user, transaction and object, a table of field values, then each confirm and comment
 * event of the issue with its header and text. buildIntro and buildStatusIntro make a leading
 * paragraph for responsible and status changes, which Notifications puts before buildBody's
 * output. All data is read afresh from the database on each call.
 */
package apm.notification;

import cn.EmailContent;
import cn.Translator;
import cn.Utils;

import java.util.Map;

class NotificationContent {

	/**
	 * SEPARATOR draws a rule between sections; BREAKER leaves a blank line between an event header
	 * and its text.
	 */
	private static final String SEPARATOR = "\n<hr /><br />\n\n";
	private static final String BREAKER = "<br />\n<br />\n";

	static String buildBody(IssueEvent ie, Translator translator) {
		StringBuilder body = new StringBuilder();

		IssueDetails d = IssueDetails.getIssueDetails(ie.issueId);

		// The rows below are closed by a literal table end tag, so the header markup must leave
		// the table open.
		body.append(EmailContent.makeTableHeader(
			new String[] { translator.getText("Userinit"),
				translator.getText("First name"), translator.getText("Last name"),
				translator.getText("Transaction"), translator.getText("Object") },
			translator));

		body.append("<tr>");
		body.append(EmailContent.makeTableCell(d.user, null));
		body.append(EmailContent.makeTableCell(d.firstname, null));
		body.append(EmailContent.makeTableCell(d.lastname, null));
		body.append(EmailContent.makeTableCell(d.tcode, null));
		body.append(EmailContent.makeTableCell(d.object, null));
		body.append("</tr>");

		body.append("</table>");
		body.append(EmailContent.makeTableHeader(new String[] {
			translator.getText("Field"), translator.getText("Value") }, translator));

		// HashMap iteration, so the order of field rows is not fixed.
		for (Map.Entry<String, String> e : d.fields.entrySet()) {
			body.append("<tr>");
			body.append(EmailContent.makeTableCell(e.getKey(), null));
			body.append(EmailContent.makeTableCell(e.getValue(), null));
			body.append("</tr>");
		}
		body.append("</table>");

		// Add all CONFIRM and COMMENT events to the email
		IssueEvent[] events = IssueEvent.readEventsForIssue(d.unikid);
		// Events come newest first, so the latest comment appears first in the mail.
		for (IssueEvent event : events) {
			switch (event.type) {
				case IssueEvent.TYPE_CONFIRM:
					body.append(SEPARATOR + getEventHeader(event));
					body.append(BREAKER);
					// A confirm event shows the issue's description from the header table, not
					// text stored on the event.
					body.append(d.userText);
					break;
				case IssueEvent.TYPE_COMMENT:
					body.append(SEPARATOR + getEventHeader(event));
					body.append(BREAKER);
					body.append(event.comment);
					break;
			}
		}
		return body.toString();
	}

	static String buildIntro(IssueEvent event, Translator translator) {
		StringBuilder body = new StringBuilder();

		IssueDetails.getIssueDetails(event.issueId);
		body.append(getEventHeader(event));
		body.append(BREAKER);

		// Example: with responsible events 5 assigning A and 9 assigning B, event 9 yields "from A
		// to B"; with no earlier assignment the shorter wording is used.
		String prevResp = getPrevResponsible(event);
		if (Utils.isEmpty(prevResp)) {
			body.append(translator.getText("Changed responsible to") + " ");
			// This is the issue's current responsible, read from the header, not the value stored
			// on this event.
			body.append(event.getResponsible());
		} else {
			body.append(translator.getText("Changed responsible from {1} to {2}",
				new String[] { prevResp, event.getResponsible() }));
		}

		body.append(SEPARATOR);
		return body.toString();
	}

	static String buildStatusIntro(IssueEvent event, Translator translator) {
		StringBuilder body = new StringBuilder();

		body.append(getEventHeader(event));
		body.append(BREAKER);

		body.append(translator.getText("Changed status to") + " ");
		body.append(Utils.titleCase(translator.getText(event.getStatusText())));
		body.append(SEPARATOR);
		return body.toString();
	}

	private static String getEventHeader(IssueEvent event) {
		// The timestamp's default text form, labelled UTC.
		return event.user.username + ", " + event.timestamp.toString() + " (UTC)";
	}

	private static String getPrevResponsible(IssueEvent event) {
		String resp = null;
		IssueEvent[] eventLog = IssueEvent.readEventsForIssue(event.issueId);
		// The log is newest first: the first earlier responsible event holds the previous one
		for (IssueEvent ie : eventLog) {
			// Earlier here means a smaller id, not an earlier timestamp.
			if (ie.type == IssueEvent.TYPE_RESPONSIBLE && ie.id < event.id) {
				resp = ie.assigned;
				break;
			}
		}
		return resp;
	}

}
