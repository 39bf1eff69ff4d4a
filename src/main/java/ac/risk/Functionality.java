/*
 * Represents a functionality as the activities stored under its id, cached per id, and decides
 * whether an authorization bag grants it. Building one loads its activities, each of which queries
 * its own field values; the name and description are read lazily through static prepared
 * statements shared by all instances, and the setters replace those cached values.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A group of activities that can accomplish a task
 */
public class Functionality {

    /**
     * Activities are tried in order and the first fully granted one wins: only its list of causing
     * authorizations is appended, the lists of rejected activities are dropped, and with no
     * activities the result is false.
     */
    public static boolean isGranted(final Functionality functionality, final AuthorizationBag bagOfAuthorizations, final ArrayList<ArrayList<Authorization>> causingFunctionalities) {
        ArrayList<Authorization> causingAuthorizations;
        for (final Activity activity : functionality.activities) {
            causingAuthorizations = new ArrayList<>();
            if (Activity.isGranted(activity, bagOfAuthorizations, causingAuthorizations)) {
                causingFunctionalities.add(causingAuthorizations);
                return true;
            }
        }

        return false;
    }

    private static HashMap<Integer, Functionality> LoadedFunctionalities = new HashMap<>();
    final int id;
    final Activity[] activities;

    public static Functionality getById(final int id) {
        // Each id is built once; later calls return the same instance, sharing its activities.
        if (!LoadedFunctionalities.containsKey(id))
            LoadedFunctionalities.put(id, new Functionality(id));

        return LoadedFunctionalities.get(id);
    }

    private Functionality(final int id) {
        this.id = id;
        final ResultSet rs = DB.getDataWithSize("SELECT id FROM sod_activities WHERE func_id = " + this.id + ";");
        // The array is sized from the row count DB reports for the query above, and one Activity
        // is built per row.
        activities = new Activity[DB.resultSetGetSize()];
        int i = 0;
        try {
            while (rs.next())
                activities[i++] = new Activity(rs.getInt(1), this);
        } catch (SQLException e) {
            Log.log("Failed to read Activities in Functionality " + this.id);
            Log.logException(e);
        }
    }

    private String name = null;
    private static PreparedStatement PS_GetName = null;

    public String getName() {
        // A null result leaves name null, so the next call queries again; once it is set, it is
        // not read from the database again.
        if (name == null) {
            if (PS_GetName == null)
                PS_GetName = DB.prepareStatement("SELECT name FROM sod_functionalities WHERE id = ?;");

            try {
                PS_GetName.setInt(1, id);
                name = DB.preparedStatementGetOne(PS_GetName);
            } catch (SQLException e) {
                Log.log("Functionality failed to set id to get name.");
                Log.logException(e);
            }
        }
        return name;
    }

    private String description = null;
    private static PreparedStatement PS_GetDescription = null;

    public String getDescription() {
        if (description == null) {
            if (PS_GetDescription == null)
                PS_GetDescription = DB.prepareStatement("SELECT description FROM sod_functionalities WHERE id = ?;");

            try {
                PS_GetDescription.setInt(1, id);
                description = DB.preparedStatementGetOne(PS_GetDescription);
            } catch (SQLException e) {
                Log.log("Functionality failed to set id to get description.");
                Log.logException(e);
            }
        }
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
