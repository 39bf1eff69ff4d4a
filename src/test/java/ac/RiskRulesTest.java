package ac;

import static ac.ReportJobsTest.*;
import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ac.analysis.RoleHandler;
import ac.analysis.Violation;
import ac.analysis.ViolationCause;
import ac.report.tools.RoleIterator;
import ac.risk.Authorization;
import ac.risk.Risk;
import cn.Role;
import cn.SapUser;
import cn.TaskParameters;

/** The rules the report rests on: the four risk types, isInRisk, the risk and role selection. */
class RiskRulesTest {

	@BeforeEach
	void clean() {
		reset();
	}

	/** Each assignment's role, followed by " > child" for a role held through a composite. */
	private static List<String> roles(ViolationCause cause) {
		return Arrays.stream(cause.roleAssignments).map(ra -> ra.role.name + (ra.indirect == null ? "" : " > " + ra.indirect.name)).toList();
	}

	@Test
	void eachRiskTypeFindsItsViolationAndNoOther() {
		fixture();
		Risk[] risks = Risk.getListFromIds(new int[] { critRole, critTcode, sodRole, sodFunc });
		SapUser alice = new SapUser("ALICE", SYSTEM, CLIENT), bob = new SapUser("BOB", SYSTEM, CLIENT);
		// Roles must be loaded before checkViolations, as must each risk's authorizations through
		// loadAuth.
		alice.getRoles();
		bob.getRoles();
		for (Risk risk : risks) {
			risk.loadAuth();
			// BOB holds only R_POST, so no risk of the fixture applies to him.
			assertNull(risk.checkViolations(bob), risk.name);
		}

		Violation crit = risks[0].checkViolations(alice);
		assertEquals(List.of("CRIT"), roles(crit.causes[0][0]));
		// The composite is the directly assigned role, its child the indirect one
		Violation tcode = risks[1].checkViolations(alice);
		assertEquals(1, tcode.causes[0].length);
		assertEquals(List.of("C_FIN > R_PAY"), roles(tcode.causes[0][0]));
		assertEquals(List.of("F110"), List.of(tcode.causes[0][0].tcodes));
		Violation sod = risks[2].checkViolations(alice);
		assertEquals(List.of("R_POST"), roles(sod.causes[0][0]));
		assertEquals(List.of("C_FIN > R_PAY"), roles(sod.causes[1][0]));
		// Pay's F110 is caused by R_PAY only, not by R_POST's other S_TCODE value
		Violation func = risks[3].checkViolations(alice);
		// There is one cause group per functionality, Post at index 0 and Pay at index 1.
		assertEquals(2, func.causes.length);
		ViolationCause pay = func.causes[1][0];
		assertEquals("F110", pay.authorization.low);
		assertEquals(List.of("C_FIN > R_PAY"), roles(pay));
		// activityId is the id that functionality() returned for Pay.
		assertEquals(payActivity, pay.activityId);

		// No active risk selected: no risks, no crash
		assertEquals(0, Risk.getListFromIds(new int[0]).length);
	}

	@Test
	void roleSoDWithOneSideOnlyFindsNothing() {
		fixture();
		int oneSided = risk("sod_role2", "Post only");
		// Only side A is filled, so no user can hold both sides.
		sql("INSERT INTO sod_sod_role2 (rule_id, role_id, side) SELECT ?, id, 'A' FROM um_role WHERE role = 'R_POST'", oneSided);
		Risk risk = Risk.getById(oneSided);
		risk.loadAuth();
		SapUser alice = new SapUser("ALICE", SYSTEM, CLIENT);
		alice.getRoles();
		assertNull(risk.checkViolations(alice));
	}

	/** A system with its own S_TCODE, TCD, tcode F110, role SYSTEM_PAY granting it and a crit_tcode risk on it: { risk, role }. */
	private static int[] payment(String system) {
		int tcd = insert("INSERT INTO sod_auth_field (`system`, client, field) VALUES (?, ?, 'TCD')", system, CLIENT);
		insert("INSERT INTO sod_auth_object (`system`, client, `object`, field1_id) VALUES (?, ?, 'S_TCODE', ?)", system, CLIENT, tcd);
		int f110 = insert("INSERT INTO um_tcode (`system`, client, tcode) VALUES (?, ?, 'F110')", system, CLIENT);
		int role = insert("INSERT INTO um_role (`system`, client, role) VALUES (?, ?, ?)", system, CLIENT, system + "_PAY");
		sql("INSERT INTO um_role_auth (role_id, `object`, field, low) VALUES (?, 'S_TCODE', 'TCD', 'F110')", role);
		int risk = insert("INSERT INTO sod_rule (`system`, client, rule_type, name) VALUES (?, ?, 'crit_tcode', 'Payment')", system, CLIENT);
		sql("INSERT INTO sod_crit_tcode (rule_id, tcode_id) VALUES (?, ?)", risk, f110);
		return new int[] { risk, role };
	}

