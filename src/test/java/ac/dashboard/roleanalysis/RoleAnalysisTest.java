/*
 * Checks the dashboard role analysis against the test database. Each test seeds two groups, an
 * F_PAY object with field ACTVT, roles with their F_PAY activities and composite children, and
 * rules of types crit_role, sod_role2 and sod_func. It then runs the analysis and compares the
 * per-role violation counts and today's role and group counts; the first test also checks the
 * compliance workbook. clean must run before the helpers, because sodFunc reads the object id that
 * clean stores. The first test starts RoleAnalysis from a queued task, while the second drives
 * AnalyzeEngine directly with a RoleIterator and a DashboardRoleListener.
 */
package ac.dashboard.roleanalysis;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import ac.analysis.AnalyzeEngine;
import ac.risk.Risk;

import cn.TaskParameters;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dashboard role analysis: role violation counts, role statistics and the role compliance file. */
class RoleAnalysisTest {
	/**
	 * These are the ids of the ACTVT field and the F_PAY object that clean inserts; object goes
	 * into every activity value that sodFunc creates.
	 */
	private int object, field;

	@BeforeEach
	void clean() {
		reset();
		sql("INSERT INTO sod_group (id, name, `system`, client) VALUES (1, 'Basis', ?, ?), (2, 'Finance', ?, ?)", SYSTEM, CLIENT, SYSTEM, CLIENT);
		sql("INSERT INTO sod_auth_field (`system`, client, field) VALUES (?, ?, 'ACTVT')", SYSTEM, CLIENT);
		field = lastId();
		sql("INSERT INTO sod_auth_object (`system`, client, `object`, field1_id) VALUES (?, ?, 'F_PAY', ?)", SYSTEM, CLIENT, field);
		object = lastId();
	}

	/** Inserts a role with the given F_PAY activities; a composite role gets the given children. */
	static int role(String name, String[] activities, int... children) {
		// Type C marks a role given children and S one given none; an empty activities array gives
		// a role with no authorization rows.
		sql("INSERT INTO um_role (`system`, client, role, `type`) VALUES (?, ?, ?, ?)", SYSTEM, CLIENT, name, children.length > 0 ? "C" : "S");
		int id = lastId();
		for (String activity : activities)
			sql("INSERT INTO um_role_auth (role_id, `object`, field, low) VALUES (?, 'F_PAY', 'ACTVT', ?)", id, activity);
		for (int child : children)
			sql("INSERT INTO um_role_comp (composite, single) VALUES (?, ?)", id, child);
		return id;
	}

	/** Inserts an active rule of this system and returns its id. */
	static int rule(String type, int group, String name, int warning) {
		sql("INSERT INTO sod_rule (`system`, client, rule_type, group_id, name, warning_id) VALUES (?, ?, ?, ?, ?, ?)",
				SYSTEM, CLIENT, type, group, name, warning);
		return lastId();
	}

	/** Inserts a sod_func rule whose two functionalities need F_PAY activity 01 and 02. */
	int sodFunc(int group, int warning) {
		// One functionality per activity, each with a single F_PAY value on field 1, so a role
		// trips the rule only if it holds both 01 and 02: Z_CREATE_PAY does, Z_DISPLAY with only
		// 01 does not.
		int rule = rule("sod_func", group, "Create and pay", warning);
		for (String activity : new String[] { "01", "02" }) {
			sql("INSERT INTO sod_functionalities (name) VALUES (?)", "F" + activity);
			int func = lastId();
			sql("INSERT INTO sod_sod_func_func (risk_id, sod_func_id) VALUES (?, ?)", rule, func);
			sql("INSERT INTO sod_activities (func_id) VALUES (?)", func);
			// Here lastId is the sod_activities id just inserted, and field_number 1 matches the
			// field1_id slot that clean filled.
			sql("INSERT INTO sod_activity_fieldvalues (act_id, object_id, field_number, val_low) VALUES (?, ?, 1, ?)", lastId(), object, activity);
		}
		return rule;
	}

