/*
 * Tests report tasks of type 0. Each test queues a queue_task row whose params JSON follows the
 * front end's keys, runs it through Task or TaskController, and reads back the CSV or workbook
 * written under the task id. clean seeds ALICE (locked flag U) and BOB (flag L), and usage() fills
 * the shared usage table with six rows: one without tcode and one dated in the month before the
 * others. usageOf skips the queue and builds UsageOnly directly to check groupings and filters on
 * the usage records.
 */
package um.report;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.rallalin.Task;
import um.UsageRecord;

/** UM reports, task type 0: Fiori usage (FU), usage (RU) and the role-based report (NI). */
class ReportTest {

	@BeforeEach
	void clean() {
		reset();
		// No ids are given; roles() later reads the generated ids through um_user.
		sql("INSERT INTO um_user (`system`, client, user, locked, first_name, last_name) VALUES"
				+ " (?, ?, 'ALICE', 'U', 'Alice', 'Adams'), (?, ?, 'BOB', 'L', 'Bob', 'Brown')", SYSTEM, CLIENT, SYSTEM, CLIENT);
	}

	/** The usage table of TST/100 as the loader fills it; one row without tcode. */
	static void usage() {
		sql("CREATE TABLE um_usage_tst_100 (`user` VARCHAR(12), tcode VARCHAR(20), `date` DATE, program VARCHAR(40))");
		// ALICE uses SU01 on two days and SE16 on one. BOB uses SU01 once in the report month and
		// once in the month before. ALICE's last row has empty tcode and program.
		sql("INSERT INTO um_usage_tst_100 VALUES ('ALICE', 'SU01', '2024-01-10', 'P1'), ('ALICE', 'SU01', '2024-01-11', 'P1'),"
				+ " ('ALICE', 'SE16', '2024-01-11', 'P2'), ('BOB', 'SU01', '2024-01-12', 'P1'), ('BOB', 'SU01', '2023-12-01', 'P1'),"
				+ " ('ALICE', '', '2024-01-12', '')");
	}

	/** Params as the front end writes them, with the given keys added. */
	static String params(String type, String more) {
		// more is pasted before the closing brace and must start with a comma; for example,
		// params("RU", "") ends with "licCat":""}.
		return "{\"type\":\"" + type + "\",\"language\":\"en\",\"system\":\"" + SYSTEM + "\",\"client\":\"" + CLIENT
				+ "\",\"name\":\"Test\",\"usageSystem\":\"\",\"licCat\":\"\"" + more + "}";
	}

