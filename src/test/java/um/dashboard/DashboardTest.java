/*
 * Tests the dashboard jobs against a test database. Each test seeds rows with sql, starts one job
 * class through run with system and client arguments, and then checks the tables, log files,
 * workbooks or mails the job leaves. extract and usage build the tcode, role, user and usage rows
 * that most jobs read. reset runs before every test, so every test starts from the same base. The
 * chain test runs the whole Dashboard job once, while the others start a single step to check an
 * edge case: a broken usage table, a first program-usage run, or a failing insert during the
 * authorization transfer.
 */
package um.dashboard;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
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

/** The UM dashboard chain, its child steps and the authorization object transfer. */
class DashboardTest {
	/**
	 * The ISO text of yesterday's date; assertions compare job output with it as a string, so
	 * usage rows dated with it must come back in the same form.
	 */
	static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
	/**
	 * Fills two adjacent VALUES columns with the quoted system and client; table names such as
	 * um_usage_tst_100 below only match the tables the jobs use when SYSTEM and CLIENT are the
	 * pair those names encode.
	 */
	static final String SC = "'" + SYSTEM + "', '" + CLIENT + "'";

	/**
	 * Called before every test, so counts asserted later, such as four users, depend only on what
	 * the test itself inserts after reset.
	 */
	@BeforeEach
	void clean() {
		reset();
	}

	/**
	 * The SAP extract as the loaders leave it: tcodes 1-6 (SU03 nonexistent), categories 1
	 * (Professional, 100, SU01 type GB) and 2 (Limited, 20, GC), single roles 1 (SU01, cat 1),
	 * 2 (SU01-SU10, cat 2) and 3 (SE*), composite 4 holding role 1, users 1 ANNA (GC, role 1),
	 * 2 BO (GB, roles 2 and 3), 3 CARL (GB, role 4) and 4 BATCH (type B, no role).
	 */
	static void extract() {
		// Only tcode 3 carries the nonexistent flag X. The RTR test expects role 2's range SU01 to
		// SU10 to yield SU01, SU02 and SU10 but not SU03.
		sql("INSERT INTO um_tcode (id, `system`, client, tcode, nonexistent) VALUES (1, " + SC + ", 'SU01', ''), (2, " + SC
				+ ", 'SU02', ''), (3, " + SC + ", 'SU03', 'X'), (4, " + SC + ", 'SU10', ''), (5, " + SC + ", 'SE16', ''), (6, " + SC
				+ ", 'SE38', '')");
		// license_map_su01 ties a user's license_type to a category; with cost 100, the two GB
		// users give category 1 a sum of 200 in the license test.
		sql("INSERT INTO license_category (id, `system`, client, category, cost, license_map_su01) VALUES (1, " + SC
				+ ", 'Professional', 100, 'GB'), (2, " + SC + ", 'Limited', 20, 'GC')");
		// Roles 1 and 2 carry a license category, roles 3 and 4 none; type C makes 4 the composite
		// that the next insert links to single role 1.
		sql("INSERT INTO um_role (id, `system`, client, role, `type`, license_category_id) VALUES (1, " + SC
				+ ", 'Z_SINGLE', 'S', 1), (2, " + SC + ", 'Z_RANGE', 'S', 2), (3, " + SC + ", 'Z_WILD', 'S', NULL), (4, " + SC
				+ ", 'Z_COMP', 'C', NULL)");
		sql("INSERT INTO um_role_comp (composite, single) VALUES (4, 1)");
		// An empty high marks a single tcode, a non-empty high a range, and a trailing star a
		// prefix. Role 3's S_USER_GRP row also has low SU01, and RTR must ignore it: role 3 ends
		// with SE16 and SE38 only.
		sql("INSERT INTO um_role_auth (role_id, `object`, field, low, high) VALUES (1, 'S_TCODE', 'TCD', 'SU01', ''),"
				+ " (2, 'S_TCODE', 'TCD', 'SU01', 'SU10'), (3, 'S_TCODE', 'TCD', 'SE*', ''), (3, 'S_USER_GRP', 'CLASS', 'SU01', '')");
		// BATCH has type B and NULL license type and name, so it is the non-dialog user and gets
		// cat_s 0 in the license test.
		sql("INSERT INTO um_user (id, `system`, client, user, `type`, license_type, first_name) VALUES (1, " + SC
				+ ", 'ANNA', 'A', 'GC', 'Anna'), (2, " + SC + ", 'BO', 'A', 'GB', 'Bo'), (3, " + SC + ", 'CARL', 'A', 'GB', 'Carl'), (4, "
				+ SC + ", 'BATCH', 'B', NULL, NULL)");
		// BATCH has no role row, and CARL reaches role 1 only through composite 4.
		sql("INSERT INTO um_user_role (user_id, role_id, `system`, client) VALUES (1, 1, " + SC + "), (2, 2, " + SC + "), (2, 3, "
				+ SC + "), (3, 4, " + SC + ")");
	}

