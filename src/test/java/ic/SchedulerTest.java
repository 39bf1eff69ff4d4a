/*
 * Tests ic.Scheduler, once through the task program (type 18) and otherwise by calling
 * Scheduler.schedule directly. The helpers insert approvers, controls and their people; people and
 * body read the results back. The first test seeds one single control with an old unexecuted check
 * and one derived control with two areas. It runs the task and checks the new checks, the people
 * copied to them and the two mails, then runs again the same day and expects nothing new. The
 * other tests check which controls are due by frequency, and that each system and client pair
 * schedules only its own groups.
 */
package ic;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import cn.Frequency;

/** ic.Scheduler: scheduling the due controls as checks and mailing the due checks. */
class SchedulerTest {

	@BeforeEach
	void clean() {
		reset();
	}

	/** Inserts an approver with a mail address and returns its id. */
	static int approver(String name) {
		sql("INSERT INTO ic_approvers (`user`, approver, email, `system`, client) VALUES (?, ?, ?, ?, ?)",
				name.toUpperCase(), name, name + "@example.com", SYSTEM, CLIENT);
		return lastId();
	}

	/** Inserts an active control of the group and returns its id. */
	static int control(int group, String name, int frequency, String startDate, boolean derived) {
		// derived is stored as 1 or 0; days is always 0 here.
		sql("INSERT INTO ic_control (`group`, `system`, client, name, created_by, frequency, start_date, derived, days) "
				+ "VALUES (?, ?, ?, ?, 'CREATOR', ?, ?, ?, 0)", group, SYSTEM, CLIENT, name, frequency, startDate, derived ? 1 : 0);
		return lastId();
	}

	/** Links a person to a control (area null for the whole control) in ic_control_executer, _approver or _mitigator. */
	static void person(String role, int control, Integer area, int approver) {
		// role picks the table suffix; null area links the person to the whole control.
		sql("INSERT INTO ic_control_" + role + " (control_id, area_id, approver_id) VALUES (?, ?, ?)", control, area, approver);
	}

	/** @return The approver ids of a check in ic_check_executers, _approvers or _mitigators. */
	static List<String> people(String table, String check) {
		// Ordered, so lists compare independently of insert order.
		return column("SELECT approver_id FROM ic_check_" + table + " WHERE check_id = ? ORDER BY approver_id", check);
	}