	@Test
	void aSecondSystemInTheSameRunUsesItsOwnObjectsAndRoles() {
		int[] qas = payment("QAS"), prd = payment("PRD");
		// DEV has no authorization objects yet
		int dev = insert("INSERT INTO sod_rule (`system`, client, rule_type, name) VALUES ('DEV', ?, 'crit_tcode', 'Payment')", CLIENT);

		// PRD's role, roles with F110 and S_TCODE, not those of QAS loaded before
		assertEquals("PRD_PAY", RoleHandler.getRole(prd[1]).name);
		// QAS is loaded first so that the PRD lookup shows its own roles and not roles cached for
		// QAS.
		RoleHandler.getRolesWithTcode("F110", "QAS", CLIENT);
		assertEquals(List.of("PRD_PAY"), Arrays.stream(RoleHandler.getRolesWithTcode("F110", "PRD", CLIENT)).map(r -> r.name).toList());

		Risk[] risks = Risk.getListFromIds(new int[] { qas[0], prd[0], dev });
		for (Risk risk : risks)
			risk.loadAuth();
		SapUser user = new SapUser("PUSER", "PRD", CLIENT);
		// Roles are set directly instead of being loaded from the database.
		user.roles = new Role[] { new Role(prd[1], "PRD_PAY", false, "PRD", CLIENT) };
		assertEquals(List.of("F110"), List.of(risks[1].checkViolations(user).causes[0][0].tcodes));
		// DEV has no S_TCODE object, so its risk finds nothing and does not throw.
		assertNull(risks[2].checkViolations(user));
	}

	@Test
	void testListenerClosesWithViolationsStillBuffered() {
		TestListener listener = new TestListener();
		Violation violation = new Violation();
		violation.user = new SapUser("ALICE", SYSTEM, CLIENT);
		listener.violationFound(violation);
		// Closing with a violation still buffered must not throw.
		assertDoesNotThrow(listener::close);
	}

	/** Whether a role value (low, high) lies in a risk value on the same object and field. */
	private static boolean inRisk(String role, String risk) {
		// "low-high" is split on "-", and a value without "-" gets a null high. Values that
		// contain "-" themselves cannot be written this way.
		String[] r = role.split("-"), k = risk.split("-");
		return Authorization.isInRisk(new Authorization(1, 2, r[0], r.length > 1 ? r[1] : null),
				new Authorization(1, 2, k[0], k.length > 1 ? k[1] : null));
	}

	@Test
	void isInRiskForEachKindOfValueOnBothSides() {
		// role single
		assertTrue(inRisk("02", "02"));
		assertFalse(inRisk("02", "03"));
		assertTrue(inRisk("02", "01-03"));
		assertFalse(inRisk("04", "01-03"));
		assertTrue(inRisk("F110", "F1*"));
		assertFalse(inRisk("F210", "F1*"));
		assertTrue(inRisk("F110", "*"));
		// role wildcard
		assertTrue(inRisk("F1*", "F110"));
		assertFalse(inRisk("F1*", "F210"));
		assertTrue(inRisk("B*", "BC-BD"));
		assertFalse(inRisk("C*", "BC-BD"));
		assertTrue(inRisk("F*", "F1*"));
		assertTrue(inRisk("F1*", "F*"));
		assertFalse(inRisk("F1*", "F2*"));
		assertTrue(inRisk("F1*", "*"));
		// role range
		assertTrue(inRisk("01-03", "02"));
		assertFalse(inRisk("01-03", "04"));
		assertTrue(inRisk("01-03", "03-05"));
		assertFalse(inRisk("01-03", "04-05"));
		assertTrue(inRisk("BC-BD", "B*"));
		assertFalse(inRisk("BC-BD", "C*"));
		assertTrue(inRisk("01-03", "*"));
		// role "*"
		assertTrue(inRisk("*", "02"));
		assertTrue(inRisk("*", "01-03"));
		assertTrue(inRisk("*", "F1*"));
		assertTrue(inRisk("*", "*"));
		// another field never matches, an empty risk value always does
		assertFalse(Authorization.isInRisk(new Authorization(1, 3, "02", null), new Authorization(1, 2, "02", null)));
		// An empty risk low matches any role value.
		assertTrue(Authorization.isInRisk(new Authorization(1, 2, "02", null), new Authorization(1, 2, "", null)));
	}

	@Test
	void roleReportIteratesTheChosenRoles() {
		fixture();
		RoleIterator roles = new RoleIterator(new TaskParameters("{\"system\":\"" + SYSTEM + "\",\"client\":\"" + CLIENT
				+ "\",\"roleType\":\"all\",\"role\":[\"C_FIN\",\"CRIT\"]}"));

		assertEquals(2, roles.getTotal());
		SapUser first = roles.nextUser(), second = roles.nextUser();
		// Each role comes back as a SapUser named after the role, in the order the roles were
		// selected.
		assertEquals(List.of("C_FIN", "CRIT"), List.of(first.username, second.username));
		// The composite's first entry holds its single roles.
		assertEquals(List.of("R_PAY"), Arrays.stream(first.roles[0].roles).map(r -> r.name).toList());
	}
}