	/** Creates um_usage_tst_100 as the loader does and fills it with (user, tcode, date, program) rows. */
	static void usage(String... rows) {
		// The column order matches the positional insert below. A test that creates this table
		// without the date column makes the usage query fail.
		sql("CREATE TABLE um_usage_tst_100 (user VARCHAR(12), tcode VARCHAR(20), `date` DATE, program VARCHAR(40))");
		// The values are read four at a time as user, tcode, date and program; a count that is not
		// a multiple of four throws ArrayIndexOutOfBoundsException on the last group.
		for (int i = 0; i < rows.length; i += 4)
			sql("INSERT INTO um_usage_tst_100 VALUES (?, ?, ?, ?)", rows[i], rows[i + 1], rows[i + 2], rows[i + 3]);
	}

	@Test
	void chainFillsEveryStepsTable() throws Exception {
		extract();
		// BO's SU02 row is three days old and stays out of yesterday's figures; ANNA's and CARL's
		// SAPLSUU5 rows give the program count of 2 asserted at the end.
		usage("ANNA", "SU01", YESTERDAY, "SAPLSUU5", "CARL", "SU01", YESTERDAY, "SAPLSUU5",
				"BO", "SE16", YESTERDAY, "SAPLSETB", "BO", "SU02", LocalDate.now().minusDays(3).toString(), "SAPMSUU0");
		// The ProgramUsage step reads this Fiori table; its single ANNA row gives the count of 1
		// for #User-manage.
		sql("CREATE TABLE um_usage_fiori_tst_100 (`system` VARCHAR(10), client VARCHAR(3), username VARCHAR(12), fioriref VARCHAR(255),"
				+ " fiorilink VARCHAR(512), `timestamp` DATETIME)");
		sql("INSERT INTO um_usage_fiori_tst_100 VALUES (" + SC + ", 'ANNA', 'ref', '#User-manage', NOW())");
		// BO holding SAP_ALL is the only profile row, so the sapall figures come out as count_new
		// 0 and count_all 1.
		sql("INSERT INTO um_user_profile VALUES (" + SC + ", 'BO', 'SAP_ALL')");
		sql("INSERT INTO um_info VALUES (" + SC + ", NOW() - INTERVAL 2 DAY)");
		// A journal row for each of the four roles lets Dashboard_B write usage figures per role,
		// including composite 4 checked below.
		sql("INSERT INTO um_role_journal (role_id) VALUES (1), (2), (3), (4)");
		// With no high-usage settings row, the step only applies retention: the 90-day-old row is
		// deleted and today's remains, giving the count of 1.
		sql("INSERT INTO prd_trace_view_hits (`date`, `system`, client, user, tcode, hits, dynpro) VALUES"
				+ " (CURDATE(), " + SC + ", 'BO', 'SE16', 900, 900), (CURDATE() - INTERVAL 90 DAY, " + SC + ", 'BO', 'SE16', 900, 900)");

		Result r = run("um.dashboard.Dashboard", "system=" + SYSTEM, "client=" + CLIENT);
		// Passing r.out() as the message prints the job's output when the exit code is not 0.
		assertEquals(0, r.code(), r.out());

		// Each child step logs to its own file named after the chain class and the step label; the
		// step name is the failure message.
		for (String step : List.of("RTR", "Trace", "ETL-1", "ETL-5", "ETL-L1", "ETL-B(rolejournalusage)", "ETL-HighUsage", "ETL-ProgramUsage"))
			assertTrue(Files.exists(Paths.get(LOGS, "um.dashboard.Dashboard_" + step + ".log")), step);
		// RTR
		assertEquals(List.of("1"), column("SELECT tcode_id FROM um_role_tcode WHERE role_id = 1 AND um_delete = 0"));
		// Trace and Dashboard_2
		assertEquals(YESTERDAY, one("SELECT last_active_date FROM um_dash_inactive_users_tst_100 WHERE user = 'CARL'"));
		// BATCH has no usage row, so its last active date stays NULL.
		assertNull(one("SELECT last_active_date FROM um_dash_inactive_users_tst_100 WHERE user = 'BATCH'"));
		// Of the four users, only BATCH has no usage, so the counts are 4 and 1.
		assertEquals(List.of("4", "1"), rows("SELECT count_users, count_inactive_users FROM um_dash_inactive_users_history").get(0));
		// Dashboard_1: SU01 used, SU10 never
		assertEquals(YESTERDAY, one("SELECT last_used_date FROM um_dash_unused_tcodes_tst_100 WHERE tcode_id = 1"));
		// The cast reads the zero date as text. SU10 appears in no usage row and keeps the zero
		// date.
		assertEquals("0000-00-00", one("SELECT CAST(last_used_date AS CHAR) FROM um_dash_unused_tcodes_tst_100 WHERE tcode_id = 4"));
		// Dashboard_4
		assertEquals(List.of("A", "0", "1", "1"), rows("SELECT `type`, count_new, count_all, count_total FROM um_dash_sapall").get(0));
		// Dashboard_5: yesterday ANNA used role 1 and BO role 3
		assertEquals(List.of(YESTERDAY, "4", "2"), rows("SELECT `date`, allocated_roles, used_roles FROM um_dash_used_roles_history").get(0));
		// There are four assignments (ANNA 1, BO 2 and 3, CARL 4) and two of them are used.
		assertEquals(List.of("4", "2"), rows("SELECT role_assignments, role_usages FROM um_dash_role_assignment_history").get(0));
		// Dashboard_6, _7, _9, _A (no derived role: 0)
		assertEquals(List.of("4", "4", "0", "0"), rows("SELECT count_total, count_open, count_locked, count_outofvalidity FROM um_dash_user_counts").get(0));
		// Only role 2 is in category 2, named Limited.
		assertEquals(List.of("Limited", "1"), rows("SELECT category, count_roles FROM um_dash_roles_per_license_category WHERE category_id = 2").get(0));
		assertEquals(List.of("B", "1", "1"), rows("SELECT `type`, valid, `count` FROM um_dash_nondialog_user_count").get(0));
		// Role 4 is the one composite and roles 1 to 3 are the singles; no master or derived role
		// exists.
		assertEquals(List.of("1", "3", "0", "0"), rows("SELECT count_composite, count_single, count_master, count_derived FROM um_dash_roles_by_type").get(0));
		// Dashboard_L1: ANNA has GC in SU01, Professional by role and by usage
		assertEquals(List.of("2", "1", "1"), rows("SELECT cat_s, cat_r, cat_u FROM um_dash_license_alloc WHERE user = 'ANNA'").get(0));
		// Category 1 by role comes only from ANNA's role 1, because composite 4 and role 3 carry
		// no category.
		assertEquals("1", one("SELECT `count` FROM um_dash_license_alloc_history WHERE alloc_type = 'R' AND category_id = 1"));
		// Dashboard_B: the composite through its single role
		assertEquals(List.of("1", "1", YESTERDAY), rows("SELECT usage_users, usage_tcodes, last_used FROM um_role_journal WHERE role_id = 4").get(0));
		// Dashboard_HighUsage: no settings, so no mail, only the 60 days retention
		assertEquals("1", one("SELECT COUNT(*) FROM prd_trace_view_hits"));
		// Dashboard_ProgramUsage
		assertEquals("2", one("SELECT `count` FROM um_dash_program_usage_tst_100 WHERE program = 'SAPLSUU5'"));
		assertEquals("1", one("SELECT `count` FROM um_dash_fiori_usage_tst_100 WHERE program = '#User-manage'"));
	}

