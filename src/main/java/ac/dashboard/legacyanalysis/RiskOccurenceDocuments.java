/*
 * Builds the dashboard's risk-frequency spreadsheet for a system and client from its latest stored
 * top-risks row, and deletes earlier copies. createNewDocuments reads up to 20 risk slots and
 * loads each risk's rule details. It then writes one .xlsx file per language that is active for
 * that system and client. deleteOldDocuments removes the file for every available language, active
 * or not. Both methods build paths through getFilenameForDashboardDocument, so they address the
 * same files.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.DashboardSettings;
import ac.report.tools.RiskUtils;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class RiskOccurenceDocuments {
	
	/**
	 * Every language shares one reportData array that is filled once from the database. A failure
	 * while reading is logged, and the files are still written with whatever slots were filled.
	 */
	public static void createNewDocuments( String system, String client ) {
		
		Log.log("AnalyzeRiskOccurrence (6/6) - analyzing data");
		String[][] reportData = new String[20][12]; // first collumn = count; second = risk; third = name; fourth = risk description
		// 5th = Mitigation Description; 6th = System reaction; 7th = Risk Level; 8th = Approver; 9th = Risk type; 10th = group name; 11th = Origin; 12th = group_id
		try {
			final PreparedStatement topRisks = DB.prepareStatement("SELECT * FROM sod_dashboard_topfiverisks" +
					" WHERE sod_dashboard_topfiverisks.system = ? AND sod_dashboard_topfiverisks.client = ?" +
					" ORDER BY sod_dashboard_topfiverisks.date DESC LIMIT 1; ");
			topRisks.setString(1, system);
			topRisks.setString(2, client);
			ResultSet result = topRisks.executeQuery();
			// At most one row arrives because of LIMIT 1. Its columns count0..count19 and
			// risk0..risk19 are read as 20 slots, and a slot with a count of 0 or less stays null.
			while(result.next()) {
				for (int i = 0; i < 20; i++) {
					int count = result.getInt("count" + i);
					int risk_id = result.getInt("risk" + i);
					if(count > 0){
						// get risk data
						ResultSet riskdata = DB.getData("SELECT " +
								"\tsod_rule.*, " +
								"\tsod_warning_types.type, " +
								"\tsod_group.name AS groupname, " +
								"\tsod_approvers.approver FROM sod_rule " +
								"\tLEFT JOIN sod_group ON sod_group.id = sod_rule.group_id " +
								"\tLEFT JOIN sod_approvers ON sod_approvers.id = sod_rule.approver_id " +
								"\tJOIN sod_warning_types ON sod_warning_types.id = sod_rule.warning_id " +
								"WHERE sod_rule.id = '" + risk_id + "'; ");
						// A risk id with no matching joined row leaves the slot null, so it is
						// treated as empty below.
						while(riskdata.next()){
							reportData[i][0] = "" + count;
							reportData[i][1] = RiskUtils.formatId(risk_id);
							reportData[i][2] = riskdata.getString("name");
							reportData[i][3] = StringUtils.defaultString(riskdata.getString("description")).replace("\n", " ").replace("\r", " ");
							reportData[i][4] = StringUtils.defaultString(riskdata.getString("mitigation")).replace("\n", " ").replace("\r", " ");
							reportData[i][5] = riskdata.getString("type");
							reportData[i][6] = riskdata.getString("risk_level");
							// The approver name is used only when approver_id is positive;
							// otherwise the cell is blank.
							reportData[i][7] = (riskdata.getInt("approver_id") > 0) ? riskdata.getString("approver") : "";
							reportData[i][8] = RiskUtils.riskTypeLookUp(riskdata.getString("rule_type"));
							reportData[i][9] = riskdata.getString("groupname");
							reportData[i][10] = riskdata.getString("origin");
							reportData[i][11] = riskdata.getString("group_id");
						}
					}
				}
			}
		} catch (SQLException e) {
			Log.log("RiskOccurenceDocuments createNewDocuments getting data FAILED!");
			Log.logException(e);
		}
		
		// data retrieved - now create report:
		Log.log("AnalyzeRiskOccurrence (6/6) - starting documents");
		
		String[] headers = {
				"Assigned risks", // first column = count
				"Risk ID",
				"Name",
				"Description",
				"Mitigation description",
				"System reaction",
				"Level",
				"Approver",
				"Risk type",
				"Group",
				"Origin"
		};
		
		// go through each available language and create report in that language if it is active
		for(final Language language: Language.getAvailableLanguages()) {
			
			//create file only if this language is activated for this combination of system & client
			if( DashboardSettings.isLanguageActive( system, client, language.isoString, true ) ) {
				
				final Translator translator = Translator.getInstance(language.isoString);
				
				Log.log("Translating content for document for language " + language.title);
				
				// The 11 columns match the 11 headers. Column 11 of reportData (group_id) only
				// steers translation and is never copied.
				String[][] translatedData = new String[20][11];
				for(int i = 0; i < 20; i++) {
					for(int j = 0; j < 12; j++) {
						// Slots whose count column is null stay as all-null rows in
						// translatedData, and these rows are still passed to writeRow.
						if(reportData[i][0] != null) {
							// Risk type, risk level and system reaction go through the translator.
							// The group name in column 9 is translated only when group_id is "0";
							// the other columns are copied as they are.
							if( (j == 8 || j == 6 || j == 5 )) { // translate risk types and risk levels and system reaction
								translatedData[i][j] = translator.getText( reportData[i][j] );
							} else if( j == 9 && reportData[i][11].contentEquals("0")) {
								// group name
								translatedData[i][j] = translator.getText( reportData[i][j] );
							} else if(j != 11) {
								translatedData[i][j] = reportData[i][j];
							}
						}
					}
				}
				
				Log.log("Creating document for language " + language.title);
				
				final Spreadsheet ss = new Spreadsheet( translator );
				ss.addSheet("Data");
				ss.writeHeaders(headers);
				for(String[] content: translatedData) {
					ss.writeRow(content);
				}
				// The filter spans the header columns, which number 11 here.
				ss.addAutoFilter( headers.length );
				String filename = getFilenameForDashboardDocument( system, client, language.isoString );
				ss.save( filename );
				Log.log("AnalyzeRiskOccurrence (6/6) - saved " + filename );
			}
		}
	}
	
	/**
	 * Runs over every available language, not only the active ones. A failure on one file is
	 * logged and the loop goes on to the next language.
	 */
	public static void deleteOldDocuments(String system, String client) {
		
		for( Language language: Language.getAvailableLanguages()) {
			String filename = getFilenameForDashboardDocument( system, client, language.isoString);
			Log.log("RiskOccurenceDocuments.deleteOldDocuments(" + system + ", " + client + ") will look for '" + filename + "'.");
			File fd = new File( filename );
			try {
				Path fp = fd.toPath();
				
				if(Files.deleteIfExists(fp)){
					Log.log("Deleted " + filename);
				}else{
					Log.log("Did not find " + filename + " to delete.");
				}
			} catch (Exception e) {
				Log.log("RiskOccurenceDocuments deleteOldDocuments FAILED!");
				Log.logException(e);
			}
		}
	}
	
	/**
	 * For example, system P01, client 100 and language en give <report
	 * path>/AC_RiskFrequency-P01_100-en.xlsx, joined with the platform's separator.
	 */
	private static String getFilenameForDashboardDocument( String system, String client, String language ) {
		return Config.getReportPath() + File.separatorChar + "AC_RiskFrequency-" + system + "_" + client + "-" + language + ".xlsx";
	}
	
}
