/*
 * Sends one email for a confirm, a responsible change or a status change of an issue. Each sender
 * chooses receivers, checks that the config's sender address is present and valid, then builds a
 * subject from the event's system and client, a translated label and the issue's serial number,
 * and a body from NotificationContent. False is returned only when there are no receivers or no
 * usable sender; a failed send is logged and still returns true. Confirm falls back to the
 * configured list when the issue has no responsible, while the other two send only to the
 * responsible.
 */
package apm.notification;

import cn.Email;
import cn.Log;
import cn.Translator;
import cn.Utils;

import javax.mail.internet.InternetAddress;

class Notifications {

	static boolean sendConfirm(IssueEvent event, NotificationConfig config) {
		Log.log("apm.Notifications sendConfirm for event id " + event.id);
		Translator translator = config.translator;

		String[] toList = config.toList;

		// Override toList with the current responsible for the issue
		if (event.getResponsible() != null) {
			toList = new String[] { event.getResponsibleEmail() };
		}

		InternetAddress[] receivers = Email.convertEmailList(toList);
		// A null or empty list both mean there is no one to send to.
		if (receivers == null || receivers.length == 0) {
			Log.log("apm.Notifications No 'receiver' addresses for event id " + event.id);
			return false;
		}

		// Checked after the receivers, so when both are missing only the receiver problem is
		// logged.
		if (Utils.isEmpty(config.from) || !Email.isValidEmail(config.from)) {
			Log.log("apm.Notifications No 'from' address for event id " + event.id);
			return false;
		} else {
			// Example subject: "CN APM SYS/100: New issue 42", with the label translated. The
			// issue details are loaded here separately from the load inside buildBody.
			String subject = "CN APM " + event.user.system + "/" + event.user.client
				+ ": " + translator.getText("New issue") + " "
				+ IssueDetails.getIssueDetails(event.issueId).serialNo;
			String body = NotificationContent.buildBody(event, translator);

			Email mail = new Email(config.from, receivers, subject, body);
			if (!mail.send()) {
				Log.log("apm.Notifications failed to send confirm email for event id "
					+ event.id);
			}
		}
		// True means a mail was attempted, not that it was delivered.
		return true;
	}

	static boolean sendResponsible(IssueEvent event, NotificationConfig config) {
		Log.log("apm.Notifications sendResponsible for event id " + event.id);
		Translator translator = config.translator;

		InternetAddress[] receivers = null;

		// getResponsible caches a found value, so the call inside getResponsibleEmail does not
		// query again.
		if (event.getResponsible() != null) {
			receivers = Email.convertEmailList(new String[] { event.getResponsibleEmail() });
		}

		if (receivers == null || receivers.length == 0) {
			Log.log(
				"apm.Notifications sendResponsible for event id " + event.id
					+ " responsible has no email or event has no responsible.");
			return false;
		}

		if (Utils.isEmpty(config.from) || !Email.isValidEmail(config.from)) {
			Log.log("apm.Notifications No 'from' address for event id " + event.id);
			return false;
		} else {
			String subject = "CN APM " + event.user.system + "/" + event.user.client
				+ ": " + translator.getText("Assigned issue") + " "
				+ IssueDetails.getIssueDetails(event.issueId).serialNo;
			// The intro naming the responsible change comes before the shared body.
			String body = NotificationContent.buildIntro(event, translator)
				+ NotificationContent.buildBody(event, translator);

			Email mail = new Email(config.from, receivers, subject, body);
			if (!mail.send()) {
				Log.log("apm.Notifications failed to send responsible email for event id "
					+ event.id);
			}
		}
		return true;
	}

	static boolean sendStatus(IssueEvent event, NotificationConfig config) {
		Log.log("apm.Notifications sendStatus for event id " + event.id);
		Translator translator = config.translator;

		InternetAddress[] receivers = null;

		// Unlike sendConfirm there is no fallback to the configured list.
		if (event.getResponsible() != null) {
			receivers = Email.convertEmailList(new String[] { event.getResponsibleEmail() });
		}

		if (receivers == null || receivers.length == 0) {
			Log.log(
				"apm.Notifications sendStatus for event id " + event.id
					+ " responsible has no email or event has no responsible.");
			return false;
		}

		if (Utils.isEmpty(config.from) || !Email.isValidEmail(config.from)) {
			Log.log("apm.Notifications No 'from' address for event id " + event.id);
			return false;
		} else {
			String subject = "CN APM " + event.user.system + "/" + event.user.client
				+ ": " + translator.getText("Status changed") + " "
				+ IssueDetails.getIssueDetails(event.issueId).serialNo;
			// The status line comes before the shared body.
			String body = NotificationContent.buildStatusIntro(event, translator)
				+ NotificationContent.buildBody(event, translator);

			Email mail = new Email(config.from, receivers, subject, body);
			if (!mail.send()) {
				Log.log("apm.Notifications failed to send status email for event id "
					+ event.id);
			}
		}
		return true;
	}
}
