package ac.dashboard.roleanalysis;

import ac.dashboard.DashboardSettings;

import cn.DB;
import cn.TaskParameters;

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
        String settings = DB.preparedStatementGetOne(DB.prepareStatement("SELECT role_report_settings FROM "
                + "settings_sod_nightlyjob "
                + "WHERE `system` = ? AND `client` = ?;", system, client));
        // No stored row for this system and client falls back to the standard settings, which ask
        // for a report and an analysis.
        if (settings == null) {
            settings = standardSettings;
        }
        params = new TaskParameters(settings);
    }
}
