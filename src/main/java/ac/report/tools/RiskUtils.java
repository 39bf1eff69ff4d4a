/*
 * Static helpers that turn risk codes into display labels and read risk names, messages,
 * approvals, activity values and tcode usage from the database. Most lookups are cached in static
 * maps. The approved-user and S object caches hold one system/client at a time and reload when a
 * call names another one. The name caches are keyed by id only and are never cleared. Prepared
 * statements are shared static fields that are bound and executed on each call. The activity
 * statement has one placeholder per S object id, so reloading the S objects drops it for a
 * rebuild.
 */
package ac.report.tools;

import ac.risk.Approver;
import ac.risk.AuthObject;
import ac.risk.Authorization;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Tcode;
import cn.Translator;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import um.Usage;

/**
 * Contains methods related to risk data.
 */
public class RiskUtils {
    /**
     * Pads to five digits, so 42 becomes "00042"; longer numbers are printed in full.
     */
    public static String formatId(int risk_id) {
        return String.format("%05d", risk_id);
    }

    public static int[] getWarningReactions() {
        return new int[] {0,1,2,3,4};
    }

    public static String[] getTypes() {
        return new String[] {"crit_role","crit_tcode","sod_func","sod_role2"};
    }

    /**
     * Any code outside these four cases gives "Unknown"; a null code throws NullPointerException
     * in the switch.
     */
    public static String riskTypeLookUp(String risk_type) {
        switch(risk_type) {
            case "crit_role":
                return "Critical Roles";
            case "sod_role2":
                return "SoD role";
            case "crit_tcode":
                return "Critical T-code";
            case "sod_func":
                return "SoD functionalities";
        }
        return "Unknown";
    }

    /**
     * Values outside the five Risk constants fall through to "Unknown".
     */
    public static String warningLookUp(int warning) {
        switch(warning) {
            case Risk.WARNING_NONE:
                return "None";
            case Risk.WARNING_DISPLAY:
                return "Display message";
            case Risk.WARNING_DOCUMENTATION:
                return "Require documentation";
            case Risk.WARNING_PREVENT:
                return "Prevent";
            case Risk.WARNING_WORKFLOW:
                return "Workflow";
        }
        return "Unknown"; 
    }
    
    /**
     * Maps a risk id to the usernames approved for it on the system/client held in
     * RISK_APPROVED_SYSTEM.
     */
    private static HashMap<Integer, ArrayList<String>> RISK_APPROVED_USERS = null;
    /** System and client whose approvals RISK_APPROVED_USERS holds. */
    private static String RISK_APPROVED_SYSTEM = null;
    /**
     * The whole approval table for the user's system and client is loaded on the first call and
     * reloaded whenever a user of another system or client is checked. After that, a check is a
     * map lookup plus a scan of that risk's usernames.
     */
    public static boolean isUserApprovedForRisk(int risk_id, SapUser user) {
        // The cache key is system and client joined with "/", e.g. "PRD/100".
        if( RISK_APPROVED_USERS == null || !(user.system + "/" + user.client).equals(RISK_APPROVED_SYSTEM) ) {
            RISK_APPROVED_USERS = new HashMap<>();
            // The key is set before the query runs. If the query fails, the map stays empty or
            // partly filled for this system until another system is asked for.
            RISK_APPROVED_SYSTEM = user.system + "/" + user.client;
            try {
                ResultSet rs = DB.prepareStatement("SELECT risk_id, username FROM sod_approved_user WHERE `system` = ? AND `client` = ?;", user.system, user.client).executeQuery();
                while( rs.next() ) {
                    int db_risk_id = rs.getInt(1);
                    // Rows are grouped by risk id, so several approved users of one risk share one
                    // list.
                    if( !RISK_APPROVED_USERS.containsKey(db_risk_id) ) {
                        RISK_APPROVED_USERS.put(db_risk_id, new ArrayList<>());
                    }
                    RISK_APPROVED_USERS.get(db_risk_id).add(rs.getString(2));
                }
            } catch(SQLException e) { 
                Log.log("RiskUtils failed at getting approved users.");
                Log.logException(e);
            }
        }
        if( RISK_APPROVED_USERS.containsKey(risk_id) ) {
            for( String username : RISK_APPROVED_USERS.get(risk_id) ) {
                // Usernames match regardless of case, so "jdoe" approves "JDOE".
                if( username.equalsIgnoreCase(user.username) ) {
                    return true;
                }
            }
        } 
        return false;
    }


