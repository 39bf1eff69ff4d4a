/*
 * Runs the DataAnalysis and CriticalTcodeSuddenUse processes on small hand-made data sets and
 * checks the dashboard tables and risk frequency workbooks they write. rule inserts a risk of this
 * system, while cells and sheet read the workbooks back as text. The first test traces how
 * approved, mitigated, deleted-rule and per-warning figures are counted. The second builds a
 * calendar and a usage history so that only one user's return to a critical tcode is flagged.
 */
package ac.dashboard;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The legacy violation analysis (DataAnalysis) and the critical tcode monitor. */
class DashboardTest {

	@BeforeEach
	void clean() {
		reset();
	}

	/** Inserts an active rule of this system and returns its id. */
	static int rule(String type, int group, String name, String description, String mitigation, int warning) {
		// Every rule gets risk level High, which the workbook shows under Level. Group 0 appears
		// there as Global.
		sql("INSERT INTO sod_rule (`system`, client, rule_type, group_id, name, description, mitigation, risk_level, warning_id)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, 'High', ?)", SYSTEM, CLIENT, type, group, name, description, mitigation, warning);
		return lastId();
	}

	/** @return The cell texts of a row of a sheet, empty for a missing row. */
	static List<String> cells(XSSFSheet sheet, int row) {
		List<String> cells = new ArrayList<String>();
		// getRow returns null for a row that was never written, which gives an empty list.
		Row r = sheet.getRow(row);
		if (r != null)
			r.forEach(cell -> cells.add(cell.toString()));
		return cells;
	}

