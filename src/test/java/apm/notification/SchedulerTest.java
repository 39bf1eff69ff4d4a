/*
 * Drives the issue notification scheduler through a queued task. Helpers insert issues with two
 * field values, events at given seconds and queue rows; schedule then queues the task and runs
 * cn.rallalin.Task while a GreenMail server from TestEnv collects the mails. clean makes
 * notifications of TST/100 active with a sender and a list address, and adds three responsibles,
 * R3 without email. The tests check recipients, subjects and HTML bodies, and that every queue row
 * is deleted, including those that cannot be mailed.
 */
package apm.notification;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.rallalin.TaskType;

/** Task type 14: apm.notification.Scheduler mails the queued issue events and empties the queue. */
class SchedulerTest {

	@BeforeEach
	void clean() {
		reset();
		sql("INSERT INTO config_issue_notification (`system`, `client`, `from`, toList, active) VALUES (?, ?, 'apm@example.com', 'list@example.com', 1)",
				SYSTEM, CLIENT);
		sql("INSERT INTO cehior_auth_resp (responsible, email, description) VALUES ('R1', 'r1@example.com', 'First'), ('R2', 'r2@example.com', 'Second'), ('R3', NULL, 'No mail')");
	}

	/** Adds an issue of the system with its responsible (null for none) and two field values. */
	static void issue(String unikid, String system, String responsible) {
		// serial_no is 'S-' plus unikid, which the mail subjects quote; for example, I1 gives
		// S-I1.
		sql("INSERT INTO cehior_auth_header (unikid, serial_no, `user`, fornavn, efternavn, `system`, `client`, responsible, tcode, description) "
				+ "VALUES (?, ?, 'U1', 'Ann', 'Lee', ?, ?, ?, 'SU01', 'Cannot save')", unikid, "S-" + unikid, system, CLIENT, responsible);
		sql("INSERT INTO cehior_auth_obj_value (unikid, `object`, felt, value) VALUES (?, 'S_TCODE', 'TCD', 'SU01'), (?, 'S_TCODE', 'ACTVT', '02')",
				unikid, unikid);
	}

	/** Adds an event of the issue at the given second and returns its id. */
	static long event(String unikid, int type, int second) {
		// The second is appended as a single digit, so it must stay within 0 to 9 for the
		// timestamp to be valid.
		sql("INSERT INTO issue_event (issue_id, `timestamp`, `user`, `system`, `client`, event_type) VALUES (?, ?, 'ADMIN', ?, ?, ?)",
				unikid, "2024-03-01 10:00:0" + second, SYSTEM, CLIENT, type);
		return lastId();
	}

	static void queue(String unikid, long eventId) {
		sql("INSERT INTO queue_issue_notification (issue_guid, issue_event_id) VALUES (?, ?)", unikid, eventId);
	}