	/**
	 * Dashboard_1 must survive a usage table it cannot query and treat every tcode as never used.
	 */
	@Test
	void unusedTcodesWithoutReadableUsageAreNeverUsed() {
		extract();
		// Links role 1 to tcode 1 directly, so Dashboard_1 has a tcode to report without running
		// RTR first.
		sql("INSERT INTO um_role_tcode (role_id, tcode_id, `system`, client, um_delete) VALUES (1, 1, " + SC + ", 0)");
		// a usage table without its date column: the usage query fails
		sql("CREATE TABLE um_usage_tst_100 (user VARCHAR(12), tcode VARCHAR(20))");

		Result r = run("um.dashboard.Dashboard_1", "system=" + SYSTEM, "client=" + CLIENT);
		// The failing usage query must not fail the step: it exits 0 and still writes tcode 1 with
		// the zero date.
		assertEquals(0, r.code(), r.out());
		assertEquals("0000-00-00", one("SELECT CAST(last_used_date AS CHAR) FROM um_dash_unused_tcodes_tst_100 WHERE tcode_id = 1"));
	}

	@Test
	void rtrTransfersSingleRangeAndWildcardTcodes() {
		extract();
		// left from an earlier transfer of role 1
		sql("INSERT INTO um_role_tcode (role_id, tcode_id, `system`, client, um_delete) VALUES (1, 6, " + SC + ", 0)");

		Result r = run("um.dashboard.RTR", "system=" + SYSTEM, "client=" + CLIENT);
		assertEquals(0, r.code(), r.out());

		// Sorting inside GROUP_CONCAT gives one comparable string per role; um_delete = 0 keeps
		// only live links.
		String tcodes = "SELECT GROUP_CONCAT(tcode ORDER BY tcode) FROM um_role_tcode JOIN um_tcode ON um_tcode.id = tcode_id"
				+ " WHERE role_id = ? AND um_role_tcode.um_delete = 0";
		assertEquals("SU01", one(tcodes, 1));
		assertEquals("SU01,SU02,SU10", one(tcodes, 2));
		assertEquals("SE16,SE38", one(tcodes, 3));
		// The stale link stays in the table with um_delete 1 instead of being removed.
		assertEquals("1", one("SELECT um_delete FROM um_role_tcode WHERE role_id = 1 AND tcode_id = 6"));
		// Every S_TCODE authorization row must be flagged transferred after the run.
		assertEquals("0", one("SELECT COUNT(*) FROM um_role_auth WHERE `object` = 'S_TCODE' AND transferred = 0"));
	}

