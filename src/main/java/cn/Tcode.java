/*
 * Looks up transaction codes by id or by name and caches the results in two static maps, one from
 * id to Tcode and one from name to id. Both loaders fill both maps, so a code fetched by id is
 * later found by name as well. A name with no matching row is never cached and is queried again on
 * each call.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class Tcode {
	private int id;
	private String name, description, system, client;
	private Tcode(int id, String name, String description, String system, String client) {
		this.id          = id;
		this.name        = name;
		this.description = description;
		this.system      = system;
		this.client      = client;
	}

	private static HashMap<Integer, Tcode> loadedTcodes = new HashMap<>();
	/**
	 * Names are keyed without system or client, so the first code loaded under a name answers for
	 * every system and client.
	 */
	private static HashMap<String, Integer> loadedNames = new HashMap<>();
	private static final PreparedStatement loadById = DB.prepareStatement("SELECT `tcode`, `description`, `system`, `client` FROM um_tcode WHERE id = ? ;");
	public static String getNameFromId(int tcode_id) {
		if (!loadedTcodes.containsKey(tcode_id)){
			try {
				loadById.setInt(1, tcode_id);
				ResultSet rs = cn.DB.preparedStatementGetData(loadById);
				if (rs.next()) {
					String name = rs.getString(1);
					loadedTcodes.put(tcode_id, new Tcode(tcode_id, name, rs.getString(2), rs.getString(3), rs.getString(4)));
					// Registering the name here lets getDescription and getIdFromName find this
					// code without another query.
					loadedNames.put(name, tcode_id);
				}
			} catch (SQLException e) {
				cn.Log.log("Tcode FAILED loading tcode id "+tcode_id);
				cn.Log.logException(e);
			}
		}
		return loadedTcodes.get(tcode_id).name;
	}

	public static String getDescription(String name, String system, String client) {
		if (!loadedNames.containsKey(name)) {
			loadByName(name, system, client);
		}
		// If the name lookup found nothing, loadedNames.get yields null, which matches no id, and
		// an empty description is returned.
		if (loadedTcodes.get(loadedNames.get(name)) == null) {
			Log.log("cn.Tcode getDescription found NULL stored for "+name+" "+system+"/"+client);
			return "";
		}
		return loadedTcodes.get(loadedNames.get(name)).description;
	}

	/**
	 * @return The id of a tcode, -1 when it is unknown.
	 */
	public static int getIdFromName(String name, String system, String client) {
		if (!loadedNames.containsKey(name)) {
			loadByName(name, system, client);
		}
		// A name still absent after loading means no row matched, so -1 is returned.
		return loadedNames.getOrDefault(name, -1);
	}

	private static final PreparedStatement loadByName = DB.prepareStatement("SELECT id, description FROM um_tcode WHERE `tcode` = ? AND `system` = ? AND `client` = ? ;");
	private static void loadByName(String name, String system, String client) {
		try {
			loadByName.setString(1, name);
			loadByName.setString(2, system);
			loadByName.setString(3, client);
			ResultSet rs = cn.DB.preparedStatementGetData(loadByName);
			if (rs.next()) {
				Integer id = rs.getInt(1);
				// The query selects only id and description, so the name, system and client passed
				// in are stored.
				loadedTcodes.put(id, new Tcode(id, name, rs.getString(2), system, client));
				loadedNames.put(name, id);
			}
		} catch (SQLException e) {
			cn.Log.log("Tcode FAILED loading tcode "+name);
			cn.Log.logException(e);
		}
	}
}
