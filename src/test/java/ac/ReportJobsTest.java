/*
 * Runs three processes end to end against rows that each test inserts: the risk analysis report,
 * the favourite scheduler and the report mailer. It then checks the report files, queue rows and
 * mails they leave behind. Small insert helpers build users, roles, risks and functionalities.
 * fixture combines them into one scenario covering four risk types and stores the ids in static
 * fields that the assertions and RiskRulesTest read. Processes are started through run, usually
 * with a queue task id, and their results are read back from REPORTS, the database or a GreenMail
 * server.
 */
package ac;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import ac.report.tools.RiskUtils;
import cn.SapUser;

/** The AC risk analysis report (task type 7), the scheduled reports (task type 36) and their mails. */
class ReportJobsTest {
	/** Ids of the fixture's risks, Pay's activity, authorization fields and objects. */
	static int critRole, critTcode, sodRole, sodFunc, payActivity;
	/**
	 * These fields are static and package visible so RiskRulesTest can use them through a static
	 * import. They hold ids only after fixture has run, and functionality reads sTcode and fBkpf,
	 * so both must be set before it is called.
	 */
	static int tcd, actvt, sTcode, fBkpf;

	@BeforeEach
	void clean() {
		reset();
	}

	/** Inserts a row and returns its id. */
	static int insert(String statement, Object... values) {
		// The id comes from lastId right after the statement, so no other insert may run between
		// the two calls.
		sql(statement, values);
		return lastId();
	}

	static int role(String name, String type) {
		return insert("INSERT INTO um_role (`system`, client, role, `type`) VALUES (?, ?, ?, ?)", SYSTEM, CLIENT, name, type);
	}

	static void user(String name, String mail, String locked, int... roles) {
		// With no role ids the user is stored without any um_user_role row, as the mail test
		// needs.
		int id = insert("INSERT INTO um_user (`system`, client, user, mail, locked) VALUES (?, ?, ?, ?, ?)", SYSTEM, CLIENT, name, mail, locked);
		for (int role : roles)
			sql("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (?, ?, ?, ?)", id, role, SYSTEM, CLIENT);
	}

	static int risk(String type, String name) {
		return insert("INSERT INTO sod_rule (`system`, client, rule_type, name) VALUES (?, ?, ?, ?)", SYSTEM, CLIENT, type, name);
	}

	/** A functionality of one activity with S_TCODE TCD tcode and, when given, F_BKPF_BUK ACTVT activity. */
	static int functionality(int risk, String name, String tcode, String activity) {
		// Returns the activity id rather than the functionality id, so tests can compare it with a
		// violation cause's activityId.
		int func = insert("INSERT INTO sod_functionalities (name, description) VALUES (?, ?)", name, name + " documents");
		int act = insert("INSERT INTO sod_activities (func_id) VALUES (?)", func);
		// Both values use field_number 1, the position where fixture stores TCD for S_TCODE and
		// ACTVT for F_BKPF_BUK through field1_id.
		sql("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (?, ?, 1, ?)", act, sTcode, tcode);
		// A null activity leaves the functionality with only its tcode value, as Pay has.
		if (activity != null)
			sql("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (?, ?, 1, ?)", act, fBkpf, activity);
		sql("INSERT INTO sod_sod_func_func (risk_id, sod_func_id) VALUES (?, ?)", risk, func);
		return act;
	}

