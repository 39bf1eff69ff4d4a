/*
 * Moves data staged under one guiid in temp_field, temp_object_class and temp_object into
 * sod_auth_field, sod_auth_class and sod_auth_object for one system and client. Each of the three
 * steps runs in its own transaction. It first sets deleted=1 on all of the pair's rows, then
 * upserts the staged rows with deleted=0, so rows missing from this run stay flagged. Fields and
 * classes are committed first because the object step looks up their ids, and each staging table
 * is cleared only after its step commits.
 */
package um.dashboard;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TransferAuthObjectsAndFields {
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		String guiid = myArgs.get("guiid");
		
		Log.log("TransferAuthObjectsAndFields starting transfer for " + system + " / " + client);
		transferAuthObjectsAndFields(system, client, guiid);
		Log.log("TransferAuthObjectsAndFields ending transfer for " + system + " / " + client);
		DB.close();
		Log.close();
	}
	
	/**
	 * Once the temp_* tables have been filled the method should transfer the data to sod_auth_*
	 * 
	 */
	private static void transferAuthObjectsAndFields(String system, String client, String guiid) {
		// sod_auth_field
		Log.log("Transfering fields using guiid '" + guiid + "'.");
		// Marking every field of the pair deleted before the upsert leaves deleted=1 only on
		// fields that are absent from this staging run.
		DB.transactionStart();
		
		DB.updateWithParameters("UPDATE sod_auth_field SET deleted=1 WHERE `system` = ? AND client = ?;", system, client);
		
		DB.updateWithParameters(//
				"INSERT INTO sod_auth_field (`system`, client, field, text) " +// #
						"SELECT ? AS `system`, ? AS `client`, `field`, `text` " +// #
						"FROM temp_field AS t " +// #
						"WHERE guiid = ? " +// #
						"ON DUPLICATE KEY UPDATE text=t.text, deleted=0;", system, client, guiid//
		);
		
		// On a failed commit the rows stay in temp_field.
		if (!DB.transactionCommit()) {
			Log.log("Transfering fields failed!");
		} else
			DB.clearTempTable(guiid, "temp_field");
		
		// sod_auth_class
		Log.log("Transfering object classes using guiid '" + guiid + "'.");
		DB.transactionStart();
		DB.updateWithParameters("UPDATE sod_auth_class SET deleted=1 WHERE `system` = ? AND client = ?;", system, client);
		DB.updateWithParameters(//
				"INSERT INTO sod_auth_class (`system`, client, class, text) " +// #
						"SELECT ? AS `system`, ? AS `client`, `class`, `text` " +// #
						"FROM temp_object_class AS t " +// #
						"WHERE guiid = ? " +// #
						"ON DUPLICATE KEY UPDATE text=t.text, deleted=0;", system, client, guiid//
		);
		// Adds classes that staged objects reference but temp_object_class lacks. GROUP BY gives
		// one row per class, and on a duplicate only deleted is reset, so text from the previous
		// insert is kept.
		DB.updateWithParameters(//
				"INSERT INTO sod_auth_class (`system`, client, class) " +// #
						"SELECT ? AS `system`, ? AS `client`, `class` " +// #
						"FROM temp_object AS t " +// #
						"WHERE guiid = ? " +// #
						"GROUP BY class " +// #
						"ON DUPLICATE KEY UPDATE deleted=0;", system, client, guiid//
		);
		
		if (!DB.transactionCommit()) {
			Log.log("Transfering object classes failed!");
		} else
			DB.clearTempTable(guiid, "temp_object_class");
		
		// sod_auth_object
		Log.log("Transfering objects - setting deleted = 1 in sod_auth_object for " + system + " / " + client + ".");
		DB.transactionStart();
		DB.updateWithParameters(//
				"UPDATE sod_auth_object SET deleted=1 " +// #
						"WHERE `system` = ? AND client = ?;", system, client//
		);
		
		// get the data and the matching id's in tables:
		// sod_auth_class, sod_auth_field ( sod_auth_field used 10 times )
		// -- we just want the class id from sod_auth_class (class_id)
		// -- we just want the field id's from sod_auth_field (field1_id, field2_id, ...)
		Log.log("Transfering objects - getting data.");
		// Runs after the field and class commits so the subqueries find the ids just written. Each
		// of the eleven subqueries takes its own system and client pair, which gives 22 such
		// parameters plus guiid as the 23rd.
		PreparedStatement select = DB.prepareStatement(//
				"SELECT " +// #
						"object, text, " +// 1 2
						"(SELECT id FROM sod_auth_class WHERE `system` = ? AND client=? AND class=t.class) AS class_id, " +// 3 - class id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field1) AS field1, " +// 4 - field 1 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field2) AS field2, " +// 5 - field 2 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field3) AS field3, " +// 6 - field 3 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field4) AS field4, " +// 7 - field 4 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field5) AS field5, " +// 8 - field 5 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field6) AS field6, " +// 9 - field 6 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field7) AS field7, " +// 10 - field 7 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field8) AS field8, " +// 11 - field 8 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field9) AS field9, " +// 12 - field 9 id
						"(SELECT id FROM sod_auth_field WHERE `system` = ? AND client=? AND field=t.field10) AS field10 " +// 13 - field 10 id
						"FROM temp_object AS t " +// #
						"WHERE guiid = ?; "//
		);
		int resultSize = 0;
		Log.log("Transfering objects - preparing statements.");
		
		// save data into sod_auth_object using a prepared statement
		// -- ON DUPLICATE KEY UPDATE sets deleted = 0 for every object found again
		PreparedStatement ps = DB.prepareStatement(//
				"INSERT INTO sod_auth_object ( " +// #
						"	`deleted`, `system`, `client`, `class_id`, `object`, `text`, " +// #
						"	field1_id, field2_id, field3_id, field4_id, field5_id, " +// #
						"	field6_id, field7_id, field8_id, field9_id, field10_id " +// #
						") VALUES( " +// #
						"	0, ?, ?, ?, ?, ?, " +// #
						"	?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +// #
						") ON DUPLICATE KEY UPDATE `deleted` = 0, " +// #
						"	`text` = VALUES(`text`), " +// #
						"	`field1_id` = VALUES(`field1_id`), " +// #
						"	`field2_id` = VALUES(`field2_id`), " +// #
						"	`field3_id` = VALUES(`field3_id`), " +// #
						"	`field4_id` = VALUES(`field4_id`), " +// #
						"	`field5_id` = VALUES(`field5_id`), " +// #
						"	`field6_id` = VALUES(`field6_id`), " +// #
						"	`field7_id` = VALUES(`field7_id`), " +// #
						"	`field8_id` = VALUES(`field8_id`), " +// #
						"	`field9_id` = VALUES(`field9_id`), " +// #
						"	`field10_id` = VALUES(`field10_id`);"//
		);
		
		int filledFields = 0;
		String field = "field";
		String fieldname;
		String content;
		try {
			// i runs from 0 to 10 and fills the pair at 2i+1 and 2i+2: i=0 sets 1 and 2, and i=10
			// sets 21 and 22.
			for (int i = 0; i < 11; i++) {
				select.setString(2 * i + 1, system);
				select.setString(2 * i + 2, client);
			}
			select.setString(23, guiid);
			ResultSet result = select.executeQuery();
			// System and client are the same for every row, so they are set once and carried into
			// each addBatch.
			ps.setString(1, system);
			ps.setString(2, client);
			while (result.next()) {
				resultSize++;
				// getInt returns 0 when no class matched, since the subquery then yields SQL NULL.
				ps.setInt(3, result.getInt(3));
				ps.setString(4, result.getString(1)); // object
				ps.setString(5, result.getString(2)); // text
				
				// Result columns field1 to field10 map to parameters 6 to 15 through 5+i. An empty
				// lookup is stored as NULL instead of the 0 that getInt would give.
				for (int i = 1; i <= 10; i++) {
					fieldname = (field + i);
					content = result.getString(fieldname);
					if (Utils.isEmpty(content)) {
						ps.setString(5 + i, null);
					} else {
						ps.setInt(5 + i, result.getInt(fieldname));
						filledFields++;
					}
				}
				ps.addBatch();
			}
		} catch(SQLException e) {
			Log.log("transferAuthObjectsAndFields Preparing statements failed.");
			Log.logException(e);
			// After a failure the loop stops, but rows batched so far are still sent if resultSize
			// is above zero, and the commit below is still attempted.
			DB.transactionFailed();
		}
		
		if (resultSize > 0) {
			Log.log("Transfering objects - updating sod_auth_object with " + resultSize + " entries. Found " + filledFields + " fields.");
			try {
				// The array holds one entry per batched statement.
				int affectedRows[] = ps.executeBatch();
				Log.log("Transfering objects - update of sod_auth_object affected " + affectedRows.length + " rows.");
			} catch(SQLException e) {
				Log.log("transferAuthObjectsAndFields updating sod_auth_object failed.");
				Log.logException(e);
				DB.transactionFailed();
			}
		}
		// if there are any entries left where deleted = 1 those are objects that have been removed since last transfer
		
		Log.log("done tranferring objects - clearing temp_object");
		if (!DB.transactionCommit()) {
			Log.log("Transfering objects failed!");
		} else
			DB.clearTempTable(guiid, "temp_object");
		
		// This runs after the commit whether or not the commit succeeded.
		DB.resetAutoIncrement("sod_auth_object", null);
	}
}
