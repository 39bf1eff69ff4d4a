package ac.risk;

import ac.analysis.Violation;

import cn.DB;
import cn.Log;
import cn.SapUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class Risk {
    //Risk types
    public static final String TYPE_SoD_Functionalities = "sod_func";
    public static final String TYPE_Critical_Tcodes = "crit_tcode";
    public static final String TYPE_Critical_Roles = "crit_role";
    public static final String TYPE_SoD_Roles = "sod_role2";
    public static final int WARNING_NONE = 0;
    public static final int WARNING_DISPLAY = 1;
    public static final int WARNING_DOCUMENTATION = 2;
    public static final int WARNING_PREVENT = 3;
    public static final int WARNING_WORKFLOW = 4;
    public int id;
    public int group_id;
    public String name;
    public String system;
    public String client;
    public String mitigation;
    public String description;
    public String level;
    public int warning;
    public int text_response_id;
    public int approver_id;
    public int[] multi_approver = null;
    public String type;
    public boolean active;
    public int count;
    public String origin;

    /**
     * Check the supplied user for violations of this risk.
     * @return the resulting Violation.
     */
    public abstract Violation checkViolations(final SapUser user);

    //===== Dynamic Risks =====//
    //================================================//
    public static Risk create(final int id, final String name, final int warning, final String type) {
        // Any type not listed leaves r null, and the assignments below throw NullPointerException.
        Risk r = null;
        switch(type) {
            case TYPE_SoD_Functionalities:
                r = new RiskSoDFunctionalities(); break;
            case TYPE_SoD_Roles:
                r = new RiskSoDRoles(); break;
            case TYPE_Critical_Tcodes:
                r = new RiskCriticalTcodes(); break;
            case TYPE_Critical_Roles:
                r = new RiskCriticalRoles(); break;

        }
        r.id = id;
        r.name = name;
        r.warning = warning;
        r.type = type;
        // loadAuth runs after id and type are set, because subclasses load their data from them.
        r.loadAuth();
        return r;
    }

    /**
     * After this Risk is created, this step will retrieve the authorizations according to its type and accompanying data.
     */
    public abstract void loadAuth();

    public Group getGroup() {
        return Group.getById(group_id);
    }

    /**
     * Get the text of the mitigation or housekeeping for the remedies or documentation for an ignored or mitigated divergence.
     *
     * @return The text of the mitigation for this Risk.
     */
    public String getMitigation() {
        return mitigation != null ? mitigation : "";
    }


    //===== Static Factory Methods =====//
    //================================================//
    private static final HashMap<Integer, Risk> LoadedRisks = new HashMap<>();
    /**
     * Get the Risk based on rule_id,
     *
     * @return the Risk based on the unique id.
     */
    public static Risk getById(final int risk_id) {
        if (!LoadedRisks.containsKey(risk_id)) {
            // getListFromIds also fills LoadedRisks itself, so this put only repeats it.
            final Risk[] risks = getListFromIds(new int[]{risk_id});
            // An unknown id, e.g. of a deleted rule, gives an empty array and returns null.
            if(risks != null && risks.length > 0) {
                if (risks[0] != null) {
                    LoadedRisks.put(risk_id, risks[0]);
                }
            }
            else
                Log.log("ac.risk.Risk getById(" + risk_id + ") is returning NULL!");
        }
        return LoadedRisks.get(risk_id);
    }

    /**
     * Obtains a Risk array from the database using the ids supplied.
     *
     * @return A Risk array with the risks requested.
     */
    public static Risk[] getListFromIds(final int[] ids) {
        if(ids.length == 0)
            return new Risk[0];
        final String myIds = Arrays.stream(ids).mapToObj(String::valueOf).reduce((a,b) -> a.concat(",").concat(b)).get();
        try {
            final ResultSet rs = DB.getDataWithSize("SELECT sod_rule.* FROM sod_rule WHERE id IN (" + myIds + ") ORDER BY id;");
            // Rows with an unknown type leave their slot null and i stays put, so the next row
            // reuses it and trailing slots remain null.
            final Risk[] risks = new Risk[DB.resultSetGetSize()];
            int i = 0;
            while(rs.next()) {
                final String type = rs.getString("rule_type");
                final int risk_id = rs.getInt("id");

                switch(type) {
                    case TYPE_SoD_Functionalities:
                        risks[i] = new RiskSoDFunctionalities();
                        break;
                    case TYPE_SoD_Roles:
                        risks[i] = new RiskSoDRoles();
                        break;
                    case TYPE_Critical_Tcodes:
                        risks[i] = new RiskCriticalTcodes();
                        break;
                    case TYPE_Critical_Roles:
                        risks[i] = new RiskCriticalRoles();
                        break;
                    default:
                        Log.log("ac.risk.Risk getById(" + risk_id + ") failed! Risk type (" + type + ") was not recoqnized.");
                }

                if(risks[i] == null) {
                    Log.log("ac.risk.Risk getListByIds failed on id " + risk_id + " is returning NULL!");
                }
                else {
                    risks[i].id = risk_id;
                    risks[i].system = rs.getString("system");
                    risks[i].client = rs.getString("client");
                    risks[i].group_id = rs.getInt("group_id");
                    risks[i].type = type;
                    risks[i].name = rs.getString("name");
                    risks[i].mitigation = rs.getString("mitigation");
                    risks[i].description = rs.getString("description");
                    risks[i].level = rs.getString("risk_level");
                    risks[i].warning = rs.getInt("warning_id");
                    risks[i].text_response_id = rs.getInt("text_response_id");
                    risks[i].approver_id = rs.getInt("approver_id");
                    risks[i].origin = rs.getString("origin");
                    // A null status throws NullPointerException, which the SQLException handler
                    // does not catch.
                    risks[i].active = rs.getString("status").equalsIgnoreCase("Active");

                    // Only WARNING_WORKFLOW risks load a list of approvers,
                    // and the others keep multi_approver null.
                    if(risks[i].warning == WARNING_WORKFLOW) {
                        //This will be multi approver
                        final ArrayList<Integer> approvers = new ArrayList<>();
                        PS_MULTIAPPROVER_IDS.setInt(1, risk_id);
                        ResultSet app_rs = PS_MULTIAPPROVER_IDS.executeQuery();
                        while(app_rs.next()) {
                            approvers.add(app_rs.getInt(1));
                        }
                        risks[i].multi_approver = approvers.stream().mapToInt(q -> q).toArray();
                    }
                    LoadedRisks.put(risk_id, risks[i++]);
                }
            }
            return risks;
        } catch (SQLException e) {
            Log.log("ac.risk.Risk getListByIds failed! Error code: " + e.getErrorCode());
            Log.logException(e);
            return null;
        }
    }
    /**
     * This is declared below getListFromIds but, as a static field, it is initialized when the
     * class loads, before any call uses it.
     */
    private static final PreparedStatement PS_MULTIAPPROVER_IDS = DB.prepareStatement("SELECT approver_id FROM sod_risk_approver WHERE risk_id = ?;");
    /**
     * Gets all active risks
     * @param system The system the Risks are on
     * @param client The client the Risks are on
     * @return All the active risks on the { system, client } pair supplied.
     */
    public static Risk[] getActiveRisks(final String system, final String client) {
        // Functionality SoD risks count as active only when at least one row in sod_sod_func_func
        // points to them; the UNION removes duplicate ids.
        final PreparedStatement ps = DB.prepareStatement(
            "SELECT DISTINCT(r.id) AS id FROM sod_rule AS r " +
            "WHERE `system` = ? AND client = ? AND status='Active' " +
                "AND rule_type IN ('crit_role', 'crit_tcode', 'sod_role2') " +
            "UNION " +
            "SELECT DISTINCT(r.id) FROM sod_rule AS r RIGHT JOIN sod_sod_func_func AS sf ON sf.risk_id = r.id " +
            "WHERE `system` = ? AND client = ? AND status='Active' " +
                "AND rule_type = 'sod_func';");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ps.setString(3, system);
            ps.setString(4, client);
        } catch (SQLException e) {
            Log.log("ac.risk.Risk getActiveRisks failed to set system and client.");
            Log.logException(e);
            // Null is returned when parameters cannot be set, so callers must check for null.
            return null;
        }

        return getListFromIds(DB.preparedStatementGetOneIntColumn(ps));
    }
}