    private static int[] S_OBJECTS = null;
    /** System and client whose object ids S_OBJECTS holds. */
    private static String S_OBJECTS_SYSTEM = null;
    /**
     * A linear scan over the cached ids, reloaded when the system/client differs from the one
     * cached.
     */
    public static boolean isS_Object(int object_id, String system, String client) {
        if( S_OBJECTS == null || !(system + "/" + client).equals(S_OBJECTS_SYSTEM) ) { loadS_OBJECTS(system, client); }
        for( int id : S_OBJECTS ) {
            if( id == object_id ) {
                return true;    
            }
        }
        return false;
    }
    private static void loadS_OBJECTS(String system, String client) {
        // The ids come from the rows of the objects S_TCODE, S_SERVICE and S_START for this system
        // and client.
        S_OBJECTS = DB.preparedStatementGetOneIntColumn(DB.prepareStatement("SELECT * FROM sod_auth_object WHERE `object` IN ('S_TCODE', 'S_SERVICE', 'S_START') AND `system` = ? AND `client` = ?;", system, client));
        S_OBJECTS_SYSTEM = system + "/" + client;
        // its placeholders follow the number of S objects
        PS_ACTIVITYDETAILS = null;
    }
    
    
    /**
     * Names by risk id. A null result is cached as well, so a missing rule costs one query and
     * then reads as "DELETED".
     */
    private static final HashMap<Integer,String> RISK_NAMES = new HashMap<>();
    public static String getRiskNameFromId(int risk_id, Translator translator) {
        if( !RISK_NAMES.containsKey(risk_id) ) {
            // The id is an int concatenated into the SQL text, and the single value is read with
            // DB.getOne.
            String riskName = DB.getOne("SELECT name FROM sod_rule WHERE id = " + risk_id + "; ");
            RISK_NAMES.put(risk_id, riskName);
        }
        return RISK_NAMES.get(risk_id) == null ? translator.getText("DELETED") : RISK_NAMES.get(risk_id);
    }
    
    private static final HashMap<Integer,String> FUNC_NAMES = new HashMap<>();
    /**
     * Same caching as getRiskNameFromId, for functionalities.
     */
    public static String getFunctionalityName(int func_id, Translator translator) {
        if( !FUNC_NAMES.containsKey(func_id) ) {
            String funcName = DB.getOne("SELECT name FROM sod_functionalities WHERE id = " + func_id + "; ");
            FUNC_NAMES.put(func_id, funcName);
        }
        return FUNC_NAMES.get(func_id) == null ? translator.getText("DELETED") : FUNC_NAMES.get(func_id);
    }
    
    private static final HashMap<Integer,String> FUNC_GROUP_NAMES = new HashMap<>();
    /**
     * Same caching as getRiskNameFromId, for functionality groups.
     */
    public static String getFunctionalityGroupName(int func_group_id, Translator translator) {
        if( !FUNC_GROUP_NAMES.containsKey(func_group_id) ) {
            String funcGroupName = DB.getOne("SELECT name FROM sod_func_group WHERE id = " + func_group_id + "; ");
            FUNC_GROUP_NAMES.put(func_group_id, funcGroupName);
        }
        return FUNC_GROUP_NAMES.get(func_group_id) == null ? translator.getText("DELETED") : FUNC_GROUP_NAMES.get(func_group_id);
    }
    
    private static final HashMap<Integer,String> APPROVER_NAMES = new HashMap<>();
    /**
     * Same caching as getRiskNameFromId, for approvers.
     */
    public static String getApproverName(int approver_id, Translator translator) {
        if( !APPROVER_NAMES.containsKey(approver_id) ) {
            String approver_name = DB.getOne("SELECT approver FROM sod_approvers WHERE id = " + approver_id + ";");
            APPROVER_NAMES.put(approver_id, approver_name);
        }
        return APPROVER_NAMES.get(approver_id) == null ? translator.getText("DELETED") : APPROVER_NAMES.get(approver_id);
    }
    
    private static final HashMap<Integer,String> RISK_MESSAGES = new HashMap<>();
    /**
     * Prepared on its own connection and shared by every call of getMsgFromId.
     */
    private static final PreparedStatement PS_LOAD_MESSAGE = DB.prepareStatementNewConnection("SELECT text_response FROM sod_text_responses WHERE id = ?;");
    /**
     * A successful lookup is cached even when it returns null. A lookup that throws is not cached,
     * so it returns null now and is tried again next time.
     */
    public static String getMsgFromId(int text_response_id) {
        if( !RISK_MESSAGES.containsKey(text_response_id) ) {
            try {
                PS_LOAD_MESSAGE.setInt(1, text_response_id);
                String msg = DB.preparedStatementGetOne(PS_LOAD_MESSAGE);
                RISK_MESSAGES.put(text_response_id, msg);
            } catch( SQLException e ) {
                Log.log("Risk utils Failed to get msg from msgId");
                Log.logException(e);
            }
        }
        return RISK_MESSAGES.get(text_response_id);
    }
    
    
    /**
     * Risks that require documentation show their single approver when approver_id is positive.
     * Workflow risks show every approver in multi_approver joined with ", ". Every other case
     * gives an empty string.
     */
    public static String getApproverAsText(Risk risk) {
        if( risk.warning == Risk.WARNING_DOCUMENTATION ) {
            if( risk.approver_id > 0 ) {
                return Approver.getById(risk.approver_id).toString();
            }
        } else if( risk.warning == Risk.WARNING_WORKFLOW ) {
            if( risk.multi_approver != null ) {
                ArrayList<String> approverText = new ArrayList<>();
                for( int id : risk.multi_approver ) {
                    Approver approver = Approver.getById(id);
                    approverText.add(approver.toString());
                }
                return String.join(", ", approverText.toArray(new String[0]));
            }
        } 
        return "";
    }
    