	/**
	 * ALICE holds CRIT, R_POST (FB01, ACTVT 01) and the composite C_FIN with R_PAY (F110, ACTVT 02);
	 * BOB only R_POST; CAROL is locked and holds CRIT. Risks: crit_role CRIT, crit_tcode F110,
	 * sod_role2 R_POST / R_PAY, sod_func Post (FB01 + ACTVT 01) / Pay (F110). ALICE used F110.
	 */
	static void fixture() {
		// Fields are inserted first because each authorization object refers to its first field by
		// id.
		tcd = insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES (?, ?, 'TCD')", SYSTEM, CLIENT);
		actvt = insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES (?, ?, 'ACTVT')", SYSTEM, CLIENT);
		fBkpf = insert("INSERT INTO sod_auth_object (`system`, client, `object`, field1_id) VALUES (?, ?, 'F_BKPF_BUK', ?)", SYSTEM, CLIENT, actvt);
		insert("INSERT INTO sod_auth_object (`system`, client, `object`, field1_id) VALUES (?, ?, 'S_SERVICE', ?)", SYSTEM, CLIENT, tcd);
		sTcode = insert("INSERT INTO sod_auth_object (`system`, client, `object`, field1_id) VALUES (?, ?, 'S_TCODE', ?)", SYSTEM, CLIENT, tcd);
		insert("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES (?, ?, 'FB01', 'Post document')", SYSTEM, CLIENT);
		int f110 = insert("INSERT INTO um_tcode (`system`, client, tcode, description) VALUES (?, ?, 'F110', 'Payment run')", SYSTEM, CLIENT);
		// Type "S" marks the single roles and "C" the composite C_FIN, which holds R_PAY through
		// um_role_comp below.
		int roleCrit = role("CRIT", "S"), rolePost = role("R_POST", "S"), rolePay = role("R_PAY", "S"), roleFin = role("C_FIN", "C");
		sql("INSERT INTO um_role_comp (composite, single) VALUES (?, ?)", roleFin, rolePay);
		String auth = "INSERT INTO um_role_auth (role_id, `object`, field, low) VALUES (?, ?, ?, ?)";
		// R_POST and R_PAY differ in both tcode and ACTVT, which lets the sod_func test tell which
		// role caused each functionality.
		sql(auth, rolePost, "S_TCODE", "TCD", "FB01");
		sql(auth, rolePost, "F_BKPF_BUK", "ACTVT", "01");
		sql(auth, rolePay, "S_TCODE", "TCD", "F110");
		sql(auth, rolePay, "F_BKPF_BUK", "ACTVT", "02");
		// CAROL is the only user with locked value "L", so the summary test with
		// excludeUsersLocked expects her rows to be gone.
		user("ALICE", "alice@example.com", "U", roleCrit, rolePost, roleFin);
		user("BOB", "bob@example.com", "U", rolePost);
		user("CAROL", "carol@example.com", "L", roleCrit);
		critRole = risk("crit_role", "Critical role");
		sql("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, ?)", critRole, roleCrit);
		critTcode = risk("crit_tcode", "Payment");
		sql("INSERT INTO sod_crit_tcode (rule_id, tcode_id) VALUES (?, ?)", critTcode, f110);
		sodRole = risk("sod_role2", "Post and pay roles");
		// The role SoD risk gets one role on each side, A and B.
		sql("INSERT INTO sod_sod_role2 (rule_id, role_id, side) VALUES (?, ?, 'A'), (?, ?, 'B')", sodRole, rolePost, sodRole, rolePay);
		sodFunc = risk("sod_func", "Post and pay");
		functionality(sodFunc, "Post", "FB01", "01");
		// Pay has no ACTVT value, so R_PAY's ACTVT 02 plays no part in the sod_func risk.
		payActivity = functionality(sodFunc, "Pay", "F110", null);
		// The usage table for this system and client is created here. ALICE's two F110 uses on
		// different days let the detailed report show only the later one under Tcode Usage.
		sql("CREATE TABLE um_usage_tst_100 (user VARCHAR(12), tcode VARCHAR(20), `date` DATE, program VARCHAR(40))");
		sql("INSERT INTO um_usage_tst_100 VALUES ('ALICE', 'F110', '2024-05-02', 'X'), ('ALICE', 'F110', '2024-04-01', 'X')");
	}

	static int queue(int type, String params, String attributes) {
		// Every task is queued for user TESTER, which the scheduler test expects to find copied
		// into queued_reports.
		return insert("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (?, 'TESTER', ?, ?, ?, ?)",
				type, SYSTEM, CLIENT, params, attributes);
	}

	static String params(String more) {
		// more follows a comma, so it must be a non-empty JSON member list;
		// params("\"outputFormat\":0") ends with ,"ruleType":"all","outputFormat":0}.
		return "{\"system\":\"" + SYSTEM + "\",\"client\":\"" + CLIENT + "\",\"language\":\"en\",\"ruleType\":\"all\"," + more + "}";
	}