	/** @return The first sheet of a workbook file. */
	static XSSFSheet sheet(String file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			// XSSFWorkbook reads the whole stream in its constructor, so the sheet stays usable
			// after the stream is closed.
			return new XSSFWorkbook(in).getSheetAt(0);
		}
	}

	@Test
	void dataAnalysisCountsLegacyViolationsAndWritesRiskFrequency() throws Exception {
		sql("INSERT INTO sod_group (id, name, `system`, client, rule_type) VALUES (1, 'Finance', ?, ?, 'sod_role2')", SYSTEM, CLIENT);
		// Warning type ids run from 0 to 4, and the reactioncount assertion lists its counts in
		// this id order.
		sql("INSERT INTO sod_warning_types (id, `type`) VALUES (0, 'None'), (1, 'Display'), (2, 'Documentation'), (3, 'Prevent'), (4, 'Workflow')");
		// a risk without description and mitigation, as many are
		int crit = rule("crit_role", 0, "Admin role", null, null, 1);
		// The line break in this description is expected as a space in the workbook.
		int sod = rule("sod_role2", 1, "Pay and approve", "Pays\nand approves", "Monthly review", 3);
		sql("INSERT INTO um_user (`system`, client, user) VALUES (?, ?, 'ANNA'), (?, ?, 'BO'), (?, ?, 'CARL')",
				SYSTEM, CLIENT, SYSTEM, CLIENT, SYSTEM, CLIENT);
		// Adds German next to English as a language for which frequency workbooks are written.
		sql("INSERT INTO sod_dashboard_document_language (`system`, client, language_code) VALUES (?, ?, 'de')", SYSTEM, CLIENT);
		// usercount is read later without a date filter, so the run's figures are expected on this
		// row for today.
		sql("INSERT INTO sod_dashboard_usercount (`date`, `system`, client) VALUES (CURDATE(), ?, ?)", SYSTEM, CLIENT);
		// the top risks of the last run, which the frequency document lists
		sql("INSERT INTO sod_dashboard_topfiverisks (`date`, `system`, client, risk0, count0, risk1, count1)"
				+ " VALUES (CURDATE() - INTERVAL 1 DAY, ?, ?, ?, 2, ?, 1)", SYSTEM, CLIENT, crit, sod);
		// Each legacy violation row names a user and a rule, with approved set to 0 or 1.
		sql("CREATE TABLE sod_legacy_violation_tst_100 (id INT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(12),"
				+ " rule_id INT, approved TINYINT(1), causes_json TEXT)");
		// BO still holds a violation of a rule deleted since
		sql("INSERT INTO sod_legacy_violation_tst_100 (username, rule_id, approved) VALUES"
				+ " ('ANNA', ?, 0), ('ANNA', ?, 1), ('BO', ?, 0), ('BO', 99999, 0)", crit, sod, crit);

		Result r = run("ac.dashboard.DataAnalysis", "system=" + SYSTEM, "client=" + CLIENT);

		assertEquals(0, r.code(), r.out());
		// ANNA's approved row on the mitigated rule gives 1 approved_mitigated, and the two
		// unapproved rows on the rule without mitigation give 2 non_approved_non_mitigated. BO's
		// row on rule 99999 counts nowhere.
		assertEquals(List.of("1", "0", "0", "2"), rows("SELECT approved_mitigated, approved_non_mitigated, non_approved_mitigated,"
				+ " non_approved_non_mitigated FROM sod_dashboard_approved_mitigated WHERE `date` = CURDATE()").get(0));
		// Display (1) counts the two crit_role violations and Prevent (3) the SoD one; the other
		// warning types stay 0.
		assertEquals(List.of("0", "2", "0", "1", "0"), column("SELECT `count` FROM sod_dashboard_reactioncount ORDER BY warning_type_id"));
		assertEquals(List.of("crit_role 0 1", "sod_role2 0 0", "sod_role2 1 1"), column("SELECT CONCAT_WS(' ', rule_type, group_id, `count`)"
				+ " FROM sod_dashboard_rulecount WHERE rule_type IN ('crit_role', 'sod_role2') ORDER BY rule_type, group_id"));
		// BO's deleted-rule row is not counted, so he has 1. The empty third slot reads "" with 0.
		assertEquals(List.of("ANNA", "2", "BO", "1", "", "0"), rows("SELECT user0, count0, user1, count1, user2, count2"
				+ " FROM sod_dashboard_toptwentyusers WHERE `date` = CURDATE()").get(0));
		// There are three users, two of them in violation; crit_role has two violating users and
		// sod_role2 has one.
		assertEquals(List.of("3", "2", "2", "1", "0", "0"), rows("SELECT total_users_in_system, total_user_in_violation,"
				+ " crit_role, sod_role2, crit_tcode, sod_func FROM sod_dashboard_usercount").get(0));

		XSSFSheet sheet = sheet(REPORTS + "/AC_RiskFrequency-TST_100-en.xlsx");
		assertEquals("Data", sheet.getSheetName());
		assertEquals(List.of("Assigned risks", "Risk ID", "Name", "Description", "Mitigation description", "System reaction",
				"Level", "Approver", "Risk type", "Group", "Origin"), cells(sheet, 0));
		// Assigned risks 2 comes from count0 of yesterday's top risks. The missing description and
		// mitigation appear as "", and the approver and origin cells are empty.
		assertEquals(List.of("2", String.format("%05d", crit), "Admin role", "", "", "Display", "High", "", "Critical Roles", "Global", ""),
				cells(sheet, 1));
		assertEquals("Pays and approves", cells(sheet, 2).get(3));
		assertTrue(new File(REPORTS + "/AC_RiskFrequency-TST_100-de.xlsx").exists());
		// No frequency workbook is written for a language that is not configured.
		assertFalse(new File(REPORTS + "/AC_RiskFrequency-TST_100-da.xlsx").exists());
	}

	@Test
	void suddenUseOfCriticalTcodeIsMonitored() {
		// The 131 calendar days, from today back to 130 days ago, cover every usage date below.
		for (int day = 0; day <= 130; day++)
			sql("INSERT INTO calendar (`date`) VALUES (CURDATE() - INTERVAL ? DAY)", day);
		sql("INSERT INTO um_user (`system`, client, user) VALUES (?, ?, 'ANNA'), (?, ?, 'BO')", SYSTEM, CLIENT, SYSTEM, CLIENT);
		// ANNA's id is read back because one insert added both users.
		int anna = Integer.parseInt(one("SELECT id FROM um_user WHERE user = 'ANNA'"));
		sql("INSERT INTO um_tcode (`system`, client, tcode) VALUES (?, ?, 'SE16')", SYSTEM, CLIENT);
		int se16 = lastId();
		int crit = rule("crit_tcode", 0, "Table display", null, null, 1);
		sql("INSERT INTO sod_crit_tcode (rule_id, tcode_id) VALUES (?, ?)", crit, se16);
		sql("CREATE TABLE um_usage_tst_100 (user VARCHAR(12), tcode VARCHAR(20), `date` DATE, program VARCHAR(40))");
		// ANNA uses SE16 today after months without; BO uses it routinely
		sql("INSERT INTO um_usage_tst_100 (user, tcode, `date`) VALUES"
				+ " ('ANNA', 'SE16', CURDATE()), ('ANNA', 'SE16', CURDATE() - INTERVAL 100 DAY), ('ANNA', 'SE16', CURDATE() - INTERVAL 120 DAY),"
				+ " ('BO', 'SE16', CURDATE()), ('BO', 'SE16', CURDATE() - INTERVAL 10 DAY)");

		Result r = run("ac.dashboard.CriticalTcodeSuddenUse", "system=" + SYSTEM, "client=" + CLIENT);

		assertEquals(0, r.code(), r.out());
		// Only ANNA is flagged, because her previous use was 100 days before today while BO used
		// SE16 ten days ago. last_date holds that previous use.
		assertEquals(List.of(List.of(anna + "", se16 + "", "1", "1")), rows("SELECT user_id, tcode_id, `date` = CURDATE(),"
				+ " last_date = CURDATE() - INTERVAL 100 DAY FROM sod_crit_tcode_monitor"));
	}
}