	/** @return role: violation_count none_count, by role. */
	static List<String> violationCounts() {
		return column("SELECT CONCAT(role, ': ', violation_count, ' ', none_count) FROM sod_role_violation_count_tst_100 ORDER BY role");
	}

	/** @return rule_type group_id count of today's group counts. */
	static List<String> groupCounts() {
		return column("SELECT CONCAT_WS(' ', rule_type, group_id, `count`) FROM sod_dashboard_groupcount_roles"
				+ " WHERE `date` = CURDATE() ORDER BY rule_type, group_id");
	}

	/** @return The cell texts of a row of a sheet. */
	static List<String> cells(XSSFSheet sheet, int row) {
		List<String> cells = new ArrayList<String>();
		Row r = sheet.getRow(row);
		// forEach visits only the cells that exist in the row, so a column never written is absent
		// from the list rather than an empty string.
		r.forEach(cell -> cells.add(cell.toString()));
		return cells;
	}

	@Test
	void roleAnalysisCountsRoleViolationsAndWritesComplianceFile() throws Exception {
		int critical = role("Z_ADMIN", new String[] {});
		int pay = role("Z_PAY", new String[] {});
		int approve = role("Z_APPROVE", new String[] {});
		role("A_PAY_APPROVE", new String[] {}, pay, approve);
		role("Z_CREATE_PAY", new String[] { "01", "02" });
		role("Z_DISPLAY", new String[] { "01" });
		int crit = rule("crit_role", 1, "Admin role", 0);
		sql("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, ?)", crit, critical);
		int sod = rule("sod_role2", 1, "Pay and approve", 3);
		sql("INSERT INTO sod_sod_role2 (rule_id, role_id, side) VALUES (?, ?, 'A'), (?, ?, 'B')", sod, pay, sod, approve);
		int func = sodFunc(2, 1);
		// Task type 19 with role '*' covers every role of TST/100; the queue_task row is the last
		// insert, so lastId below is its task id.
		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (19, 'TESTER', ?, ?, ?, '{}')",
				SYSTEM, CLIENT, "{\"system\":\"TST\",\"client\":\"100\",\"role\":[\"*\"]}");
		String file = REPORTS + "/Download_RoleCompliance_TST_100_en.xlsx";

		Result r = run("ac.dashboard.roleanalysis.RoleAnalysis", "system=" + SYSTEM, "client=" + CLIENT, "taskid=" + lastId());