	@Test
	void detailedCsvReportThroughTheTaskQueue() throws Exception {
		fixture();
		// Task type 7 with outputFormat 0 writes a semicolon separated CSV named after the task
		// id.
		int task = queue(7, params("\"reportType\":\"user\",\"summeryOnly\":\"\",\"outputFormat\":0,"
				+ "\"showFuncDescription\":\"X\",\"showUserUsage\":\"X\",\"showTcodeDescription\":\"X\""), "{}");

		Result r = run("cn.rallalin.Task", "taskid=" + task);

		assertEquals(0, r.code(), r.out());
		// Status 2 is the finished state this test expects after a successful run.
		assertEquals("2", one("SELECT status FROM queue_task WHERE id = ?", task));
		List<String> lines = Files.readAllLines(Paths.get(REPORTS, "AC_RiskAnalysis_" + task + ".csv"));
		assertEquals("No.;Risk type;Risk ID;Risk name;User;Role;Composite;Functionality;Functionality description;"
				+ "Tcode/Service;Tcode Usage;Tcode/Service description;Role details;Activity details", lines.get(0));
		// From "User" on; locked CAROL is not excluded. Role details are the risk's authorization.
		List<String> rows = lines.stream().skip(1).map(l -> String.join(";", Arrays.copyOfRange(l.split(";", -1), 4, 14))).toList();
		// Rows are expected in file order: the critical role, the critical tcode with ALICE's
		// later usage date, both sides of the role SoD, then Post's two authorizations and Pay's.
		// Role details hold object id, field id, value and SIMPLE. Splitting with limit -1 keeps
		// trailing empty cells.
		assertEquals(List.of(
				"ALICE;CRIT;;;;;;;;",
				"ALICE;R_PAY;C_FIN;;;F110;2024-05-02;Payment run;;",
				"ALICE;R_POST;;;;;;;;",
				"ALICE;R_PAY;C_FIN;;;;;;;",
				"ALICE;R_POST;;Post;Post documents;Non tcode activity;;;" + fBkpf + " " + actvt + " 01 SIMPLE;F_BKPF_BUK ACTVT 01 (TCD FB01)",
				"ALICE;R_POST;;Post;Post documents;FB01;;Post document;" + sTcode + " " + tcd + " FB01 SIMPLE;S_TCODE (TCD FB01)",
				"ALICE;R_PAY;C_FIN;Pay;Pay documents;F110;2024-05-02;Payment run;" + sTcode + " " + tcd + " F110 SIMPLE;S_TCODE (TCD F110)",
				"CAROL;CRIT;;;;;;;;"), rows);
		// The Risk ID is padded to five digits, so an id of 7 prints as 00007.
		assertTrue(lines.get(1).startsWith("1;Critical Roles;" + String.format("%05d", critRole) + ";Critical role;"), lines.get(1));
	}

	@Test
	void userAndRoleSelectionsMayHoldApostrophes() throws Exception {
		// The names contain apostrophes, so the selections must reach the report queries with the
		// names intact.
		int role = role("Z_O'NEIL", "S");
		user("O'BRIEN", "ob@example.com", "U", role);
		// BOB holds the same role but is not selected, so a single data row shows that the user
		// selection is applied.
		user("BOB", "bob@example.com", "U", role);
		sql("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, ?)", risk("crit_role", "Critical role"), role);
		int users = queue(7, params("\"reportType\":\"user\",\"summeryOnly\":\"on\",\"outputFormat\":0,\"user\":[\"O'BRIEN\"]"), "{}");
		// This task uses roleType "S" with one selected role, so the role report's row carries
		// only that role.
		int roles = queue(7, params("\"reportType\":\"roles\",\"roleType\":\"S\",\"summeryOnly\":\"on\",\"outputFormat\":0,\"role\":[\"Z_O'NEIL\"]"), "{}");

		for (int task : new int[] { users, roles }) {
			// Both tasks run through ac.report.Report directly instead of through the task queue.
			assertEquals(0, run("ac.report.Report", "system=" + SYSTEM, "client=" + CLIENT, "taskid=" + task).code());
			List<String> lines = Files.readAllLines(Paths.get(REPORTS, "AC_RiskAnalysis_" + task + ".csv"));
			// Each file holds a header plus one summary row.
			assertEquals(2, lines.size(), lines.toString());
			assertTrue(lines.get(1).contains(task == users ? "\"O'BRIEN\";\"Z_O'NEIL\"" : "\"Z_O'NEIL\""), lines.get(1));
		}
	}

