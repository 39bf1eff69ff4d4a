package ac.dashboard.roleanalysis;

import ac.dashboard.DashboardSettings;

import cn.DB;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Role report settings for the dashboard role analysis, taken from the
 * NIGHTLYJOB settings of the given system and client. Falls back to the
 * standard settings when none are stored.
 */
public class DashboardRoleSettings extends DashboardSettings {
    private static final String standardSettings = "{\"make_report\":\"TRUE\","
            + "\"summeryOnly\":\"X\","
            + "\"assigned_only\":\"X\","
            + "\"showRiskDescription\":\"X\","
            + "\"showRiskLevel\":\"X\","
            + "\"showRiskGroup\":\"X\","
            + "\"showRiskSystemReaction\":\"X\","
            + "\"showRiskApprover\":\"X\","
            + "\"showRiskMessage\":\"X\","
            + "\"showRiskMitigationDescription\":\"X\","
            + "\"showRiskOrigin\":\"X\","
            + "\"doAnalysis\":\"TRUE\"}";
    
    public DashboardRoleSettings(String system, String client) {
        String settings = null;
        PreparedStatement ps = DB.prepareStatement("SELECT role_report_settings FROM "
                + "settings_sod_nightlyjob "
                + "WHERE `system` = ? AND `client` = ?;");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            settings = DB.preparedStatementGetOne(ps);
        } catch (SQLException e) {
            Log.logException(e);
        }
        if (settings == null) {
            settings = standardSettings;
        }
        params = new TaskParameters(settings);
    }
}