	/** Queues a type 0 task, runs it through Task and checks that it completed. */
	static int runReport(String params) {
		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (0, 'TESTER', ?, ?, ?, '{}')",
				SYSTEM, CLIENT, params);
		// Read straight after the insert, lastId gives the task id used for the run argument and
		// the report file names.
		int id = lastId();
		Result r = run("cn.rallalin.Task", "taskid=" + id);
		assertEquals(0, r.code(), r.out());
		// Status is compared as text, since one returns strings.
		assertEquals(Task.STATUS_COMPLETE + "", one("SELECT `status` FROM queue_task WHERE id = ?", id));
		return id;
	}

	/** @return Cell texts of every row of a sheet. */
	static List<List<String>> sheet(int id, String name) throws Exception {
		// Every workbook must have Selections as its first sheet; the named sheet is then read
		// cell by cell through toString.
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(REPORTS + "/UM_Report_" + id + ".xlsx"))) {
			assertEquals("Selections", wb.getSheetName(0));
			List<List<String>> rows = new ArrayList<List<String>>();
			Sheet sheet = wb.getSheet(name);
			for (Row row : sheet) {
				List<String> cells = new ArrayList<String>();
				for (Cell cell : row)
					cells.add(cell.toString());
				rows.add(cells);
			}
			return rows;
		}
	}

	@Test
	void fioriReportListsTheChosenUsersApps() throws Exception {
		sql("CREATE TABLE um_usage_fiori_tst_100 (`system` VARCHAR(10), client VARCHAR(3), username VARCHAR(12),"
				+ " fioriref VARCHAR(255), fiorilink VARCHAR(512), `timestamp` DATETIME)");
		sql("INSERT INTO um_usage_fiori_tst_100 VALUES (?, ?, 'ALICE', 'F0001', '#User-manage', '2024-01-10 10:00:00'),"
				+ " (?, ?, 'BOB', 'F0002', '#Role-display', '2024-01-11 10:00:00')", SYSTEM, CLIENT, SYSTEM, CLIENT);
		// Only ALICE is selected, so BOB's app must not appear; addName adds the first and last
		// name columns.
		int id = runReport(params("FU", ",\"fromDate\":\"2024-01-01\",\"toDate\":\"2024-01-31\",\"user\":[\"ALICE\"],\"addName\":\"on\""));

		List<List<String>> data = sheet(id, "Data");
		assertEquals(List.of("System", "Client", "Username", "First name", "Last name", "Fiori", "Fiori link"), data.get(0));
		assertEquals(List.of(List.of(SYSTEM, CLIENT, "ALICE", "Alice", "Adams", "F0001", "#User-manage")), data.subList(1, data.size()));
		assertTrue(sheet(id, "Selections").contains(List.of("Users", "ALICE")));
	}

	@Test
	void usageReportWritesCsvAndSelections() throws Exception {
		usage();
		int id = runReport(params("RU", ",\"fromDate\":\"2024-01-01\",\"toDate\":\"2024-01-31\",\"group\":\"n\",\"addName\":\"on\""));

		List<String> lines = Files.readAllLines(Paths.get(REPORTS, "UM_report_" + id + ".csv"));
		assertEquals("User;Tcode;Days used;Name", lines.get(0));
		// BOB has one day because his other row is outside the window; with ALICE's two tcodes,
		// the file has 4 lines. The empty-tcode row adds none.
		assertEquals("BOB;SU01;1;Bob Brown", lines.get(1));
		assertEquals(4, lines.size());
		List<String> selections = Files.readAllLines(Paths.get(REPORTS, "UM_report_selections_" + id + ".csv"));
		// Three distinct days carry usage within the 31-day window.
		assertTrue(selections.containsAll(List.of("Type;RU", "Days with usage data;3 / 31")), selections.toString());
	}

	/** Assigns roles that give SU01 to every user. */
	static void roles(String... names) {
		// The object and field rows are inserted once, before any role.
		sql("INSERT INTO sod_auth_object (`system`, client, object) VALUES (?, ?, 'S_TCODE')", SYSTEM, CLIENT);
		sql("INSERT INTO sod_auth_field (`system`, client, field) VALUES (?, ?, 'TCD')", SYSTEM, CLIENT);
		for (String name : names) {
			sql("INSERT INTO um_role (`system`, client, role) VALUES (?, ?, ?)", SYSTEM, CLIENT, name);
			int role = lastId();
			sql("INSERT INTO um_role_auth (role_id, object, field, low) VALUES (?, 'S_TCODE', 'TCD', 'SU01')", role);
			// Assigns the new role to every user existing at call time.
			sql("INSERT INTO um_user_role (user_id, role_id, `system`, client) SELECT id, ?, `system`, client FROM um_user", role);
		}
	}

	@Test
	void usageReportQuotesTextsOnceOnEveryRoleLine() throws Exception {
		usage();
		// The doubled quote is SQL escaping. The semicolon in the name forces CSV quoting.
		sql("UPDATE um_user SET last_name = 'O''Hara; Adams' WHERE user = 'ALICE'");
		roles("Z_ADMIN", "Z_HELP");
		int id = runReport(params("RU", ",\"fromDate\":\"2024-01-01\",\"toDate\":\"2024-01-31\",\"group\":\"n\",\"addName\":\"on\","
				+ "\"addAssigningRoles\":\"on\",\"user\":[\"ALICE\"],\"tcode\":[\"SU01\"]"));

		List<String> lines = Files.readAllLines(Paths.get(REPORTS, "UM_report_" + id + ".csv"));
		// One line per assigning role, each with the name quoted once.
		assertEquals(List.of("ALICE;SU01;2;\"Alice O'Hara; Adams\";Z_ADMIN", "ALICE;SU01;2;\"Alice O'Hara; Adams\";Z_HELP"),
				lines.subList(1, lines.size()));
	}

	@Test
	void roleBasedReportListsUsageWithAssigningRoles() throws Exception {
		usage();
		roles("Z_ADMIN");
		// BOB is open and CARL valid in QAS only; a zero-dated row comes before ALICE's last one
		sql("INSERT INTO um_user (`system`, client, user, locked, valid_to) VALUES (?, ?, 'CARL', 'U', '2020-01-01'),"
				+ " ('QAS', ?, 'BOB', 'U', '0000-00-00'), ('QAS', ?, 'CARL', 'U', '0000-00-00')", SYSTEM, CLIENT, CLIENT, CLIENT);
		sql("INSERT INTO um_usage_tst_100 VALUES ('CARL', 'SU01', '2024-01-10', 'P1'), ('ALICE', 'SU01', '0000-00-00', 'P1'),"
				+ " ('ALICE', 'SE16', '2024-01-13', 'P2')");
		// no dates and no other filter: the locked and expired users alone are left out
		int id = runReport(params("NI", ",\"excludeUsersLocked\":\"X\",\"excludeUsersExpired\":\"X\""));

		List<List<String>> data = sheet(id, "Data");
		assertEquals(List.of("User", "Tcode", "Date", "Roles"), data.get(0));
		// Only ALICE's rows remain, in date order. The SU01 rows name Z_ADMIN, and other tcodes
		// have no Roles cell, so their lists are shorter. The zero-dated row is not listed.
		assertEquals(List.of(List.of("ALICE", "SU01", "2024-01-10", "Z_ADMIN"), List.of("ALICE", "SU01", "2024-01-11", "Z_ADMIN"),
				List.of("ALICE", "SE16", "2024-01-11"), List.of("ALICE", "", "2024-01-12"), List.of("ALICE", "SE16", "2024-01-13")),
				data.subList(1, data.size()));
		// The Days with usage data line must appear exactly once.
		assertEquals(1, sheet(id, "Selections").stream().filter(r -> r.get(0).equals("Days with usage data")).count());
	}

	@Test
	void controllerRunsQueuedReportsWithoutDates() {
		usage();
		// Queues three tasks without dates or attributes, one RU and two NI.
		for (String type : List.of("RU", "NI", "NI"))
			sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params) VALUES (0, 'TESTER', ?, ?, ?)", SYSTEM, CLIENT,
					params(type, ",\"group\":\"n\""));
		// The controller is started with the lowest queued id and must finish all three tasks.
		Result r = run("cn.rallalin.TaskController", "taskid=" + one("SELECT MIN(id) FROM queue_task"));
		assertEquals(0, r.code(), r.out());
		assertEquals(Collections.nCopies(3, Task.STATUS_COMPLETE + ""), column("SELECT `status` FROM queue_task"));
	}

	@Test
	void controllerListsRoleAlternativesOfEachClient() throws Exception {
		usage();
		roles("Z_ADMIN");
		// Copies the usage rows for client 200.
		sql("CREATE TABLE um_usage_tst_200 SELECT * FROM um_usage_tst_100");
		sql("INSERT INTO um_user (`system`, client, user, locked) VALUES (?, '200', 'ALICE', 'U')", SYSTEM);
		sql("INSERT INTO sod_auth_object (`system`, client, object) VALUES (?, '200', 'S_TCODE')", SYSTEM);
		sql("INSERT INTO sod_auth_field (`system`, client, field) VALUES (?, '200', 'TCD')", SYSTEM);
		sql("INSERT INTO um_role (`system`, client, role) VALUES (?, '200', 'Z_OTHER')", SYSTEM);
		// Z_OTHER grants SU01 in client 200 but is assigned to nobody, yet it is expected as the
		// alternative for that client.
		sql("INSERT INTO um_role_auth (role_id, object, field, low) VALUES (?, 'S_TCODE', 'TCD', 'SU01')", lastId());
		String more = ",\"group\":\"n\",\"addAssigningRolesAlternatives\":\"on\",\"user\":[\"ALICE\"],\"tcode\":[\"SU01\"]";
		for (String client : List.of(CLIENT, "200"))
			sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (0, 'TESTER', ?, ?, ?, '{}')",
					SYSTEM, client, params("RU", more).replace("\"client\":\"" + CLIENT + "\"", "\"client\":\"" + client + "\""));
		String first = one("SELECT MIN(id) FROM queue_task");
		assertEquals(0, run("cn.rallalin.TaskController", "taskid=" + first).code());
		assertEquals("ALICE;SU01;2;Z_ADMIN", Files.readAllLines(Paths.get(REPORTS, "UM_report_" + first + ".csv")).get(1));
		assertEquals("ALICE;SU01;2;Z_OTHER", Files.readAllLines(Paths.get(REPORTS, "UM_report_" + lastId() + ".csv")).get(1));
	}

	@Test
	void excludeFlagsAsJsonBooleansDoNotStopTheReport() throws Exception {
		usage();
		// JSON true is not taken as the X flag: the Selections sheet still shows No.
		int id = runReport(params("NI", ",\"excludeUsersLocked\":true,\"usersExcludeExpired\":false"));
		assertTrue(sheet(id, "Selections").contains(List.of("Exclude locked users", "No")));
	}

	@Test
	void unknownTypeEndsPartial() {
		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params) VALUES (0, 'TESTER', ?, ?, ?)", SYSTEM, CLIENT, params("XX", ""));
		int id = lastId();
		// The unknown type XX ends the task with exit code 2 and partial status.
		assertEquals(2, run("cn.rallalin.Task", "taskid=" + id).code());
		assertEquals(Task.STATUS_PARTIAL + "", one("SELECT `status` FROM queue_task WHERE id = ?", id));
	}

	/** @return Usage records of an RU report as user/tcode=usage, user=usage or tcode=usage by grouping. */
	static Set<String> usageOf(String group, String from, String to, String more) {
		String json = params("RU", ",\"group\":\"" + group + "\",\"fromDate\":\"" + from + "\",\"toDate\":\"" + to + "\"" + more);
		// UsageOnly is built from a Task and Parameters of the same JSON, and its usageData array
		// is read without queueing the task.
		UsageRecord[] records = new UsageOnly(new Task(1, 0, "TESTER", SYSTEM, CLIENT, json, "{}"), new Parameters(json)).usageData;
		// The key follows the grouping: user/tcode for n, user for t, tcode otherwise.
		return Arrays.stream(records).map(ur -> switch (group) {
			case "n" -> ur.getUser() + "/" + ur.getTcode();
			case "t" -> ur.getUser();
			default -> ur.getTcode();
		} + "=" + ur.getUsage()).collect(Collectors.toSet());
	}

	@Test
	void usageGroupingsAndFilters() {
		usage();
		// Group n counts days per user and tcode, so ALICE/SU01 is 2.
		assertEquals(Set.of("ALICE/SU01=2", "ALICE/SE16=1", "BOB/SU01=1"), usageOf("n", "2024-01-01", "2024-01-31", ""));
		// Group t counts distinct tcodes per user: ALICE has SU01 and SE16, and her empty tcode
		// does not count.
		assertEquals(Set.of("ALICE=2", "BOB=1"), usageOf("t", "2024-01-01", "2024-01-31", ""));
		// Grouping by tcode counts distinct users: SU01 has ALICE and BOB.
		assertEquals(Set.of("SU01=2", "SE16=1"), usageOf("u", "2024-01-01", "2024-01-31", ""));
		// The wider window takes in BOB's earlier row as well, so BOB/SU01 is 2.
		assertEquals(Set.of("BOB/SU01=2"), usageOf("n", "2023-01-01", "2024-01-31", ",\"user\":[\"BOB\"]"));
		assertEquals(Set.of("ALICE/SE16=1"), usageOf("n", "2024-01-01", "2024-01-31", ",\"tcode\":[\"SE16\"]"));
		// This window ends on ALICE's first SU01 day and starts on BOB's earlier day, so each
		// keeps one day.
		assertEquals(Set.of("ALICE/SU01=1", "BOB/SU01=1"), usageOf("n", "2023-12-01", "2024-01-10", ""));
	}
}