	@Test
	void riskUtilsReadsApprovalsAndTcodeObjectsOfEachSystem() {
		// Approvals are keyed by system: ALICE is approved in this system and BOB only in QAS.
		sql("INSERT INTO sod_approved_user (risk_id, username, `system`, client) VALUES (1, 'ALICE', ?, ?), (1, 'BOB', 'QAS', ?)", SYSTEM, CLIENT, CLIENT);
		// Both objects are named S_TCODE, so the checks below pass only when the id and the system
		// given belong together.
		int tst = insert("INSERT INTO sod_auth_object (`system`, client, `object`) VALUES (?, ?, 'S_TCODE')", SYSTEM, CLIENT);
		int qas = insert("INSERT INTO sod_auth_object (`system`, client, `object`) VALUES ('QAS', ?, 'S_TCODE')", CLIENT);

		assertTrue(RiskUtils.isUserApprovedForRisk(1, new SapUser("ALICE", SYSTEM, CLIENT)));
		assertTrue(RiskUtils.isUserApprovedForRisk(1, new SapUser("BOB", "QAS", CLIENT)));
		assertFalse(RiskUtils.isUserApprovedForRisk(1, new SapUser("ALICE", "QAS", CLIENT)));
		assertTrue(RiskUtils.isS_Object(tst, SYSTEM, CLIENT));
		assertTrue(RiskUtils.isS_Object(qas, "QAS", CLIENT));
		assertFalse(RiskUtils.isS_Object(tst, "QAS", CLIENT));
	}