		assertEquals(0, r.code(), r.out());
		// These expectations put violations of warning-0 rules (the crit_role) in none_count and
		// the rest in violation_count; A_PAY_APPROVE violates sod_role2 through its children,
		// while Z_PAY, Z_APPROVE and Z_DISPLAY have no row.
		assertEquals(List.of("A_PAY_APPROVE: 1 0", "Z_ADMIN: 0 1", "Z_CREATE_PAY: 1 0"), violationCounts());
		// Six roles exist and three violate something; each rule type counts one violating role,
		// and crit_tcode, which has no rule, counts 0.
		assertEquals(List.of("6", "3", "1", "1", "0", "1"), rows("SELECT total_roles_in_system, total_roles_in_violation,"
				+ " crit_role, sod_role2, crit_tcode, sod_func FROM sod_dashboard_rolecount WHERE `date` = CURDATE()").get(0));
		// A rule type without rules still gets a row, with group 0 and count -1.
		assertEquals(List.of("crit_role 1 1", "crit_tcode 0 -1", "sod_func 2 1", "sod_role2 1 1"), groupCounts());
		XSSFSheet sheet;
		try (FileInputStream in = new FileInputStream(file)) {
			sheet = new XSSFWorkbook(in).getSheetAt(0);
		}
		assertEquals("Compliance Matrix", sheet.getSheetName());
		// Basis spans its two risks, Finance its one
		assertEquals(List.of("", "Basis", "Finance"), cells(sheet, 0));
		assertEquals("C1:D1", sheet.getMergedRegion(1).formatAsString());
		// Risk headers are the rule id padded to five digits, then the name; for example, id 7
		// gives '00007 Admin role'.
		assertEquals(List.of("Role", "Total", String.format("%05d Admin role", crit), String.format("%05d Pay and approve", sod),
				String.format("%05d Create and pay", func)), cells(sheet, 1));
		// Cell.toString renders these numeric cells as doubles, hence 3.0: three roles in
		// violation, one per risk.
		assertEquals(List.of("Total", "3.0", "1.0", "1.0", "1.0"), cells(sheet, 2));
		assertEquals(List.of("A_PAY_APPROVE", "1", "", "X", ""), cells(sheet, 4));
		// Rows 4 to 6 hold exactly the three violating roles, and only the en file is written.
		assertEquals(6, sheet.getLastRowNum());
		assertFalse(new File(REPORTS + "/Download_RoleCompliance_TST_100_da.xlsx").exists());
	}

	@Test
	void compositeRolesInheritTheirChildrensViolationsAndGroupsAreCountedPerRole() {
		int critical = role("R_CRIT", new String[] {});
		int create = role("R_CREATE", new String[] { "01" });
		int pay = role("R_PAY", new String[] { "02" });
		role("R_DISPLAY", new String[] { "03" });
		role("C_ALL", new String[] {}, critical, create, pay);
		int crit = rule("crit_role", 1, "Admin role", 0);
		int crit2 = rule("crit_role", 2, "Creator role", 2);
		sql("INSERT INTO sod_crit_role (rule_id, role_id) VALUES (?, ?), (?, ?)", crit, critical, crit2, create);
		sodFunc(1, 1);
		// an earlier run today and one yesterday
		sql("INSERT INTO sod_dashboard_groupcount_roles (`date`, `system`, client, rule_type, group_id, `count`) VALUES"
				+ " (CURDATE(), ?, ?, 'sod_role2', 1, 5), (CURDATE() - INTERVAL 1 DAY, ?, ?, 'sod_role2', 1, 4)", SYSTEM, CLIENT, SYSTEM, CLIENT);
		Risk[] risks = Risk.getActiveRisks(SYSTEM, CLIENT);
		for (Risk risk : risks)
			risk.loadAuth();
		// The filter takes C_ALL by name and every R_ role by pattern, which makes the five roles
		// counted in total_roles_in_system.
		AnalyzeEngine engine = new AnalyzeEngine(risks, new RoleIterator(new TaskParameters("{\"system\":\"TST\",\"client\":\"100\",\"role\":[\"C_ALL\",\"R_*\"]}")));
		engine.addListener(new DashboardRoleListener(SYSTEM, CLIENT));

		AnalyzeEngine.startAnalysis(engine);

		// C_ALL violates both crit_role risks through its children and sod_func through their joint authorizations;
		// R_PAY and R_DISPLAY violate nothing
		assertEquals(List.of("C_ALL: 2 1", "R_CREATE: 1 0", "R_CRIT: 0 1"), violationCounts());
		// Today's earlier 'sod_role2 1 5' row is gone, leaving 'sod_role2 0 -1' because no
		// sod_role2 rule exists; each crit_role group counts its child role plus C_ALL.
		assertEquals(List.of("crit_role 1 2", "crit_role 2 2", "crit_tcode 0 -1", "sod_func 1 1", "sod_role2 0 -1"), groupCounts());
		// Yesterday's row keeps its count of 4; in the rolecount row below, crit_role is 4 because
		// each of the two crit_role rules hits two roles.
		assertEquals("4", one("SELECT `count` FROM sod_dashboard_groupcount_roles WHERE `date` < CURDATE()"));
		// three distinct roles hold the five violations
		assertEquals(List.of("5", "3", "4", "0", "0", "1"), rows("SELECT total_roles_in_system, total_roles_in_violation,"
				+ " crit_role, sod_role2, crit_tcode, sod_func FROM sod_dashboard_rolecount WHERE `date` = CURDATE()").get(0));
	}
}