	static Result schedule() {
		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (?, 'TESTER', ?, ?, '{}', '{}')",
				TaskType.APM_SCHEDULER, SYSTEM, CLIENT);
		// lastId is the queue_task id, since the task row is the last insert.
		return run("cn.rallalin.Task", "taskid=" + lastId());
	}

	/** @return recipient, subject and HTML body of each mail. */
	static List<List<String>> mails(GreenMail mail) throws Exception {
		List<List<String>> mails = new ArrayList<List<String>>();
		// Only the first To recipient and the first body part are read; that part is cast to
		// String, so it must be text.
		for (MimeMessage m : mail.getReceivedMessages())
			mails.add(List.of(m.getRecipients(Message.RecipientType.TO)[0].toString(), m.getSubject(),
					(String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent()));
		// Sorting by subject makes the order independent of delivery, so the tests can index mails
		// by subject.
		mails.sort((a, b) -> a.get(1).compareTo(b.get(1)));
		return mails;
	}

	@Test
	void mailsConfirmResponsibleAndStatusAndEmptiesTheQueue() throws Exception {
		issue("I1", SYSTEM, "R2");
		issue("I2", SYSTEM, null);
		long confirm = event("I1", IssueEvent.TYPE_CONFIRM, 1);
		// This first responsible event is never queued, yet the Assigned mail names R1 as the
		// previous responsible.
		long first = event("I1", IssueEvent.TYPE_RESPONSIBLE, 2);
		long second = event("I1", IssueEvent.TYPE_RESPONSIBLE, 3);
		long status = event("I1", IssueEvent.TYPE_STATUS, 4);
		long comment = event("I1", IssueEvent.TYPE_COMMENT, 5);
		long unassigned = event("I2", IssueEvent.TYPE_CONFIRM, 6);
		sql("INSERT INTO issue_responsible (responsible, issue_event_id) VALUES ('R1', ?), ('R2', ?)", first, second);
		sql("INSERT INTO issue_status (`status`, issue_event_id) VALUES ('solved', ?)", status);
		sql("INSERT INTO issue_comment (issue_event_id, comment) VALUES (?, 'Please check')", comment);
		for (long id : new long[] { confirm, second, status, comment })
			queue("I1", id);
		// Five queue rows give four mails: no mail has the comment as its subject, and 'Please
		// check' shows up in the New issue mail of I1.
		queue("I2", unassigned);
		GreenMail mail = mail();

		Result r = schedule();

		assertEquals(0, r.code(), r.out());
		List<List<String>> mails = mails(mail);
		assertEquals(4, mails.size());
		String prefix = "CN APM " + SYSTEM + "/" + CLIENT + ": ";
		assertEquals(List.of("r2@example.com", prefix + "Assigned issue S-I1"), mails.get(0).subList(0, 2));
		assertEquals(List.of("r2@example.com", prefix + "New issue S-I1"), mails.get(1).subList(0, 2));
		// I2 has no responsible, so its mail goes to the list address from the config.
		assertEquals(List.of("list@example.com", prefix + "New issue S-I2"), mails.get(2).subList(0, 2));
		assertEquals(List.of("r2@example.com", prefix + "Status changed S-I1"), mails.get(3).subList(0, 2));
		assertTrue(mails.get(0).get(2).contains("Changed responsible from R1 to R2"), mails.get(0).get(2));
		// The stored status 'solved' appears capitalised in the mail.
		assertTrue(mails.get(3).get(2).contains("Changed status to Solved"), mails.get(3).get(2));
		String body = mails.get(1).get(2);
		assertTrue(body.contains("Cannot save") && body.contains("Please check"), body);
		// Header row, user row and one row per field, each table closed
		assertEquals(5, body.split("<tr").length - 1, body);
		assertEquals(2, body.split("</table>").length - 1, body);
		assertEquals("0", one("SELECT COUNT(*) FROM queue_issue_notification"));
	}

	@Test
	void issueIdAndResponsibleWithApostropheAreMailed() throws Exception {
		sql("INSERT INTO cehior_auth_resp (responsible, email, description) VALUES ('O''Brien', 'obrien@example.com', 'Third')");
		issue("I'6", SYSTEM, "O'Brien");
		queue("I'6", event("I'6", IssueEvent.TYPE_CONFIRM, 1));
		GreenMail mail = mail();

		assertEquals(0, schedule().code());

		List<List<String>> mails = mails(mail);
		assertEquals(1, mails.size());
		assertEquals("obrien@example.com", mails.get(0).get(0));
		assertTrue(mails.get(0).get(1).endsWith("New issue S-I'6"), mails.get(0).get(1));
		String body = mails.get(0).get(2);
		assertTrue(body.contains("Cannot save") && body.contains("ACTVT"), body);
	}

	@Test
	void rowsWithoutMailIssueOrEventAreDeletedToo() throws Exception {
		// This config for system OFF is inactive, so I3 gets no mail; nor does I4, whose
		// responsible R3 has no email.
		sql("INSERT INTO config_issue_notification (`system`, `client`, `from`, toList, active) VALUES ('OFF', ?, 'apm@example.com', 'list@example.com', 0)",
				CLIENT);
		issue("I3", "OFF", "R2");
		issue("I4", SYSTEM, "R3");
		issue("I5", SYSTEM, "R2");
		queue("I3", event("I3", IssueEvent.TYPE_CONFIRM, 1));
		queue("I4", event("I4", IssueEvent.TYPE_CONFIRM, 2));
		// an issue and an event that no longer exist, then a good row
		queue("GONE", event("GONE", IssueEvent.TYPE_CONFIRM, 3));
		// Event id 99999 has no issue_event row.
		queue("I5", 99999);
		queue("I5", event("I5", IssueEvent.TYPE_CONFIRM, 4));
		GreenMail mail = mail();

		Result r = schedule();

		assertEquals(0, r.code(), r.out());
		// Only I5 is mailed, yet every queue row, including the four without a mail, is deleted.
		assertEquals(List.of("r2@example.com"), mails(mail).stream().map(m -> m.get(0)).toList());
		assertEquals("0", one("SELECT COUNT(*) FROM queue_issue_notification"));
	}
}