	@Test
	void licenceAllocationBySu01RolesAndUsage() throws Exception {
		extract();
		// without usage: every user "No usage", the SU01 and role sums still counted per category
		Result r = run("um.dashboard.Dashboard_L1", "system=" + SYSTEM, "client=" + CLIENT);
		assertEquals(0, r.code(), r.out());
		String history = "SELECT `count`, sum_cost FROM um_dash_license_alloc_history WHERE alloc_type = ? AND category_id = ?";
		// Two GB users map to Professional: 2 × 100 = 200.
		assertEquals(List.of("2", "200"), rows(history, "S", 1).get(0));
		// Only BO's role 2 falls in Limited: 1 × 20 = 20.
		assertEquals(List.of("1", "20"), rows(history, "R", 2).get(0));
		// All four users land in category -1 at cost 0.
		assertEquals(List.of("4", "0"), rows(history, "U", -1).get(0));

		// ANNA: role usage; BO: a tcode of no role; CARL: two WebDynpro apps only; BATCH: none
		sql("DELETE FROM um_dash_license_alloc_history");
		// Role 1 gets SU01 and role 3 gets SE16 directly, so L1 can map usage to roles without
		// RTR.
		sql("INSERT INTO um_role_tcode (role_id, tcode_id, `system`, client, um_delete) VALUES (1, 1, " + SC + ", 0), (3, 5, " + SC + ", 0)");
		usage("ANNA", "SU01", YESTERDAY, "P", "BO", "PFCG", YESTERDAY, "P", "CARL", "WD_APP", YESTERDAY, "P",
				"CARL", "WD_APP2", YESTERDAY, "P");
		// PFCG becomes a known tcode that no role grants; this is the case behind BO's cat_u -2.
		sql("INSERT INTO um_tcode (id, `system`, client, tcode) VALUES (7, " + SC + ", 'PFCG')");
		r = run("um.dashboard.Dashboard_L1", "system=" + SYSTEM, "client=" + CLIENT);
		assertEquals(0, r.code(), r.out());

		Map<String, List<String>> alloc = new HashMap<>();
		for (List<String> row : rows("SELECT user, cat_s, cat_r, cat_u FROM um_dash_license_alloc"))
			alloc.put(row.get(0), row.subList(1, 4));
		assertEquals(List.of("2", "1", "1"), alloc.get("ANNA"));
		// BO's cat_r is 2, from role 2 in Limited. CARL's cat_r is 0 because composite 4 has no
		// category. BATCH gets -1 and CARL -3.
		assertEquals(List.of("1", "2", "-2"), alloc.get("BO"));
		assertEquals(List.of("1", "0", "-3"), alloc.get("CARL"));
		assertEquals(List.of("0", "0", "-1"), alloc.get("BATCH"));
		// By usage, only ANNA reaches Professional: 1 user at cost 100.
		assertEquals(List.of("1", "100"), rows(history, "U", 1).get(0));
		// CARL alone falls in -3, which carries no cost.
		assertEquals(List.of("1", "0"), rows(history, "U", -3).get(0));

		// The workbook name uses the upper-case system and client, unlike the table names.
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(REPORTS + "/UserLicenseComparison-TST_100.xlsx"))) {
			DataFormatter f = new DataFormatter();
			Map<String, List<String>> sheet = new HashMap<>();
			// Keys each row by its column A text, so the header row is found under User.
			for (Row row : wb.getSheetAt(0))
				sheet.put(f.formatCellValue(row.getCell(0)), List.of(f.formatCellValue(row.getCell(1)), f.formatCellValue(row.getCell(2)),
						f.formatCellValue(row.getCell(3)), f.formatCellValue(row.getCell(4))));
			assertEquals(List.of("SU01", "Roles", "Usage", "Compliance"), sheet.get("User"));
			assertEquals(List.of("Limited", "Professional", "Professional", "NC"), sheet.get("ANNA"));
			// CARL's empty Roles cell matches his cat_r of 0, and his usage cell shows the -3 case
			// as text.
			assertEquals(List.of("Professional", "", "WebDynpro only", "NC"), sheet.get("CARL"));
		}
	}

	/** @return HTML body of a mail of Dashboard_HighUsage. */
	static String body(MimeMessage m) throws Exception {
		// The first part of the multipart content is read as the HTML string; a mail whose content
		// is not a MimeMultipart would throw ClassCastException here.
		return (String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent();
	}

	@Test
	void highUsageMailsActivityAboveThresholds() throws Exception {
		// The mail server is started before the run, so the step's messages are captured.
		GreenMail mail = mail();
		extract();
		// never sent; an empty user filter is no filter
		sql("INSERT INTO um_dash_settings_high_usage (`system`, client, default_userfilter, notifications_interval, notifications_send,"
				+ " notifications_sender, notifications_emails) VALUES (" + SC + ", '', 0, 1, 'um@example.com', 'boss@example.com; it@example.com')");
		// The test expects BO's SE16 and ANNA's SU01 reported, CARL's SE38 with 40 hits left out,
		// and the 61-day row removed by the 60-day retention. The single placeholder binds
		// YESTERDAY.
		sql("INSERT INTO prd_trace_view_hits (`date`, `system`, client, user, tcode, tasktype, hits, dynpro) VALUES"
				+ " (CURDATE(), " + SC + ", 'BO', 'SE16', 'Dialog', 900, 800), (?, " + SC + ", 'ANNA', 'SU01', 'Dialog', 60, 150),"
				+ " (CURDATE(), " + SC + ", 'CARL', 'SE38', 'Dialog', 40, 900), (CURDATE() - INTERVAL 61 DAY, " + SC + ", 'BO', 'SE16', 'Dialog', 900, 900)",
				YESTERDAY);

		Result r = run("um.dashboard.Dashboard_HighUsage", "system=" + SYSTEM, "client=" + CLIENT);
		assertEquals(0, r.code(), r.out());
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("CNS Usage Monitor TST/100: High Tcode Activity", received[0].getSubject());
		String html = body(received[0]);
		// With last_send_mail never set, the heading's period starts at the minimum date and ends
		// today.
		assertTrue(html.contains("<h1>High Tcode Activity from 0001-01-01 to " + LocalDate.now() + "</h1>"), html);
		// ANNA appears by her first name from um_user, not by her user ID.
		assertTrue(html.contains(">SE16<") && html.contains(">Anna<"), html);
		assertFalse(html.contains(">SE38<"), html);
		// Sending records last_send_mail, and the next run starts its period from that.
		assertEquals("1", one("SELECT last_send_mail IS NOT NULL FROM um_dash_settings_high_usage"));
		assertEquals("0", one("SELECT COUNT(*) FROM prd_trace_view_hits WHERE `date` < CURDATE() - INTERVAL 60 DAY"));

		// a user filter with a wildcard
		sql("UPDATE um_dash_settings_high_usage SET last_send_mail = NULL, default_userfilter = 'AN*'");
		// A new server is taken for the second run, and its first received message is read.
		mail = mail();
		assertEquals(0, run("um.dashboard.Dashboard_HighUsage", "system=" + SYSTEM, "client=" + CLIENT).code());
		html = body(mail.getReceivedMessages()[0]);
		assertTrue(html.contains(">SU01<") && !html.contains(">SE16<"), html);
	}

	@Test
	void programUsageFirstRunKeepsThisMonthApartFromLastYears() {
		sql("CREATE TABLE um_usage_fiori_tst_100 (`system` VARCHAR(10), client VARCHAR(3), username VARCHAR(12), fioriref VARCHAR(255),"
				+ " fiorilink VARCHAR(512), `timestamp` DATETIME)");
		// The second row falls at 23:59 on the last day of the month a year back; it must count in
		// that month, not the next one.
		sql("INSERT INTO um_usage_fiori_tst_100 VALUES (" + SC + ", 'A', 'ref', '#User-manage', NOW()),"
				+ " (" + SC + ", 'A', 'ref', '#User-manage', LAST_DAY(NOW() - INTERVAL 1 YEAR) + INTERVAL 1439 MINUTE)");

		Result r = run("um.dashboard.Dashboard_ProgramUsage", "system=" + SYSTEM, "client=" + CLIENT);
		assertEquals(0, r.code(), r.out());
		// Rows are ordered newest month first: this month with count 1, then the older month with
		// count 1.
		assertEquals(List.of(List.of("1", "1"), List.of("0", "1")),
				rows("SELECT `month` = LAST_DAY(CURDATE()), `count` FROM um_dash_fiori_usage_tst_100 ORDER BY `month` DESC"));
	}

	@Test
	void programUsageAfterTheFirstRunAddsOnlyThisMonth() {
		String lastMonth = LocalDate.now().minusMonths(1).toString();
		// OLDPROG is dated last month; SAPLSUU5 is used today by users A and B.
		usage("A", "SU01", lastMonth, "OLDPROG", "A", "SU01", LocalDate.now().toString(), "SAPLSUU5", "B", "SU01", LocalDate.now().toString(), "SAPLSUU5");
		sql("CREATE TABLE um_usage_fiori_tst_100 (`system` VARCHAR(10), client VARCHAR(3), username VARCHAR(12), fioriref VARCHAR(255),"
				+ " fiorilink VARCHAR(512), `timestamp` DATETIME)");
		sql("INSERT INTO um_usage_fiori_tst_100 VALUES (" + SC + ", 'A', 'ref', '#Old-app', ?), (" + SC + ", 'A', 'ref', '#User-manage', NOW())", lastMonth);
		// the save tables of an earlier run
		for (String table : List.of("um_dash_program_usage_tst_100", "um_dash_fiori_usage_tst_100"))
			sql("CREATE TABLE " + table + " (`month` DATE NOT NULL, program VARCHAR(512) NOT NULL, `count` INT NOT NULL DEFAULT 0, PRIMARY KEY (`month`, program))");

		Result r = run("um.dashboard.Dashboard_ProgramUsage", "system=" + SYSTEM, "client=" + CLIENT);
		assertEquals(0, r.code(), r.out());

		String thisMonth = "SELECT program, `count`, `month` = LAST_DAY(CURDATE()) FROM ";
		// Because the save tables exist, only the current month is added: SAPLSUU5 with 2 users,
		// and no OLDPROG or #Old-app.
		assertEquals(List.of(List.of("SAPLSUU5", "2", "1")), rows(thisMonth + "um_dash_program_usage_tst_100"));
		assertEquals(List.of(List.of("#User-manage", "1", "1")), rows(thisMonth + "um_dash_fiori_usage_tst_100"));
	}

	@Test
	void transferMovesTempTablesOfOneGui() {
		// GONE is absent from G1's temp fields, so the transfer must flag it as deleted 1.
		sql("INSERT INTO sod_auth_field (`system`, client, field, `text`) VALUES (" + SC + ", 'GONE', 'old')");
		sql("INSERT INTO sod_auth_object (`system`, client, `object`, `text`) VALUES (" + SC + ", 'S_TCODE', 'old')");
		// Keeps S_TCODE's id so the test can check that the transfer updates the row in place.
		int old = lastId();
		// G2's row belongs to another GUI session and must survive the transfer.
		sql("INSERT INTO temp_field VALUES ('G1', 'TCD', 'Transaction'), ('G1', 'ACTVT', 'Activity'), ('G2', 'XX', 'other')");
		sql("INSERT INTO temp_object_class VALUES ('G1', 'BC_A', 'Basis')");
		// Class BC_Z has no temp class row, so the transfer creates a class with NULL text.
		// S_TCODE has no second field.
		sql("INSERT INTO temp_object (guiid, `object`, `text`, `class`, field1, field2) VALUES ('G1', 'S_USER_GRP', 'User groups', 'BC_Z', 'ACTVT', 'CLASS'),"
				+ " ('G1', 'S_TCODE', 'Tcode check', 'BC_A', 'TCD', NULL)");

		Result r = run("um.dashboard.TransferAuthObjectsAndFields", "system=" + SYSTEM, "client=" + CLIENT, "guiid=G1");
		assertEquals(0, r.code(), r.out());

		// By id order, GONE comes first, then TCD and ACTVT are added with deleted 0.
		assertEquals(List.of("GONE 1", "TCD 0", "ACTVT 0"), column("SELECT CONCAT(field, ' ', deleted) FROM sod_auth_field ORDER BY id"));
		assertEquals(List.of("BC_A Basis", "BC_Z -"), column("SELECT CONCAT(`class`, ' ', IFNULL(`text`, '-')) FROM sod_auth_class ORDER BY id"));
		String tcd = one("SELECT id FROM sod_auth_field WHERE field = 'TCD'");
		String actvt = one("SELECT id FROM sod_auth_field WHERE field = 'ACTVT'");
		String bcZ = one("SELECT id FROM sod_auth_class WHERE `class` = 'BC_Z'");
		// S_TCODE keeps its old id, takes the new text and points field1_id at TCD.
		assertEquals(List.of(old + "", "0", "Tcode check", tcd, "-"),
				rows("SELECT id, deleted, `text`, field1_id, IFNULL(field2_id, '-') FROM sod_auth_object WHERE `object` = 'S_TCODE'").get(0));
		assertEquals(List.of(bcZ, actvt, "-"), rows("SELECT class_id, field1_id, IFNULL(field2_id, '-') FROM sod_auth_object WHERE `object` = 'S_USER_GRP'").get(0));
		// Only G2's rows remain in the three temp tables.
		assertEquals(List.of("G2"), column("SELECT guiid FROM temp_field UNION ALL SELECT guiid FROM temp_object_class UNION ALL SELECT guiid FROM temp_object"));
		// the id the updated S_TCODE took is free again
		int max = Integer.parseInt(one("SELECT MAX(id) FROM sod_auth_object"));
		sql("INSERT INTO sod_auth_object (`system`, client, `object`) VALUES (" + SC + ", 'S_NEXT')");
		assertEquals(max + 1, lastId());
	}

	@Test
	void transferKeepsObjectsAndTempRowsWhenTheObjectsFail() {
		sql("INSERT INTO sod_auth_object (`system`, client, `object`, `text`) VALUES (" + SC + ", 'S_TCODE', 'old')");
		sql("INSERT INTO temp_object (guiid, `object`, `text`) VALUES ('G1', 'S_TCODE', 'Tcode check')");
		// the insert of the objects fails, as on a constraint or connection error
		sql("ALTER TABLE sod_auth_object ADD CONSTRAINT fails CHECK (`text` <> 'Tcode check')");
		// The finally block drops the constraint even when an assertion fails, keeping it out of
		// later tests.
		try {
			Result r = run("um.dashboard.TransferAuthObjectsAndFields", "system=" + SYSTEM, "client=" + CLIENT, "guiid=G1");
			// The failed insert must not change the exit code.
			assertEquals(0, r.code(), r.out());
		} finally {
			sql("ALTER TABLE sod_auth_object DROP CONSTRAINT fails");
		}
		// The object keeps deleted 0 and its old text.
		assertEquals(List.of("0 old"), column("SELECT CONCAT(deleted, ' ', `text`) FROM sod_auth_object"));
		// G1's temp row remains after the failed transfer.
		assertEquals(List.of("G1"), column("SELECT guiid FROM temp_object"));
	}
}
