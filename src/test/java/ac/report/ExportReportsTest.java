/*
 * Runs each AC report export through run with system and client arguments, then reads the xlsx it
 * writes back with Apache POI. clean deletes the output files the tests look for and creates the
 * legacy violation and preventive check violation tables that the exports read. workbook, lines
 * and data turn a file into rows of formatted cell text. The tests compare headers and rows, and
 * for the user risk matrix also styles, merged regions and the autofilter, showing how filters,
 * languages, joins and users without names shape the output.
 */
package ac.report;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AC report exports: ReportXtab, RuleLog, PreventiveCheckLog, CurrentWorkflows and WorkflowHistory. */
class ExportReportsTest {

	/**
	 * The name is built from SYSTEM and CLIENT, so the table follows whatever system and client
	 * TestEnv uses; clean creates it and preventiveChecks fills it.
	 */
	private static final String PCV = "sod_preventive_check_violation_" + SYSTEM + "_" + CLIENT;

	@BeforeEach
	void clean() throws Exception {
		reset();
		// Deleting these files first means a later Files.exists or workbook check cannot pass on a
		// file left by an earlier run.
		for (String file : List.of("User_Risk_Matrix_TST_100_en.xlsx", "User_Risk_Matrix_TST_100_de.xlsx", "rulelog.xlsx", "pcl.xlsx", "wf.xlsx", "wfh.xlsx"))
			Files.deleteIfExists(Paths.get(REPORTS, file));
		// the per-system tables that the loaders create
		sql("CREATE TABLE sod_legacy_violation_tst_100 (id INT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(12), rule_id INT,"
				+ " approved TINYINT(1), causes_json TEXT)");
		sql("CREATE TABLE " + PCV + " (handle VARCHAR(64), rule_id INT NULL, rule_name VARCHAR(255), username VARCHAR(12),"
				+ " approver VARCHAR(255), approved TINYINT(1), `type` VARCHAR(10))");
	}

	/** @return The workbook at path, which the test closes. */
	private static XSSFWorkbook workbook(Path path) throws Exception {
		// The failure message names the path, so a missing export shows which file it was.
		assertTrue(Files.exists(path), path + " missing");
		return new XSSFWorkbook(new FileInputStream(path.toFile()));
	}

	/** @return The cell texts of a sheet, one list per row. */
	private static List<List<String>> lines(XSSFSheet sheet) {
		// DataFormatter gives the text Excel would show, so a numeric total reads '3' here, where
		// Cell.toString gives '3.0'.
		DataFormatter formatter = new DataFormatter();
		List<List<String>> lines = new ArrayList<List<String>>();
		// Iterating the sheet skips rows that were never created, so a list index equals the row
		// index only while no row is missing.
		for (Row row : sheet) {
			List<String> line = new ArrayList<String>();
			// getLastCellNum is one past the last cell index, or -1 for a row with no cells, which
			// yields an empty list; a gap cell is null and formats as an empty string.
			for (int i = 0; i < row.getLastCellNum(); i++)
				line.add(formatter.formatCellValue(row.getCell(i)));
			lines.add(line);
		}
		return lines;
	}

	/** @return The lines of the sheet "Data" of the workbook at path. */
	private static List<List<String>> data(Path path) throws Exception {
		try (XSSFWorkbook wb = workbook(path)) {
			assertEquals(1, wb.getNumberOfSheets());
			return lines(wb.getSheet("Data"));
		}
	}

