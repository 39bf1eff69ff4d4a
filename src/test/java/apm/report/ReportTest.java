/*
 * Checks the APM report task end to end, one report id at a time. Each case queues a report task
 * for project P1, runs the task program as a child process, then reads the file it wrote and
 * compares the header and the single data row. The database is reset before each test, so lastId
 * returns the new queue row. report returns "exit code, space, file path", which assertReport
 * splits apart again. A second project, issue and tcode are seeded too, and the expected single
 * rows show that these do not reach P1's report.
 */
package apm.report;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.rallalin.TaskType;

/** Task type 13: apm.report.Report writes the report of the "id" parameter for the projects. */
class ReportTest {

	/**
	 * Every test starts from the schema's own rows, so the counts and ids below are predictable.
	 */
	@BeforeEach
	void clean() {
		reset();
	}

	/** Runs report id for project P1 and returns the Task's exit code and the file's name. */
	static String report(int id, int outputFormat) {
		// The id chooses the report; outputFormat 1 is expected to give an xlsx file and any other
		// value a csv file, as the file name built below assumes.
		String params = "{\"id\": " + id + ", \"projects\": [\"P1\"], \"language\": \"en\", \"outputFormat\": " + outputFormat
				+ ", \"Description\": \"X\", \"Comments\": \"X\"}";
		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (?, 'TESTER', ?, ?, ?, '{}')",
				TaskType.APM_REPORT, SYSTEM, CLIENT, params);
		// Read right after the insert on the same connection, so it is the id of the queued task
		// and becomes part of the report's file name.
		int task = lastId();
		// Blocks until the child process exits; its exit code is the task's result.
		Result r = run("cn.rallalin.Task", "taskid=" + task);
		// For example task 5 with format 1 gives "0 target/test-reports/APM_report_5.xlsx"; the
		// path holds no space, so callers can split on the first one.
		return r.code() + " " + REPORTS + "/APM_report_" + task + (outputFormat == 1 ? ".xlsx" : ".csv");
	}

	/** @return the rows of an xlsx (first sheet, cells as shown) or csv report, and the sheet name first for xlsx. */
	static List<List<String>> read(String file) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		if (file.endsWith(".xlsx")) {
			try (XSSFWorkbook wb = new XSSFWorkbook(new File(file))) {
				XSSFSheet sheet = wb.getSheetAt(0);
				// The sheet name becomes a one-cell first row, so callers skip one row for xlsx
				// files.
				rows.add(List.of(sheet.getSheetName()));
				// DataFormatter gives each cell as displayed, so the number 1 compares as "1" and
				// not "1.0".
				DataFormatter f = new DataFormatter();
				for (Row row : sheet) {
					List<String> cells = new ArrayList<String>();
					// Only the cells stored in the row are visited, so an unstored cell would
					// shift the later values left.
					row.forEach(c -> cells.add(f.formatCellValue(c)));
					rows.add(cells);
				}
			}
		} else {
			for (String line : Files.readAllLines(Paths.get(file))) {
				// Each field ends with ";"
				String[] cells = line.split(";", -1);
				// With limit -1 the trailing empty field survives: "P1;X;" splits to P1, X and "",
				// and the last item is dropped. An empty line gives one empty item and so an empty
				// row.
				rows.add(Arrays.asList(cells).subList(0, cells.length - 1));
			}
		}
		return rows;
	}

	static void assertReport(String codeAndFile, List<String> header, List<String> row) throws Exception {
		// The exit code must be 0; the whole "code path" string is the failure message.
		assertEquals("0", codeAndFile.split(" ")[0], codeAndFile);
		List<List<String>> rows = read(codeAndFile.split(" ")[1]);
		int first = codeAndFile.endsWith(".xlsx") ? 1 : 0;
		// Exactly one header row and one data row, after the sheet-name row for xlsx.
		assertEquals(2, rows.size() - first, rows.toString());
		assertEquals(header, rows.get(first));
		assertEquals(row, rows.get(first + 1));
	}

	@Test
	void writesEachReport() throws Exception {
		// P2 rows are seeded in every table so that the expected P1-only output shows the project
		// filter.
		sql("INSERT INTO cehior_auth_proj_header VALUES ('P1', ?, ?, '2024-01-01', '2024-12-31'), ('P2', ?, ?, '2024-01-01', '2024-12-31')",
				SYSTEM, CLIENT, SYSTEM, CLIENT);
		// The date 20240115 and time 101500 are expected to show as "2024-01-15 10:15:00", and
		// status 'solved' as "Solved".
		sql("INSERT INTO cehior_auth_header (unikid, serial_no, `user`, fornavn, efternavn, dato, tid, `system`, `client`, `status`, responsible, "
				+ "extissueno, tcode, master, description, proj_name, source) VALUES ('I1', 'S-1', 'U1', 'Ann', 'Lee', '20240115', '101500', ?, ?, "
				+ "'solved', 'R1', 'E-7', 'SU01', 'M', 'Cannot save', 'P1', 'original'), ('I2', 'S-2', 'U1', 'Ann', 'Lee', '20240115', '101500', ?, ?, "
				+ "'new', 'R1', 'E-8', 'SU01', 'M', 'Other project', 'P2', 'original')", SYSTEM, CLIENT, SYSTEM, CLIENT);
		sql("INSERT INTO cehior_auth_obj_value VALUES ('I1', 'S_TCODE', 'TCD', 'SU01'), ('I2', 'S_TCODE', 'TCD', 'SU02')");
		sql("INSERT INTO cehior_auth_resp VALUES ('R1', 'r1@example.com', 'Basis team')");
		// Event 7 and comment 7 together are expected to make the comment "2024-01-16 09:00:00
		// ADMIN: Role fixed".
		sql("INSERT INTO issue_event (id, issue_id, `timestamp`, `user`, event_type) VALUES (7, 'I1', '2024-01-16 09:00:00', 'ADMIN', 5)");
		sql("INSERT INTO issue_comment VALUES (7, 'Role fixed')");
		// U1 has two roles, but only Z_ROLE appears in the expected rows of reports 1, 4 and 5.
		sql("INSERT INTO cehior_auth_proj_test_roller VALUES ('P1', ?, ?, 'U1', 'Z_ROLE'), ('P1', ?, ?, 'U1', '/APPLISOL/X')", SYSTEM, CLIENT, SYSTEM, CLIENT);
		sql("INSERT INTO cehior_auth_proj_test_rolle_use VALUES ('P1', ?, ?, 'U1', 'Z_ROLE', 'SU01', 'accepted', 3)", SYSTEM, CLIENT);
		// Of the two tcodes of Z_ROLE the reports count one, which is accepted: total 1, accepted
		// 1, 100 % completed.
		sql("INSERT INTO cehior_auth_proj_roller_tcode VALUES ('P1', ?, ?, 'Z_ROLE', 'SU01', 'X'), ('P1', ?, ?, 'Z_ROLE', 'SU02', '')",
				SYSTEM, CLIENT, SYSTEM, CLIENT);
		sql("INSERT INTO cehior_auth_proj_test_user VALUES ('P1', ?, ?, 'U1', 'Ann', 'Lee', 'init1')", SYSTEM, CLIENT);
		// The one trace entry is both the first and the latest execution in report 1.
		sql("INSERT INTO trace_tcodes_header VALUES ('P1', 'U1', 'SU01', '2024-02-01 08:00:00')");

		String xlsx = report(1, 1);
		assertEquals("Project status", read(xlsx.split(" ")[1]).get(0).get(0));
		assertReport(xlsx,
				List.of("Project", "Role", "First execution", "Latest execution", "Tcodes total", "Tcodes not started", "Tcodes started",
						"Tcodes rejected", "Tcodes accepted", "% Completed", "System", "Client"),
				List.of("P1", "Z_ROLE", "2024-02-01 08:00:00", "2024-02-01 08:00:00", "1", "0", "0", "0", "1", "100", SYSTEM, CLIENT));
		assertReport(report(2, 2),
				List.of("Project", "Description", "Timestamp", "Responsible", "Responsible text", "Tcode", "Object", "Field", "Value", "Status",
						"Issue", "T.C.", "Username", "First name", "Last name", "Comments"),
				List.of("P1", "Cannot save", "2024-01-15 10:15:00", "R1", "Basis team", "SU01", "S_TCODE", "TCD", "SU01", "Solved", "S-1", "",
						"U1", "Ann", "Lee", "2024-01-16 09:00:00 ADMIN: Role fixed"));
		assertReport(report(3, 2),
				List.of("Project", "Description", "Tcode/Service", "Object", "Field", "Value", "Issue", "Ext. issue no.", "User", "First name",
						"Last name", "Status", "Responsible", "Responsible text", "Master", "System", "Client", "Comments"),
				List.of("P1", "Cannot save", "SU01", "S_TCODE", "TCD", "SU01", "S-1", "E-7", "U1", "Ann", "Lee", "Solved", "R1", "Basis team", "M",
						SYSTEM, CLIENT, "2024-01-16 09:00:00 ADMIN: Role fixed"));
		assertReport(report(4, 2),
				List.of("Project", "User", "First name", "Last name", "Role", "Tcode/Service", "Status", "Dynpros", "System", "Client"),
				List.of("P1", "U1", "Ann", "Lee", "Z_ROLE", "SU01", "Accepted", "3", SYSTEM, CLIENT));
		assertReport(report(5, 2),
				List.of("Project", "User", "First name", "Last name", "Initial password", "Role", "Tcodes total", "Tcodes not started",
						"Tcodes started", "Tcodes rejected", "Tcodes accepted", "% Completed", "System", "Client"),
				List.of("P1", "U1", "Ann", "Lee", "init1", "Z_ROLE", "1", "0", "0", "0", "1", "100", SYSTEM, CLIENT));

		// An unknown id must end with exit code 2 and leave no file behind.
		String unknown = report(6, 2);
		assertTrue(unknown.startsWith("2 ") && !new File(unknown.split(" ")[1]).exists(), unknown);
	}
}
