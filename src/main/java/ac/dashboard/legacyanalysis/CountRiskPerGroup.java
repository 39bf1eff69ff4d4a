/*
 * Counts risks per group separately for four rule types and replaces today's per-group counts for
 * the system and client with them; a second method stores, per rule type, how many active rules
 * each group holds. count routes each risk into the map for its type; saveData then calls save
 * once per map, and saveRiskGrouping works straight from the rule and group tables without using
 * the maps.
 */
package ac.dashboard.legacyanalysis;

import ac.report.tools.RiskUtils;
import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CountRiskPerGroup {
	/**
	 * Each map holds group id to the number of risks of that rule type.
	 */
	private final HashMap<Integer, Integer>
			riskPerGroupSodFunc=new HashMap<>(),
			riskPerGroupSodRole=new HashMap<>(),
			riskPerGroupCritTcode=new HashMap<>(),
			riskPerGroupCritRole=new HashMap<>();
	private final String system, client;

	public CountRiskPerGroup (String system, String client) {
		this.system = system; this.client = client;
	}

	public void count(Risk risk) {
		// Types other than the four listed fall through without being counted.
		switch (risk.type) {

			case "crit_role":
				if	(riskPerGroupCritRole.containsKey(risk.group_id)) {
					int newValue = riskPerGroupCritRole.get(risk.group_id) + 1;
					riskPerGroupCritRole.replace(risk.group_id, newValue);
				} else
					riskPerGroupCritRole.put(risk.group_id, 1);
				break;

			case "sod_role2":
				if	(riskPerGroupSodRole.containsKey(risk.group_id)) {
					int newValue = riskPerGroupSodRole.get(risk.group_id) + 1;
					riskPerGroupSodRole.replace(risk.group_id, newValue);
				} else
					riskPerGroupSodRole.put(risk.group_id, 1);
				break;

			case "crit_tcode":
				if	(riskPerGroupCritTcode.containsKey(risk.group_id)) {
					int newValue = riskPerGroupCritTcode.get(risk.group_id) + 1;
					riskPerGroupCritTcode.replace(risk.group_id, newValue);
				} else
					riskPerGroupCritTcode.put(risk.group_id, 1);
				break;

			case "sod_func":
				if	(riskPerGroupSodFunc.containsKey(risk.group_id)) {
					int newValue = riskPerGroupSodFunc.get(risk.group_id) + 1;
					riskPerGroupSodFunc.replace(risk.group_id, newValue);
				} else
					riskPerGroupSodFunc.put(risk.group_id, 1);
				break;
		}
	}


	public void saveData() {
		save(riskPerGroupSodFunc, 	"sod_func", 	system, client);
		save(riskPerGroupSodRole,	"sod_role2",	system, client);
		save(riskPerGroupCritTcode,	"crit_tcode",	system, client);
		save(riskPerGroupCritRole,	"crit_role",	system, client);
		Log.log("Saving RiskOccurrenceStats done.");
	}

	/**
	 * Deletes today's rows for this type, system and client first, so groups absent from this run
	 * do not keep old counts; if the delete fails the insert still runs.
	 */
	private static void save(HashMap<Integer, Integer> data, String type, String system, String client){
		try {
			PreparedStatement delete = DB.prepareStatement("DELETE FROM sod_dashboard_groupcount WHERE date=CURDATE() AND rule_type = ? AND  `system` = ? AND client = ? ;");
			delete.setString(1, type);
			delete.setString(2, system);
			delete.setString(3, client);
			delete.executeUpdate();
		} catch (SQLException e) {
			Log.log("Deleting RiskOccurrenceStats failed for " + type);
			Log.logException(e);
		}
		// The row alias myData lets the update clause set count from the new row.
		PreparedStatement PS = DB.prepareStatement(
				"INSERT IGNORE INTO sod_dashboard_groupcount \t\t" +
				"(date, `system`, client, rule_type, group_id, count) VALUES " +
				"(CURDATE(), ?, ?, ?, ?, ?) AS myData " +
				"ON DUPLICATE KEY UPDATE count = myData.count;");
		// With no risks of this type, a single row with group 0 and count -1 is written, so the
		// day still has a row for the type.
		if(data.size()>0){
			for (Map.Entry<Integer, Integer> riskPerGroup : data.entrySet()) {
				int group_id = riskPerGroup.getKey();
				int count = riskPerGroup.getValue();
				try {
					PS.setString(1, system);
					PS.setString(2, client);
					PS.setString(3, type);
					PS.setInt	(4, group_id);
					PS.setInt	(5, count);
					PS.addBatch();
				} catch (SQLException e) {
					Log.log("Setting RiskOccurrenceStats failed for " + type);
					Log.logException(e);
				}
			}
		} else {
			try {
				PS.setString(1, system);
				PS.setString(2, client);
				PS.setString(3, type);
				PS.setInt	(4, 0);
				PS.setInt	(5, -1);
				PS.addBatch();
			} catch (SQLException e) {
				Log.log("Setting RiskOccurrenceStats failed for " + type);
				Log.logException(e);
			}
		}
		try {
			PS.executeBatch();
		} catch (SQLException e) {
			Log.log("RiskOccurrenceStats executing batch failed for " + type);
			Log.logException(e);
		}
	}


	/**
	 * For each rule type, inserts one row per matching group, plus group id 0, holding the number
	 * of Active rules of that type in sod_rule for this system and client, and overwrites the row
	 * on key collision.
	 */
	public void saveRiskGrouping() {
		for (String ruleType : RiskUtils.getTypes()) {
			Log.log("Updating risk groups per type - "+ruleType);
			try {
				PreparedStatement ps = DB.prepareStatement("INSERT INTO sod_dashboard_rulecount \t" +
						"(`date`, `system`, `client`, `rule_type`, `group_id`, `count`) " +
						"SELECT * FROM ( " +
						"\tSELECT CURDATE() AS `date`, " +
						"\t\t? AS `system`, " +
						"\t\t? AS `client`, " +
						"\t\t? AS `rule_type`, " +
						"\t\tid AS `group_id`, " +
						"\t\t(SELECT COUNT(id) AS total FROM sod_rule WHERE " +
						"\t\t\t`group_id` = sod_group.id AND `rule_type` = ? AND " +
						"\t\t\t`status` = 'Active' AND `system` = ? AND `client` = ? " +
						"\t\t) AS `count` " +
						"\tFROM sod_group " +
						"\tWHERE (rule_type = ? AND `system` = ? AND client = ?) OR id = 0 " +
						") AS tp " +
						"ON DUPLICATE KEY UPDATE " +
						"`date` = CURDATE(), " +
						"`system` = ?, " +
						"`client` = ?," +
						"\t`rule_type` = ?, " +
						"`group_id` = tp.group_id, " +
						"`count` = tp.count; ");
				// Parameters 1-3 fill the selected system, client and rule type; 4-6 the rule
				// count subquery; 7-9 the group filter; 10-12 the update clause.
				ps.setString(1, system);
				ps.setString(2, client);
				ps.setString(3, ruleType);
				ps.setString(4, ruleType);
				ps.setString(5, system);
				ps.setString(6, client);
				ps.setString(7, ruleType);
				ps.setString(8, system);
				ps.setString(9, client);
				ps.setString(10, system);
				ps.setString(11, client);
				ps.setString(12, ruleType);
				ps.executeUpdate();
			} catch (SQLException e) {
				Log.log("Updating risk groups per type failed for " + ruleType);
				Log.logException(e);
			}
		}
	}

}
