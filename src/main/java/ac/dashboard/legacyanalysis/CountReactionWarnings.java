/*
 * Counts risks per warning reaction value and writes one row per reaction value for the system and
 * client, updating the count when the row already exists.
 */
package ac.dashboard.legacyanalysis;

import ac.report.tools.RiskUtils;
import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CountReactionWarnings {
	/**
	 * Indexed by the warning value itself, so count needs risk.warning to lie between 0 and the
	 * number of reactions minus one.
	 */
	private final int[] warningReactionsCount;
	private final String system, client;

	public CountReactionWarnings (String system, String client) {
		this.system = system; this.client = client;
		int[] wrs = RiskUtils.getWarningReactions();
		warningReactionsCount = new int[wrs.length];
		for(int wr : wrs){
			warningReactionsCount[wr] = 0;
		}
	}

	public void count(Risk risk) {
		warningReactionsCount[risk.warning]++;
	}


	public void saveData() {
		Log.log("Saving user violation reaction types.");
		try {
			// The count is bound twice, as parameter 4 for the inserted values and 5 for the
			// update clause; every index, zeros included, becomes one batched row.
			PreparedStatement ps = DB.prepareStatement("INSERT INTO sod_dashboard_reactioncount (`system`, client, warning_type_id, count) VALUES\t(?, ?, ?, ?) ON DUPLICATE KEY UPDATE count = ?; ");
			int warningtypeid = 0;
			while (warningtypeid < warningReactionsCount.length) {
				int count = warningReactionsCount[warningtypeid];
				ps.setString(1, system);
				ps.setString(2, client);
				ps.setInt(3, warningtypeid);
				ps.setInt(4, count);
				ps.setInt(5, count);
				ps.addBatch();
				warningtypeid++;
			}
			ps.executeBatch();
		} catch (SQLException e) {
			Log.log("Saving user violation reaction types FAILED!");
			Log.logException(e);
		}
		Log.log("User violation reaction types saved.\n");
	}

}
