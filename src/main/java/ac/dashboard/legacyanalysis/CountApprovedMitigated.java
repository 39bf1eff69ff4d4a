/*
 * Tallies risks into four buckets by whether they are approved and whether they carry a mitigation
 * text, then logs the tallies and upserts them into one dashboard row per system, client and day.
 * count is called once per risk and saveData afterwards reads the accumulated fields; nothing
 * resets them, so one instance covers one run.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CountApprovedMitigated {
	private final String system, client;
	private int
		total=0,
		approved_mitigated=0,
		approved_non_mitigated=0,
		non_approved_mitigated=0,
		non_approved_non_mitigated=0,
		uncategorized=0;

	public CountApprovedMitigated (String system, String client) {
		this.system = system; this.client = client;
	}


	public void count(Risk risk, boolean approved) {
		total++;
		// A mitigation of zero or one character counts as not mitigated.
		boolean mitigated = risk.getMitigation().length() > 1;

		if (approved && mitigated) {
			approved_mitigated++;
		} else
			if (approved && ! mitigated) {
				approved_non_mitigated++;
			} else
				if (! approved && mitigated) {
					non_approved_mitigated++;
				} else
					if (! approved && ! mitigated) {
						non_approved_non_mitigated++;
					} else {
						uncategorized++;
					}
	}


	public void saveData() {
		Log.log("ac.dashboard.legacyanalysis.ListenerApprovedMitigated results:\n" +
				"Approved_mitigated:\t\t\t"+approved_mitigated+",\n" +
				"Approved_non_mitigated:\t\t"+approved_non_mitigated+",\n" +
				"Non_approved_mitigated:\t\t"+non_approved_mitigated+",\n" +
				"Non_approved_non_mitigated:\t"+non_approved_non_mitigated+",\n" +
				"Non categorized:\t\t\t\t"+uncategorized+",\n" +
				"Total:\t\t\t\t\t\t"+total);
		// The four counts are written into the SQL text while system and client are bound as
		// parameters; if the insert collides with an existing key, the stored counts are
		// overwritten with the current ones. total and uncategorized are only logged, never
		// stored.
		String sql =
			"INSERT INTO sod_dashboard_approved_mitigated \t" +
			"(date, `system`, client, \tapproved_mitigated , \tapproved_non_mitigated, \tnon_approved_mitigated, \tnon_approved_non_mitigated) VALUES " +
			"(date(NOW()), ?, ?, \t"+ approved_mitigated+", \t"+approved_non_mitigated+", \t"+non_approved_mitigated+", \t"+ non_approved_non_mitigated+") " +
			"ON DUPLICATE KEY UPDATE \tapproved_mitigated\t\t\t= "+ approved_mitigated + ", \tapproved_non_mitigated\t\t= " + approved_non_mitigated + ", \tnon_approved_mitigated\t\t= " + non_approved_mitigated + ", \tnon_approved_non_mitigated\t= " + non_approved_non_mitigated+" ;";

		try {
			PreparedStatement ps = DB.prepareStatement(sql);
			ps.setString(1, system);
			ps.setString(2, client);
			ps.executeUpdate();
		} catch (SQLException e) {
			Log.log("Saving approved/mitigated counts FAILED!");
			Log.logException(e);
		}
	}

}