    /**
     * Built lazily by getActivityText and reset to null by loadS_OBJECTS.
     */
    private static PreparedStatement PS_ACTIVITYDETAILS = null;
    /**
     * Lists the first field values of an activity on the S objects, formatted with the given field
     * label, or returns "" when there are none.
     */
    public static String getActivityText(int activityId, String field, String system, String client) {
        ArrayList<String> fvs = new ArrayList<>();
        // The load happens only when nothing is cached yet; system and client are not compared
        // here, so the ids of the last loaded system are used. This lets getActivityDetailsOnTcode
        // pass nulls.
        if( S_OBJECTS == null ) { loadS_OBJECTS(system, client); }
        // One placeholder per S object id.
        if( PS_ACTIVITYDETAILS == null ) {
            // With three S object ids the list reads "IN (?,?,?)". Parameter 1 is the activity id
            // and the ids follow from parameter 2 on.
            PS_ACTIVITYDETAILS = DB.prepareStatement("SELECT * FROM sod_activity_fieldvalues WHERE act_id = ? AND field_number = 1 AND object_id IN (" + String.join(",", Collections.nCopies(S_OBJECTS.length, "?")) + ");");
        }
        try {
            PS_ACTIVITYDETAILS.setInt(1, activityId);
            int i = 2;
            for( int sid : S_OBJECTS )
                PS_ACTIVITYDETAILS.setInt(i++, sid);
            ResultSet rs = DB.preparedStatementGetData(PS_ACTIVITYDETAILS);
            while(rs.next()) {
                String low = rs.getString("val_low");
                String high = rs.getString("val_high");
                // A range prints as "TCD 01-03" and an empty high as "TCD 01".
                String end = !Utils.isEmpty(high) ? "-"+high : "";
                fvs.add(field + " " + low + end);
            }
        } catch( SQLException e ) {
            Log.log("RiskUtils getActivityText FAILED!");
            Log.logException(e);
        }
        if( fvs.size() > 0 ) {
            // Two values give "(TCD FB01, TCD FB02)".
            return "(" + String.join(", ", fvs.toArray(new String[0])) + ")";
        } else {
            return "";
        }
    }
    
    /**
     * Describes a non tcode authorization of an activity with the activity's tcodes, e.g.
     * "F_BKPF_BUK ACTVT 01 (TCD FB01)". Called after isS_Object, so the S objects are loaded.
     */
    public static String getActivityDetailsOnTcode(int activityId, Authorization authorization) {
        // high must not be null. When it is empty, only low is shown.
        String value = authorization.low + (authorization.high.length() > 0 ? "-" + authorization.high : "");
        return AuthObject.getNameFromId(authorization.object_id) + " " + AuthObject.getFieldById(authorization.field_id) + " " + value
                + " " + getActivityText(activityId, "TCD", null, null);
    }

    /**
     * The window runs from year 1 to the moment this class was initialised, and that end does not
     * move afterwards.
     */
    private static final Date USAGE_START = Date.valueOf("0001-01-01"), USAGE_END = new Date(System.currentTimeMillis());
    private static final PreparedStatement PS_USER_ID = DB.prepareStatement("SELECT id FROM um_user WHERE `system` = ? AND `client` = ? AND `user` = ? AND um_delete = 0;");
    /**
     * The user's last use of a tcode in the usage table, "" when there is none.
     */
    public static String getLastUsage(SapUser user, String tcode) {
        Usage usage = Usage.getInstance(user.system, user.client, USAGE_START, USAGE_END);
        Date lastUsage = null;
        try {
            PS_USER_ID.setString(1, user.system);
            PS_USER_ID.setString(2, user.client);
            PS_USER_ID.setString(3, user.username);
            // The user's um_user id is read with DB.preparedStatementGetCount and passed, together
            // with the tcode's id, to the usage lookup.
            lastUsage = usage.getLastUsage(DB.preparedStatementGetCount(PS_USER_ID), Tcode.getIdFromName(tcode, user.system, user.client));
        } catch( SQLException e ) {
            Log.log("RiskUtils getLastUsage FAILED!");
            Log.logException(e);
        }
        // Also "" when the statement failed, because lastUsage then stays null.
        return lastUsage == null ? "" : lastUsage.toString();
    }
}