	private static String encode(String json) {
		// Form encoding turns spaces into '+' and quotes and braces into percent escapes, so the
		// JSON travels as one argument.
		return URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	@Test
	void reportXtabWritesMatrixPerActiveLanguage() throws Exception {
		sql("INSERT INTO sod_group (id, name) VALUES (1, 'Finance'), (2, 'HR')");
		sql("INSERT INTO sod_rule (id, `system`, client, rule_type, group_id, name) VALUES (1, ?, ?, 'crit_tcode', 1, 'Pay vendor'),"
				+ " (2, ?, ?, 'crit_tcode', 1, 'Post invoice'), (3, ?, ?, 'crit_tcode', 2, 'Hire')", SYSTEM, CLIENT, SYSTEM, CLIENT, SYSTEM, CLIENT);
		sql("INSERT INTO um_user (`system`, client, user, first_name, last_name) VALUES (?, ?, 'ANNA', 'Anna', 'Berg')", SYSTEM, CLIENT);
		sql("INSERT INTO sod_legacy_violation_tst_100 (username, rule_id, approved) VALUES ('ANNA', 1, 1), ('ANNA', 3, 0), ('BO', 2, 0)");
		// Makes de an active language of TST/100; the test expects an en file as well, but none
		// for da.
		sql("INSERT INTO sod_dashboard_document_language VALUES (?, ?, 'de')", SYSTEM, CLIENT);
		Path stale = Paths.get(REPORTS, "User_Risk_Matrix_TST_100_fr.xlsx");
		Files.writeString(stale, "old");

		Result r = run("ac.report.ReportXtab", "system=" + SYSTEM, "client=" + CLIENT);

		assertEquals(0, r.code(), r.out());
		assertFalse(Files.exists(stale));
		assertFalse(Files.exists(Paths.get(REPORTS, "User_Risk_Matrix_TST_100_da.xlsx")));
		workbook(Paths.get(REPORTS, "User_Risk_Matrix_TST_100_de.xlsx")).close();
		try (XSSFWorkbook wb = workbook(Paths.get(REPORTS, "User_Risk_Matrix_TST_100_en.xlsx"))) {
			XSSFSheet sheet = wb.getSheet("Compliance Matrix");
			List<List<String>> lines = lines(sheet);
			// group header merged over its rules, vertical rule names, totals, spacer, users
			assertEquals(List.of("", "", "Finance", "", "HR"), lines.get(0));
			// Only Finance, with rules 1 and 2, spans two columns; HR, with its single rule, gets
			// no merged region, and A1:B1 covers the blank corner over User and Total.
			assertEquals("[A1:B1, C1:D1]", sheet.getMergedRegions().stream().map(m -> m.formatAsString()).toList().toString());
			assertEquals(List.of("User", "Total", "00001 Pay vendor", "00002 Post invoice", "00003 Hire"), lines.get(1));
			assertEquals(90, sheet.getRow(1).getCell(2).getCellStyle().getRotation());
			assertEquals(List.of("Total", "3", "1", "1", "1"), lines.get(2));
			// Row 3 exists but holds no cells, which is why lines.get(4) and sheet.getRow(4) both
			// refer to ANNA's row.
			assertEquals(List.of(), lines.get(3));
			// ANNA's two violations: A marks the approved one on rule 1 and X the open one on rule
			// 3; the empty cell is rule 2, which only BO breaks.
			assertEquals(List.of("ANNA, Anna Berg", "2", "A", "", "X"), lines.get(4));
			assertEquals("X", lines.get(5).get(3));
			assertEquals(6, lines.size());
			// alternating group colours, the first group in grey
			Cell finance = sheet.getRow(4).getCell(3), hr = sheet.getRow(4).getCell(4);
			// Colours follow the group, not the cell content: ANNA's empty Finance cell is grey,
			// her HR cell light blue, and the Finance header grey too.
			assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), finance.getCellStyle().getFillForegroundColor());
			assertEquals(IndexedColors.LIGHT_BLUE.getIndex(), hr.getCellStyle().getFillForegroundColor());
			assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), sheet.getRow(0).getCell(2).getCellStyle().getFillForegroundColor());
			// The autofilter starts at Excel row 4, the empty row with index 3, and ends at row 6,
			// BO's, over columns A to E.
			assertEquals("A4:E6", sheet.getCTWorksheet().getAutoFilter().getRef());
		}
	}

	/** Inserts a rule log row of TST/100. */
	private static void log(String timestamp, String user, String type, int ruleId, String log, int replaced, int regarding, String action) {
		sql("INSERT INTO sod_log (`timestamp`, user, log_type, rule_id, log, replaced_id, regarding_id, action, `system`, client)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", timestamp, user, type, ruleId, log, replaced, regarding, action, SYSTEM, CLIENT);
	}

	@Test
	void ruleLogWritesEntriesMatchingAllSearchWords() throws Exception {
		sql("INSERT INTO sod_rule (id, `system`, client, rule_type, name) VALUES (42, ?, ?, 'crit_tcode', 'Pay vendor')", SYSTEM, CLIENT);
		log("2024-01-02 10:00:00", "ADMIN1", "rule", 42, "Pay vendor", 0, 0, "Risk created");
		log("2024-01-03 10:00:00", "ADMIN2", "rule", 42, "Pay vendor", 0, 0, "Risk created");
		log("2024-01-04 10:00:00", "ADMIN1", "rule", 7, "Other", 0, 0, "Risk created");
		Path file = Paths.get(REPORTS, "rulelog.xlsx");

		// The filter holds the two words admin1 and 00042; only the first entry matches both, case
		// aside, since the second is by ADMIN2 and the third is for rule 7, and the rule id
		// matches in its five-digit form.
		Result r = run("ac.report.RuleLog", "system=" + SYSTEM, "client=" + CLIENT, "filename=" + file, "filter=admin1+00042", "language=en");

		assertEquals(0, r.code(), r.out());
		assertEquals(List.of(List.of("Timestamp", "Username", "Type", "Risk id", "Name", "Entry"),
				List.of("2024-01-02 10:00:00", "ADMIN1", "rule", "00042", "Pay vendor", "Risk created as Pay vendor")), data(file));
	}

	@Test
	void ruleLogDescribesRiskFunctionalityAndActivityActions() throws Exception {
		sql("INSERT INTO sod_group (id, name) VALUES (1, 'Finance')");
		sql("INSERT INTO sod_rule (id, `system`, client, rule_type, group_id, name) VALUES (5, ?, ?, 'crit_tcode', 1, 'Pay vendor')", SYSTEM, CLIENT);
		sql("INSERT INTO sod_functionalities (id, name) VALUES (8, 'Payments')");
		sql("INSERT INTO sod_func_group (id, name) VALUES (1, 'Basis'), (2, 'Purchasing')");
		sql("INSERT INTO um_tcode (id, `system`, client, tcode) VALUES (3, ?, ?, 'F110')", SYSTEM, CLIENT);
		sql("INSERT INTO sod_auth_object (id, `system`, client, `object`) VALUES (4, ?, ?, 'F_REGU_BUK')", SYSTEM, CLIENT);
		// The old group 0 and the new group 1: the expected entry names the first Global and the
		// second Finance.
		log("2024-01-01 10:00:00", "ADMIN1", "rule", 5, "", 0, 1, "RU group");
		// For a functionality, replaced_id and regarding_id are the old and new functionality
		// groups, 1 Basis and 2 Purchasing.
		log("2024-01-02 10:00:00", "ADMIN1", "functionality", 8, "", 1, 2, "func update grou");
		// For an activity, replaced_id 4 names the object F_REGU_BUK, regarding_id 3 the
		// transaction F110, and the log text gives the values.
		log("2024-01-03 10:00:00", "ADMIN1", "activity", 0, "ACTVT 02", 4, 3, "activity values");
		// This entry has the same client but system OTH; the header plus three rows asserted below
		// show that it is left out.
		sql("INSERT INTO sod_log (user, log_type, rule_id, action, `system`, client) VALUES ('X', 'rule', 5, 'Risk deleted', 'OTH', ?)", CLIENT);
		Path file = Paths.get(REPORTS, "rulelog.xlsx");

		// a filter of spaces holds no search words: the whole log of TST/100, newest first
		Result r = run("ac.report.RuleLog", "system=" + SYSTEM, "client=" + CLIENT, "filename=" + file, "filter=+", "language=en");

		assertEquals(0, r.code(), r.out());
		List<List<String>> lines = data(file);
		assertEquals(4, lines.size());
		// subList(2, 6) is Type, Risk id, Name and Entry; the activity and functionality rows
		// carry no risk id, and only the functionality row shows a name.
		assertEquals(List.of("activity", "", "", "New values for authorization object F_REGU_BUK in F110 activity: ACTVT 02"),
				lines.get(1).subList(2, 6));
		assertEquals(List.of("functionality", "", "Payments", "Functionality moved from Basis to Purchasing"), lines.get(2).subList(2, 6));
		assertEquals(List.of("rule", "00005", "Pay vendor", "Moved from group 'Global' to group 'Finance'"), lines.get(3).subList(2, 6));
	}

	/** Inserts preventive checks: h1 a workflow for a new risk, h2 a 'pre' violation, h3 none. */
	private static void preventiveChecks() {
		sql("INSERT INTO sod_preventive_check (handle, `timestamp`, `system`, client, username, analysis_complete, action, action_ts, assignments_json)"
				+ " VALUES ('h1', '2024-02-01 09:00:00', ?, ?, 'ADMIN1', 1, 'workflow', '2024-02-01 09:05:00', ?),"
				+ " ('h2', '2024-02-02 09:00:00', ?, ?, 'ADMIN2', 1, 'saved', '2024-02-02 09:05:00', ?),"
				+ " ('h3', '2024-02-03 09:00:00', ?, ?, 'ADMIN3', 1, 'cancel', '2024-02-03 09:05:00', '[]')",
				SYSTEM, CLIENT, "[{\"user\":{\"username\":\"ANNA\",\"system\":\"TST\",\"client\":\"100\"},\"roles\":[{\"role\":\"Z_PAY\"}],\"new\":true}]",
				SYSTEM, CLIENT, "[{\"user\":{\"username\":\"BO\",\"system\":\"TST\",\"client\":\"100\"},\"roles\":[{\"role\":\"Z_HR\"}],\"new\":false}]",
				SYSTEM, CLIENT);
		sql("INSERT INTO " + PCV + " VALUES ('h1', 1, 'Pay vendor', 'ANNA', 'Carl', 1, 'new'), ('h1', 3, 'Hire', 'ANNA', 'Dora', 0, 'new'),"
				+ " ('h2', 2, 'Post invoice', 'BO', 'Carl', 0, 'pre')");
		sql("INSERT INTO sod_workflow (handle, admin, `status`, `system`, client) VALUES ('h1', 'ADMIN1', 'approved', ?, ?)", SYSTEM, CLIENT);
	}

	/** Runs PreventiveCheckLog with the filter's JSON members after filename and language. */
	private static List<List<String>> preventiveCheckLog(String members) throws Exception {
		// members is spliced into the JSON right after language, so it must start with a comma or
		// be empty.
		Result r = run("ac.report.PreventiveCheckLog", "system=" + SYSTEM, "client=" + CLIENT,
				"filter=" + encode("{\"filename\":\"pcl.xlsx\",\"language\":\"en\"" + members + "}"));
		assertEquals(0, r.code(), r.out());
		return data(Paths.get(REPORTS, "pcl.xlsx"));
	}

	@Test
	void preventiveCheckLogWritesChecksWithNewRisks() throws Exception {
		preventiveChecks();

		// Without filterShowOnly only h1, the check with 'new' violations, appears: h2's 'pre'
		// violation and the violation-free h3 are left out, and h1's two violation rows join into
		// one line with approvers 'Carl, Dora'.
		List<List<String>> lines = preventiveCheckLog("");

		assertEquals(List.of(List.of("Timestamp", "Admin", "Completed", "Action", "Action time", "Status", "Username", "Approvers"),
				List.of("2024-02-01 09:00:00", "ADMIN1", "1", "workflow", "2024-02-01 09:05:00", "Approved", "ANNA", "Carl, Dora")), lines);
	}

	@Test
	void preventiveCheckLogShowOnlyBranches() throws Exception {
		preventiveChecks();
		sql("INSERT INTO sod_preventive_check (handle, `system`, client, username, assignments_json) VALUES ('h9', 'QAS', ?, 'ADMIN9', '[]')", CLIENT);

		// all: every check of this system, also those without violations
		List<List<String>> lines = preventiveCheckLog(",\"filterShowOnly\":\"all\"");
		assertEquals(List.of("ADMIN3", "ADMIN2", "ADMIN1"), lines.subList(1, lines.size()).stream().map(l -> l.get(1)).toList());
		// The first data line is h3, newest first, with no violation and so no username or
		// approvers.
		assertEquals(List.of("", ""), lines.get(1).subList(6, 8));

		// any other value: the checks with violations of any kind, here with one row per violation
		lines = preventiveCheckLog(",\"filterShowOnly\":\"allRisks\",\"filterDetails\":\"x\"");
		// With filterDetails set, the sheet has 11 columns and one row per violation: h2's one and
		// h1's two, newest check first.
		assertEquals(11, lines.get(0).size());
		// Columns 6 to 10 are approved, rule id, rule name, user and approver; h2's 'pre'
		// violation shows no approved value.
		assertEquals(List.of("ADMIN2", "", "00002", "Post invoice", "BO", "Carl"), List.of(lines.get(1).get(1), lines.get(1).get(6),
				lines.get(1).get(7), lines.get(1).get(8), lines.get(1).get(9), lines.get(1).get(10)));
		// These are h1's two rows: Carl's approval reads Yes and Dora's open one No.
		assertEquals(List.of("Yes", "No"), List.of(lines.get(2).get(6), lines.get(3).get(6)));
		assertEquals(4, lines.size());
	}

	/**
	 * Inserts workflows: h1 approved for ANNA (a preventive check) with two approval entries, h4 pending for the
	 * legacy violation of BO (no um_user row), h5 rejected for CARL (no name), h6 cancelled.
	 */
	private static void workflows() {
		sql("INSERT INTO um_user (`system`, client, user, first_name, last_name) VALUES (?, ?, 'ANNA', 'Anna', 'Berg'), (?, ?, 'CARL', NULL, NULL)",
				SYSTEM, CLIENT, SYSTEM, CLIENT);
		// Workflow h4 points to id 9 through violation_id, and its role comes from roleDirect
		// inside causes_json.
		sql("INSERT INTO sod_legacy_violation_tst_100 (id, username, rule_id, approved, causes_json) VALUES (9, 'BO', 2, 0, ?)",
				"[{\"causes\":[{\"roleAssignments\":[{\"roleDirect\":\"Z_POST\"}]}]}]");
		sql("INSERT INTO sod_preventive_check (handle, `system`, client, username, assignments_json) VALUES ('h1', ?, ?, 'ADMIN1', ?), ('h5', ?, ?, 'ADMIN1', ?)",
				SYSTEM, CLIENT, "[{\"user\":{\"username\":\"ANNA\",\"system\":\"TST\",\"client\":\"100\"},\"roles\":[{\"role\":\"Z_PAY\"}]}]",
				SYSTEM, CLIENT, "[{\"user\":{\"username\":\"CARL\",\"system\":\"TST\",\"client\":\"100\"},\"roles\":[{\"role\":\"Z_HR\"}]}]");
		// h1 and h5, with violation_id 0, take their users and roles from the preventive check of
		// their handle, while h4 takes them from legacy violation 9.
		sql("INSERT INTO sod_workflow (handle, violation_id, created, admin, `status`, approval_details, `system`, client) VALUES"
				+ " ('h1', 0, '2024-02-01 09:05:00', 'ADMIN1', 'approved', ?, ?, ?), ('h4', 9, '2024-02-04 09:05:00', 'ADMIN2', 'pending', NULL, ?, ?),"
				+ " ('h5', 0, '2024-02-05 09:05:00', 'ADMIN1', 'rejected', NULL, ?, ?), ('h6', 0, '2024-02-06 09:05:00', 'ADMIN1', 'cancelled', NULL, ?, ?)",
				"[{\"approvers\":[{\"approverText\":\"Carl\",\"username\":\"CARL\",\"system\":\"TST\",\"client\":\"100\"}]}]",
				SYSTEM, CLIENT, SYSTEM, CLIENT, SYSTEM, CLIENT, SYSTEM, CLIENT);
		sql("INSERT INTO sod_workflow_approval (handle, user, comment) VALUES ('h1', 'CARL', 'ok'), ('h1', 'DORA', 'fine'), ('h5', 'CARL', 'no')");
	}

	@Test
	void currentWorkflowsWritesWorkflowsAlsoOfUsersWithoutName() throws Exception {
		workflows();
		Path file = Paths.get(REPORTS, "wf.xlsx");

		Result r = run("ac.report.CurrentWorkflows", "system=" + SYSTEM, "client=" + CLIENT, "filename=" + file,
				"filter=" + encode("{\"filter\":\"\"}"), "language=en");

		assertEquals(0, r.code(), r.out());
		// Five lines: the header and the four workflows newest first; the first data line, not
		// asserted, is the cancelled h6, which an empty filter keeps.
		List<List<String>> lines = data(file);
		assertEquals(List.of("Timestamp", "Admin", "Users", "Approvers", "Roles", "Assigned", "Status", "Comments"), lines.get(0));
		// CARL has a um_user row without names and is shown by username alone; a rejected workflow
		// reads Assigned No.
		assertEquals(List.of("2024-02-05 09:05:00", "ADMIN1", "CARL", "", "Z_HR", "No", "Rejected", "CARL: no"), lines.get(2));
		// BO has no um_user row at all, and Z_POST comes from the legacy violation's causes_json.
		assertEquals(List.of("2024-02-04 09:05:00", "ADMIN2", "BO", "", "Z_POST", "Yes", "Pending", ""), lines.get(3));
		// The approver joins approverText, username and system/client from approval_details;
		// comments read 'user: comment', joined with the platform line separator.
		assertEquals(List.of("2024-02-01 09:05:00", "ADMIN1", "Anna Berg ANNA", "Carl CARL (TST/100)", "Z_PAY", "Yes", "Approved",
				"CARL: ok" + System.lineSeparator() + "DORA: fine"), lines.get(4));
		assertEquals(5, lines.size());
	}

	@Test
	void currentWorkflowsNamesUsersWithApostrophes() throws Exception {
		workflows();
		// The doubled quote is SQL escaping, so the stored user is O'BRIEN, and the REPLACE below
		// makes him the user of check h5.
		sql("INSERT INTO um_user (`system`, client, user, first_name, last_name) VALUES (?, ?, 'O''BRIEN', 'Owen', 'Brien')", SYSTEM, CLIENT);
		sql("UPDATE sod_preventive_check SET assignments_json = REPLACE(assignments_json, 'CARL', 'O''BRIEN') WHERE handle = 'h5'");
		Path file = Paths.get(REPORTS, "wf.xlsx");

		Result r = run("ac.report.CurrentWorkflows", "system=" + SYSTEM, "client=" + CLIENT, "filename=" + file,
				"filter=" + encode("{\"filter\":\"\"}"), "language=en");

		assertEquals(0, r.code(), r.out());
		List<List<String>> lines = data(file);
		assertEquals(List.of("Owen Brien O'BRIEN", "BO", "Anna Berg ANNA"), List.of(lines.get(2).get(2), lines.get(3).get(2), lines.get(4).get(2)));
		assertEquals(5, lines.size());
	}

	@Test
	void workflowHistoryWritesOneRowPerApprovalEntry() throws Exception {
		workflows();
		Path file = Paths.get(REPORTS, "wfh.xlsx");

		// This filter is an SQL fragment appended to the query; with it the cancelled h6 is left
		// out.
		Result r = run("ac.report.WorkflowHistory", "system=" + SYSTEM, "client=" + CLIENT, "filename=" + file,
				"filter=" + encode("{\"filter\":\"AND sod_workflow.status <> 'cancelled' \"}"), "language=en");

		assertEquals(0, r.code(), r.out());
		// One row per approval entry: h1 appears twice, for CARL and DORA, while h4, with no
		// entries, still gets one row with empty approver and comment.
		assertEquals(List.of(List.of("Timestamp", "Admin", "Users", "Roles", "Status", "Approver", "Comments"),
				List.of("2024-02-05 09:05:00", "ADMIN1", "CARL", "Z_HR", "Rejected", "CARL", "no"),
				List.of("2024-02-04 09:05:00", "ADMIN2", "BO", "Z_POST", "Pending", "", ""),
				List.of("2024-02-01 09:05:00", "ADMIN1", "Anna Berg ANNA", "Z_PAY", "Approved", "CARL", "ok"),
				List.of("2024-02-01 09:05:00", "ADMIN1", "Anna Berg ANNA", "Z_PAY", "Approved", "DORA", "fine")), data(file));
	}
}
