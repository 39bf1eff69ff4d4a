/*
 * Counts how often each risk id is seen and saves the twenty most frequent ids with their counts
 * as one dashboard row per system, client and day. count fills the map of id to occurrences;
 * saveData sorts it by count, binds up to twenty id/count pairs after the system and client
 * parameters, pads the rest with -1/0 and executes a single insert that overwrites the row's pairs
 * when its key already exists.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CountMostOccuringRisks {
	/**
	 * Key is the risk id, value is how many times count has seen it.
	 */
	private final HashMap<Integer, Integer> riskOccurences = new HashMap<>();
	private final String system, client;

	public CountMostOccuringRisks (String system, String client) {
		this.system = system; this.client = client;
	}

	public void count(Risk risk) {
		if	(riskOccurences.containsKey(risk.id)) {
			int newValue = riskOccurences.get(risk.id) + 1;
			riskOccurences.replace(risk.id, newValue);
		} else
			riskOccurences.put(risk.id, 1);
	}


	/**
	 * The statement has 42 parameters: system, client, then risk0/count0 through risk19/count19;
	 * myData is the row alias that the update clause reads the new values from.
	 */
	public void saveData() {
        PreparedStatement ps = DB.prepareStatement("INSERT IGNORE INTO sod_dashboard_topfiverisks \t"
														+ "(date, `system`, client, "
														+ "risk0, count0, risk1, count1, risk2, count2, risk3, count3, "
														+ "risk4, count4, \trisk5, count5, risk6, count6, risk7, count7, "
														+ "risk8, count8, risk9, count9, \trisk10, count10, risk11, count11, "
														+ "risk12, count12, risk13, count13, risk14, count14, "
														+ "\trisk15, count15, risk16, count16, risk17, count17, "
														+ "risk18, count18, risk19, count19) VALUES "
														+ "(CURDATE(), ?, ?, \t?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) AS myData "
														+ "ON DUPLICATE KEY UPDATE \trisk0 = myData.risk0, count0 = myData.count0, "
														+ "risk1 = myData.risk1, count1 = myData.count1, \trisk2 = myData.risk2, count2 = myData.count2, "
														+ "risk3 = myData.risk3, count3 = myData.count3, \trisk4 = myData.risk4, count4 = myData.count4, "
														+ "risk5 = myData.risk5, count5 = myData.count5, \trisk6 = myData.risk6, count6 = myData.count6, "
														+ "risk7 = myData.risk7, count7 = myData.count7, \trisk8 = myData.risk8, count8 = myData.count8, "
														+ "risk9 = myData.risk9, count9 = myData.count9, \trisk10= myData.risk10, count10= myData.count10, "
														+ "risk11= myData.risk11, count11= myData.count11, \trisk12= myData.risk12, count12= myData.count12, "
														+ "risk13= myData.risk13, count13= myData.count13, \trisk14= myData.risk14, count14= myData.count14, "
														+ "risk15= myData.risk15, count15= myData.count15, \trisk16= myData.risk16, count16= myData.count16, "
														+ "risk17= myData.risk17, count17= myData.count17, \trisk18= myData.risk18, count18= myData.count18, "
														+ "risk19= myData.risk19, count19= myData.count19;");

        // system and client take the first two parameters
        final int offset = 2;
        try {
            ps.setString(1, system);
            ps.setString(2, client);
        } catch (SQLException e) {
            Log.log("CountMostOccuringRisks creating prepared statement FAILED!");
            Log.logException(e);
        }

        HashMap<Integer, Integer> sortedByValue = sortHashMapByValue(riskOccurences);
        int index = 0;

        for (Map.Entry<Integer, Integer> en : sortedByValue.entrySet()) {
            // index counts parameters bound past the offset, so 40 means twenty pairs and any
            // further entries are skipped. With three risk ids counted 9, 5 and 2, the pairs go to
            // parameters 3-4, 5-6 and 7-8 and index ends at 6.
            if (index < 40) {
                try {
                    // Pre-increment puts the first id on parameter 3 and its count on 4.
                    ps.setInt(offset + ++index, en.getKey());
                    ps.setInt(offset + ++index, en.getValue());
                    Log.log("Setting " + en.getKey() + ", " + en.getValue() + " at " + (index - 1) + ", " + index);
                } catch (SQLException e) {
                    Log.log("CountMostOccuringRisks creating prepared statement FAILED!");
                    Log.logException(e);
                }
            }
        }
        // Remaining slots get id -1 and count 0 so every parameter is set before execute; in the
        // example above seventeen padding pairs fill index 7 through 40.
        if (index < 40)
            while (index < 40) {
            	try {
            		ps.setInt(offset + ++index, -1);
					ps.setInt(offset + ++index, 0);
					Log.log("Setting -1, 0 at " + (index - 1) + ", " + index);
				} catch (SQLException e) {
					Log.log("CountMostOccuringRisks creating prepared statement with empty values FAILED!");
					Log.logException(e);
				}
			}
        try {
			Log.log("Executing update for top 20 risks.");
			ps.execute();
		} catch (SQLException e) {
			Log.log("CountMostOccuringRisks executing prepared statement FAILED!");
			Log.logException(e);
		}
        Log.log("Top 20 risks saved.");
	}



	/**
	 * Returns a LinkedHashMap whose iteration order is descending by count. Collections.sort is
	 * stable, so equal counts keep the source HashMap's iteration order, which follows no defined
	 * key order.
	 */
	private static HashMap<Integer, Integer> sortHashMapByValue(HashMap<Integer, Integer> hashmapToSort) {
		Comparator<Map.Entry<Integer, Integer>> valueComparator = new Comparator<Map.Entry<Integer, Integer>>() {
			@Override
			public int compare(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2) {
				int v1 = e1.getValue();
				int v2 = e2.getValue();
				// Subtraction puts larger counts first; the values are positive occurrence
				// tallies.
				return v2 - v1;		// most occurring first
			}
		};

		ArrayList<Map.Entry<Integer, Integer>> listOfEntries = new ArrayList<>();
		for (Map.Entry<Integer, Integer> entry : hashmapToSort.entrySet()) {
				listOfEntries.add(entry);
		}
		Collections.sort(listOfEntries, valueComparator);
		// keeps the sorted order
		HashMap<Integer, Integer> returnHashMap = new LinkedHashMap<>();
		for(Map.Entry<Integer, Integer> entry : listOfEntries){
			returnHashMap.put(entry.getKey(), entry.getValue());
		}
		return returnHashMap;
	}
}
