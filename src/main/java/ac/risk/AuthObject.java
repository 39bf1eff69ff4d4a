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
    private static int S_TCODE_id = -1;

    /**
     * Generic way to obtain an Id for specified authorization. It uses DB to retrieve if not
     * memorized (loaded) already
     *
     * @return The value of the Id of the requested authorization object.
     */
    static int s_TcodeId(final String system, final String client) {
        // The cache holds one value with no key for system or client, so the first caller's pair
        // decides the id for all later calls.
        if (S_TCODE_id == -1) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = 'S_TCODE' AND `system` = ? AND `client` = ?;");
                ps.setString(1, system);
                ps.setString(2, client);
                // If the query returns no number, parseInt throws NumberFormatException, which the
                // SQLException handler does not catch.
                S_TCODE_id = Integer.parseInt(DB.preparedStatementGetOne(ps));
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        return S_TCODE_id;
    }

    private static int S_START_id = -1;

    static int s_StartId(final String system, final String client) {
        if (S_START_id == -1) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = 'S_START' AND `system` = ? AND `client` = ?;");
                ps.setString(1, system);
                ps.setString(2, client);
                S_START_id = Integer.parseInt(DB.preparedStatementGetOne(ps));
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        return S_START_id;
    }

    private static int S_SERVICE_id = -1;

    static int s_ServiceId(final String system, final String client) {
        if (S_SERVICE_id == -1) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = 'S_SERVICE' AND `system` = ? AND `client` = ?;");
                ps.setString(1, system);
                ps.setString(2, client);
                S_SERVICE_id = Integer.parseInt(DB.preparedStatementGetOne(ps));
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        return S_SERVICE_id;
    }

    //===== Dynamically Loaded Auth Object Ids =====//
    //================================================//
    private static HashMap<Integer, String> loadedNames = new HashMap<>();

    public static int getIdFromName(final String name, final String system, final String client) {
        // Names are cached in the same map that getNameFromId fills, keyed by id, so lookups by
        // name scan the values.
        if (!loadedNames.containsValue(name)) {
            try {
                final PreparedStatement ps = DB.prepareStatement("SELECT id FROM sod_auth_object WHERE object = ? AND `system` = ? AND `client` = ?;");
                ps.setString(1, name);
                ps.setString(2, system);
                ps.setString(3, client);
                // The cache key is the id only, not system and client, so the same object name in
                // another system can resolve to an id cached for a different one.
                loadedNames.put(
                        Integer.parseInt(DB.preparedStatementGetOne(ps)),
                        name);
            } catch (SQLException e) {
                Log.logException(e);
            }
        }
        for (int i : loadedNames.keySet()) {
            if (name.equals(loadedNames.get(i)))
                return i;
        }
        // Zero is returned when the name cannot be resolved.
        return 0;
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