	/** @return The HTML body of a mail. */
	static String body(MimeMessage m) throws Exception {
		// Expects a multipart mail whose first part holds the HTML as a string; any other content
		// fails the cast.
		return (String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent();
	}

	@Test
	void taskSchedulesChecksAndMailsOnce() throws Exception {
		GreenMail mail = mail();
		sql("INSERT INTO ic_group (`system`, client, name, description) VALUES (?, ?, 'Group', 'Group text')", SYSTEM, CLIENT);
		int group = lastId();
		int executer = approver("exe"), approver = approver("appr"), mitigator = approver("miti"), areaExecuter = approver("areaexe");

		int single = control(group, "Single", Frequency.MONTHLY, "2020-01-01", false);
		person("executer", single, null, executer);
		person("approver", single, null, approver);
		person("mitigator", single, null, mitigator);
		// An earlier check of the single control, never executed.
		sql("INSERT INTO ic_check (control_id, `system`, client, area_id, name, due_date, `status`, send_mail, created) "
				+ "VALUES (?, ?, ?, -1, 'Single', '2020-01-15', 0, 1, '2020-01-01')", single, SYSTEM, CLIENT);
		int old = lastId();
		// Only an executer is linked to the old check, so only the executer mail lists it as
		// overdue.
		sql("INSERT INTO ic_check_executers VALUES (?, ?)", old, executer);

		int derived = control(group, "Derived", Frequency.WEEKLY, "2020-01-01", true);
		sql("INSERT INTO ic_area (`system`, client, name, description) VALUES (?, ?, 'North', 'North area')", SYSTEM, CLIENT);
		int north = lastId();
		sql("INSERT INTO ic_area (`system`, client, name) VALUES (?, ?, 'South')", SYSTEM, CLIENT);
		int south = lastId();
		// North is marked 1 and South 0; the expected result below has a check for North only.
		sql("INSERT INTO ic_control_area VALUES (?, ?, 1), (?, ?, 0)", derived, north, derived, south);
		sql("INSERT INTO ic_area_extrainformation (control_id, area_id, information) VALUES (?, ?, 'North info')", derived, north);
		person("executer", derived, north, areaExecuter);
		person("approver", derived, north, approver);
		person("executer", derived, south, executer);

		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (18, 'TESTER', ?, ?, '{}', '{}')", SYSTEM, CLIENT);
		int task = lastId();
		Result r = run("cn.rallalin.Task", "taskid=" + task);
		assertEquals(0, r.code(), r.out());

		// The old check is excluded; ordering by control id puts the single control first, as it
		// was inserted first.
		List<List<String>> checks = rows("SELECT id, control_id, area_id, area_name, area_extra_information, group_name, group_description, name, "
				+ "due_date = CURDATE(), `status` FROM ic_check WHERE id <> ? ORDER BY control_id", old);
		assertEquals(2, checks.size(), checks.toString());
		List<String> s = checks.get(0), d = checks.get(1);
		// The id is skipped. A control without areas keeps area -1 and null area texts; "1" means
		// due today and "0" is the status.
		assertEquals(Arrays.asList("" + single, "-1", null, null, "Group", "Group text", "Single", "1", "0"), s.subList(1, 10));
		// The derived check copies the area name, the area's extra information and the group
		// texts.
		assertEquals(Arrays.asList("" + derived, "" + north, "North", "North info", "Group", "Group text", "Derived", "1", "0"), d.subList(1, 10));
		assertEquals(List.of("" + executer), people("executers", s.get(0)));
		assertEquals(List.of("" + approver), people("approvers", s.get(0)));
		assertEquals(List.of("" + mitigator), people("mitigators", s.get(0)));
		assertEquals(List.of("" + areaExecuter), people("executers", d.get(0)));
		assertEquals(List.of("" + approver), people("approvers", d.get(0)));
		// The mitigator was linked only to the single control, so the derived check has none.
		assertEquals(List.of(), people("mitigators", d.get(0)));

		// The approver gets both new checks due this week, the executer of overdue checks gets his;
		// the area executer's check is due today only, so he is not mailed yet.
		MimeMessage[] mails = mail.getReceivedMessages();
		assertEquals(2, mails.length);
		MimeMessage toApprover = mails[0], toExecuter = mails[1];
		assertEquals("appr@example.com", toApprover.getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(toApprover.getSubject().contains("Due controls to approve this week"), toApprover.getSubject());
		String text = body(toApprover);
		// Each check is shown as "control id-check id".
		assertTrue(text.contains(single + "-" + s.get(0)) && text.contains(derived + "-" + d.get(0)), text);
		// Names appear as whole table cells, so ">miti<" cannot match inside a longer name.
		assertTrue(text.contains(">miti<") && text.contains(">areaexe<") && text.contains(">New<"), text);
		assertEquals("exe@example.com", toExecuter.getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(toExecuter.getSubject().contains("Overdue controls to execute"), toExecuter.getSubject());
		text = body(toExecuter);
		assertTrue(text.contains(single + "-" + old) && text.contains("2020-01-15") && text.contains(single + "-" + s.get(0)), text);
		// The executer is linked to South only, so the North check must not be in his mail.
		assertFalse(text.contains(">" + derived + "-" + d.get(0) + "<"), text);
		// One overdue record for this pair today.
		assertEquals("1", one("SELECT COUNT(*) FROM ic_overdue_check WHERE `system` = ? AND client = ? AND DATE(`timestamp`) = CURDATE()", SYSTEM, CLIENT));

		// The same day again: no check is due and the mails were sent this week.
		mail();
		assertEquals(0, run("cn.rallalin.Task", "taskid=" + task).code());
		// Still the old check and the two new ones.
		assertEquals("3", one("SELECT COUNT(*) FROM ic_check"));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void controlIsScheduledWhenDueByItsFrequency() {
		sql("INSERT INTO ic_group (`system`, client, name) VALUES (?, ?, 'Group')", SYSTEM, CLIENT);
		int group = lastId();
		int due = control(group, "Due", Frequency.MONTHLY, "2020-01-01", false);
		// Last check created 2020-02-10 on a monthly control, so it is due again and ends with two
		// checks.
		sql("INSERT INTO ic_check (control_id, created) VALUES (?, '2020-02-10')", due);
		int checkedToday = control(group, "Checked today", Frequency.MONTHLY, "2020-01-01", false);
		sql("INSERT INTO ic_check (control_id) VALUES (?)", checkedToday);
		// Starts in the future, so no check is made; the NEVER control below also gets none.
		control(group, "Not started", Frequency.MONTHLY, "2999-01-01", false);
		int neverRun = control(group, "Never run", Frequency.MONTHLY, "2020-01-01", false);
		control(group, "Frequency never", Frequency.NEVER, "2020-01-01", false);
		// daily: overdue once the last check is before yesterday
		int checkedYesterday = control(group, "Checked yesterday", Frequency.DAILY, "2020-01-01", false);
		sql("INSERT INTO ic_check (control_id, created) VALUES (?, CURDATE() - INTERVAL 1 DAY)", checkedYesterday);

		assertTrue(Scheduler.schedule());

		// Controls without checks are missing from the grouped list; each entry is "control
		// id,number of checks".
		assertEquals(Arrays.asList(due + ",2", checkedToday + ",1", neverRun + ",1", checkedYesterday + ",1"),
				column("SELECT CONCAT(control_id, ',', COUNT(*)) FROM ic_check GROUP BY control_id ORDER BY control_id"));
	}

	@Test
	void eachPairSchedulesOnlyTheControlsOfItsGroups() throws Exception {
		// Same client, two systems, each with its own group and one due control.
		for (String system : new String[] { "AAA", SYSTEM }) {
			sql("INSERT INTO ic_group (`system`, client, name) VALUES (?, ?, 'Group')", system, CLIENT);
			control(lastId(), "Due " + system, Frequency.MONTHLY, "2020-01-01", false);
		}
		Path log = Paths.get(LOGS, "junit.log");
		// Only log lines written after this point are searched below.
		int before = Files.readAllLines(log).size();

		assertTrue(Scheduler.schedule());

		List<String> lines = Files.readAllLines(log);
		// The optional space lets the pattern match the count with or without a space before
		// "controls".
		Matcher m = Pattern.compile("found (\\d+) ?controls to schedule on (\\S+)").matcher(String.join("\n", lines.subList(before, lines.size())));
		List<String> found = new ArrayList<String>();
		while (m.find())
			found.add(m.group(2) + ":" + m.group(1));
		// Each pair must report exactly its own single control, AAA first.
		assertEquals(List.of("AAA:1", SYSTEM + ":1"), found);
		assertEquals("2", one("SELECT COUNT(DISTINCT control_id) FROM ic_check"));
	}
}