	@Test
	void summaryExcelReportWithoutLockedUsers() throws Exception {
		fixture();
		// outputFormat 1 writes an xlsx workbook, and excludeUsersLocked should drop CAROL.
		int task = queue(7, params("\"reportType\":\"user\",\"summeryOnly\":\"on\",\"outputFormat\":1,\"excludeUsersLocked\":\"X\""), "{}");

		Result r = run("ac.report.Report", "system=" + SYSTEM, "client=" + CLIENT, "taskid=" + task);

		assertEquals(0, r.code(), r.out());
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(REPORTS + "/AC_RiskAnalysis_" + task + ".xlsx"))) {
			assertEquals(List.of("Selections", "Data"), List.of(wb.getSheetName(0), wb.getSheetName(1)));
			// The first Selections row holds the task id in its second cell.
			assertEquals("" + task, cells(wb.getSheet("Selections").getRow(0)).get(1));
			Map<String, String> byRisk = new HashMap<String, String>();
			// Rows are keyed by the risk name in column 3, so the header becomes the "Risk name"
			// entry. A later row with the same name would replace an earlier one.
			for (Row row : wb.getSheet("Data")) {
				List<String> cells = cells(row);
				if (!cells.isEmpty())
					byRisk.put(cells.get(3), String.join("|", cells.subList(4, cells.size())));
			}
			// Summary rows join several roles or functionalities of one risk with ", ". Map.of
			// equality fails on any extra risk name.
			assertEquals(Map.of(
					"Risk name", "User|Role|Composite|Functionality|Tcode/Service",
					"Critical role", "ALICE|CRIT|||",
					"Payment", "ALICE|R_PAY|C_FIN||",
					"Post and pay roles", "ALICE|R_POST, R_PAY|C_FIN||",
					"Post and pay", "ALICE|R_POST, R_PAY|C_FIN|Post, Pay|"), byRisk);
		}
	}

	private static List<String> cells(Row row) {
		DataFormatter f = new DataFormatter();
		List<String> cells = new ArrayList<String>();
		// forEach visits only the cells present in the row, so positions shift when a writer
		// leaves blank cells out. DataFormatter returns each cell's displayed text.
		row.forEach(c -> cells.add(f.formatCellValue(c)));
		return cells;
	}

	@Test
	void scheduledReportsRequeueDueFavourites() {
		String params = params("\"reportType\":\"user\"");
		// fav "S" marks a scheduled favourite, and frequency differs per task.
		int neverRun = queue(7, params, "{\"name\":\"Weekly\",\"fav\":\"S\",\"frequency\":1}");
		int ranToday = queue(7, params, "{\"name\":\"Monthly\",\"fav\":\"S\",\"frequency\":3}");
		int failed = queue(7, params, "{\"name\":\"Failed\",\"fav\":\"S\",\"frequency\":3}");
		int notFavourite = queue(7, params, "{\"name\":\"Once\",\"frequency\":0}");
		// ranToday and notFavourite finished today, and failed ended today with status 4. neverRun
		// is set to finished below but has no start time.
		sql("UPDATE queue_task SET status = 2, `start` = NOW(), `end` = NOW() WHERE id IN (?, ?)", ranToday, notFavourite);
		sql("UPDATE queue_task SET status = 4, `start` = NOW(), `end` = NOW() WHERE id = ?", failed);
		sql("UPDATE queue_task SET status = 2 WHERE id = ?", neverRun);
		// Type 36 is the scheduler task, queued with empty params.
		int scheduler = queue(36, "{}", "{}");

		Result r = run("cn.rallalin.Task", "taskid=" + scheduler);

		assertEquals(0, r.code(), r.out());
		// Only neverRun and failed are due, and each gets a queued_reports row with its task's
		// user, system and client.
		assertEquals(List.of(List.of("" + neverRun, "TESTER", SYSTEM, CLIENT), List.of("" + failed, "TESTER", SYSTEM, CLIENT)),
				rows("SELECT report_id, user, `system`, client FROM queued_reports ORDER BY report_id"));
		// Each row reads "id status startIsNull". Requeued tasks return to status 0 with start
		// cleared, for example neverRun + " 0 1", while the other two keep status 2 and their
		// start time.
		assertEquals(List.of(neverRun + " 0 1", ranToday + " 2 0", failed + " 0 1", notFavourite + " 2 0"),
				column("SELECT CONCAT(id, ' ', status, ' ', `start` IS NULL) FROM queue_task WHERE `type` = 7 ORDER BY id"));
	}

	@Test
	void emailReportsMailsEachQueuedReportWithItsFile() throws Exception {
		// Mails sent by the process are caught by this GreenMail server.
		GreenMail mail = mail();
		user("ALICE", "alice@example.com", "U");
		user("BOB", "bob@example.com", "U");
		// The sender address is taken from settings_sod's workflow_notifications_email.
		sql("INSERT INTO settings_sod (`system`, client, workflow_notifications_email) VALUES (?, ?, 'ac@example.com')", SYSTEM, CLIENT);
		int first = queue(7, params("\"outputFormat\":0"), "{\"name\":\"First\",\"fav\":\"S\",\"frequency\":1}");
		int second = queue(7, params("\"outputFormat\":0"), "{\"name\":\"Second\",\"fav\":\"S\",\"frequency\":1}");
		// The mailer attaches report files that already exist; this test writes them itself
		// instead of running the report.
		Files.writeString(Paths.get(REPORTS, "AC_RiskAnalysis_" + first + ".csv"), "first report\n");
		Files.writeString(Paths.get(REPORTS, "AC_RiskAnalysis_" + second + ".csv"), "second report\n");
		// Each queued report names the user who receives it.
		sql("INSERT INTO queued_reports (report_id, user, `system`, client) VALUES (?, 'ALICE', ?, ?), (?, 'BOB', ?, ?)",
				first, SYSTEM, CLIENT, second, SYSTEM, CLIENT);

		Result r = run("ac.EmailReports", "system=" + SYSTEM, "client=" + CLIENT);

		assertEquals(0, r.code(), r.out());
		Map<String, String> received = new HashMap<String, String>();
		for (MimeMessage m : mail.getReceivedMessages()) {
			assertEquals("ac@example.com", m.getFrom()[0].toString());
			MimeMultipart parts = (MimeMultipart) m.getContent();
			// Body part 1 is the attachment. Its text is compared with the file written above and
			// keyed by recipient and subject.
			received.put(m.getAllRecipients()[0] + " " + m.getSubject(), parts.getBodyPart(1).getContent().toString().trim());
		}
		assertEquals(Map.of("alice@example.com AC Scheduled report 'First'", "first report",
				"bob@example.com AC Scheduled report 'Second'", "second report"), received);
		// Reports that were mailed are removed from queued_reports.
		assertEquals("0", one("SELECT COUNT(*) FROM queued_reports"));
	}
}
