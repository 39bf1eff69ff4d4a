package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Static class to retrieve and cache SAP authorization object ids and other related values on an
 * as needed basis.
 */
public class AuthObject {

    //===== Dynamically Loaded Auth Objects =====//
    //================================================//
    private static final HashMap<String, Integer> S_TCODE_id = new HashMap<>();

    /**
     * Generic way to obtain an Id for specified authorization. It uses DB to retrieve if not
     * memorized (loaded) already
     *
     * @return The value of the Id of the requested authorization object.
     */
    static int s_TcodeId(final String system, final String client) {
        // The cache holds one id per system and client.
        final String key = system + "/" + client;
        if (!S_TCODE_id.containsKey(key)) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = 'S_TCODE' AND `system` = ? AND `client` = ?;");
                ps.setString(1, system);
                ps.setString(2, client);
                // If the query returns no number, parseInt throws NumberFormatException, which the
                // SQLException handler does not catch.
                S_TCODE_id.put(key, Integer.parseInt(DB.preparedStatementGetOne(ps)));
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        return S_TCODE_id.getOrDefault(key, -1);
    }

    private static final HashMap<String, Integer> S_START_id = new HashMap<>();

    static int s_StartId(final String system, final String client) {
        final String key = system + "/" + client;
        if (!S_START_id.containsKey(key)) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = 'S_START' AND `system` = ? AND `client` = ?;");
                ps.setString(1, system);
                ps.setString(2, client);
                S_START_id.put(key, Integer.parseInt(DB.preparedStatementGetOne(ps)));
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        return S_START_id.getOrDefault(key, -1);
    }

    private static final HashMap<String, Integer> S_SERVICE_id = new HashMap<>();

    static int s_ServiceId(final String system, final String client) {
        final String key = system + "/" + client;
        if (!S_SERVICE_id.containsKey(key)) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = 'S_SERVICE' AND `system` = ? AND `client` = ?;");
                ps.setString(1, system);
                ps.setString(2, client);
                S_SERVICE_id.put(key, Integer.parseInt(DB.preparedStatementGetOne(ps)));
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        return S_SERVICE_id.getOrDefault(key, -1);
    }

    //===== Dynamically Loaded Auth Object Ids =====//
    //================================================//
    private static HashMap<Integer, String> loadedNames = new HashMap<>();
    private static HashMap<String, Integer> loadedIds = new HashMap<>();

    public static int getIdFromName(final String name, final String system, final String client) {
        // Ids are cached per name, system and client, as each system has its own objects; the
        // names also go to the map that getNameFromId fills.
        final String key = name + "/" + system + "/" + client;
        if (!loadedIds.containsKey(key)) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = ? AND `system` = ? AND `client` = ?;");
                ps.setString(1, name);
                ps.setString(2, system);
                ps.setString(3, client);
                loadedIds.put(key, Integer.parseInt(DB.preparedStatementGetOne(ps)));
                loadedNames.put(loadedIds.get(key), name);
            } catch (SQLException | NumberFormatException e) {
                Log.logException(e);
            }
        }
        // Zero is returned when the name cannot be resolved.
        return loadedIds.getOrDefault(key, 0);
    }

    public static String getNameFromId(final int id) {
        if (!loadedNames.containsKey(id))
            loadedNames.put(id, DB.getOne("SELECT object FROM sod_auth_object WHERE id = " + id + ";"));
        return loadedNames.get(id);
    }

    //===== Dynamically Loaded Field Ids and Names =====//
    //================================================//
    private static HashMap<String, Integer> loadedFieldIds = new HashMap<>();

    public static int getFieldId(final int object_id, final int field_no) {
        // The key joins object id and field number, e.g. object 12, field 3 gives "12_3".
        final String tag = object_id + "_" + field_no;
        if (!loadedFieldIds.containsKey(tag)) {
            // The field number is placed into the column name, so field 3 reads column field3_id;
            // it must be a column that exists.
            loadedFieldIds.put(tag, DB.getCount("SELECT field" + field_no + "_id FROM sod_auth_object WHERE id = " + object_id));
        }
        return loadedFieldIds.get(tag);
    }

    private static HashMap<Integer, String> loadedFieldNames = new HashMap<>();

    /**
     * Get a field's name from its id
     *
     * @param id The id of the field being examined
     * @return The name of the field with the id provided
     */
    public static String getFieldById(final int id) {
        // A missing field id caches whatever getOne returns, so later calls skip the query.
        if (!loadedFieldNames.containsKey(id))
            loadedFieldNames.put(id, DB.getOne("SELECT field FROM sod_auth_field WHERE id = " + id));
        return loadedFieldNames.get(id);
    }
}
