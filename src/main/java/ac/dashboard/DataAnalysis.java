/*
 * Reads every legacy violation for a system and client and passes each one to five counters. The
 * counters then write their totals for the dashboard. Ids are loaded first and rows are fetched
 * 500 at a time, ordered by username and rule. The save calls run only after every chunk is
 * processed, followed by replacing the risk occurrence documents.
 */
package ac.dashboard;

import ac.dashboard.legacyanalysis.CountApprovedMitigated;
import ac.dashboard.legacyanalysis.CountMostOccuringRisks;
import ac.dashboard.legacyanalysis.CountReactionWarnings;
import ac.dashboard.legacyanalysis.CountRiskPerGroup;
import ac.dashboard.legacyanalysis.CountUserRisks;
import ac.dashboard.legacyanalysis.RiskOccurenceDocuments;
import ac.risk.Risk;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>A task to analyze the legacy violations and record data for the dashboard.</p> 
 * <p>The analysis for the dashboard is spread over several classes.</p>
 * 
 *
 */
public class DataAnalysis {
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");

		Log.log("Starting dashboard analysis for " + system + " / " + client );

		go(system, client);
		
		Log.log("Ending dashboard analysis for " + system + " / " + client );
		DB.close();
		Log.close();
	}
	
	public static void go(String system, String client){
		
		String legacyTable = ViolationLegacy.getLegacyTableName(system, client);
		
		// Ids are loaded up front so full rows can be fetched in bounded chunks; the table name
		// goes straight into the SQL.
		int[] ids = DB.getOneNumberColumn("SELECT id FROM " + legacyTable );
		Log.log("Found " + ids.length + " legacy violations to analyze");
		
		CountApprovedMitigated countApprovedMitigated = new CountApprovedMitigated(system, client);
		CountReactionWarnings countReactionWarnings = new CountReactionWarnings(system, client);
		CountMostOccuringRisks countMostOccuringRisks = new CountMostOccuringRisks(system, client);
		CountRiskPerGroup countRiskPerGroup = new CountRiskPerGroup(system, client);
		CountUserRisks countUserRisks = new CountUserRisks(system, client);
		
		// i counts rows passed to the counters. The tellPoint division is integer before ceil, so
		// progress is logged every ids.length/10 rows once that exceeds 10, else every 10. For
		// example, 250 ids log every 25 rows and 60 ids log every 10.
		int i=0;
		//determine when to tell
		int tellPoint = Math.ceil(ids.length / 10) > 10 ? (int) Math.ceil(ids.length / 10) : 10;
		// Loop violation records in chunks, start analysis for each record.
		int[][] chunks = Utils.chunk(ids, 500);
		
        Risk risk;

		for(int j=0; j<chunks.length; j++){
			
			int[] chunk = chunks[j];
			// Chunk ids are ints joined straight into the IN list; the ordering keeps each user's
			// rows together.
			ResultSet rs = DB.getData("SELECT * FROM `" + legacyTable + "` WHERE id IN (" + StringUtils.join(ArrayUtils.toObject(chunk), ", ") + ") ORDER BY `username`, rule_id;" );
			try {
				while(rs.next()){
					risk = Risk.getById(rs.getInt("rule_id"));
					// A rule deleted since the violation was recorded has no risk to count.
					if(risk == null) continue;
					String username = rs.getString("username");
					//count risk
					countApprovedMitigated.count(risk, rs.getBoolean("approved"));
					countReactionWarnings.count(risk);
					countMostOccuringRisks.count(risk);
					countRiskPerGroup.count(risk);
					//count user
					countUserRisks.count(risk, username);
					//update integers
					i++;
					if(i%tellPoint == 0)Log.log("Analyzed " + i + " violations.");
				}//while
			} catch (SQLException e) {
				// An error stops only the current chunk; rows already counted stay counted and the
				// next chunk still runs.
				Log.log("ac.dashboard.DataAnalysis go() failed! Error code: " + e.getErrorCode());
				Log.logException(e);
			}//catch
		}//foreach chunk	

		Log.log("Analyzed " + i + " violations.");

		//saveData methods save the collected counts to the dashboard
		countApprovedMitigated.saveData();
		countReactionWarnings.saveData();
		
		Log.log("AnalyzeRiskOccurrence (1/5) - setRiskGrouping - Defined Risks per Group");
		countRiskPerGroup.saveRiskGrouping();
		Log.log("AnalyzeRiskOccurrence (2/5) - setRiskStats - Top 20 risks");
		countMostOccuringRisks.saveData();
		Log.log("AnalyzeRiskOccurrence (3/5) - setRiskOccurrenceStats - Risk per Group");
		countRiskPerGroup.saveData();
		Log.log("AnalyzeRiskOccurrence (4/6) - findCriticalTcodeUsage now in separate job");
		Log.log("AnalyzeRiskOccurrence (5/5) - deleteOldDocuments");
		// Old risk occurrence documents are removed before new ones are created.
		RiskOccurenceDocuments.deleteOldDocuments(system, client);
		Log.log("AnalyzeRiskOccurrence (6/5) - createRiskOccurrenceDocument");
		RiskOccurenceDocuments.createNewDocuments(system, client);

		Log.log("Dashboard user analyzer (1/3) UserRisksStats");
		countUserRisks.saveData();
		Log.log("Dashboard user analyzer (2/3) TopTwentyUsers");
		countUserRisks.saveTop20Data();
		Log.log("Dashboard user analyzer (3/3) UsersStats");
		countUserRisks.saveUserStats();
	}
}
