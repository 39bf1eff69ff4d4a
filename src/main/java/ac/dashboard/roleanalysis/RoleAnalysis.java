/*
 * Runs the dashboard role analysis for the system, client and task given as arguments. It loads
 * the active risks with their authorizations, then runs the analysis engine over a RoleIterator,
 * so each role is analysed as if it were a user. The count listener is always attached. The report
 * listener is attached only when the settings ask for a report. The database and log are then
 * closed, and exit code 2 marks a partial analysis.
 */
package ac.dashboard.roleanalysis;

import ac.analysis.AnalyzeEngine;
import ac.risk.Risk;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.TaskParameters;
import cn.Timer;
import cn.rallalin.Task;

public class RoleAnalysis {
    public static void main(String[] args) {
        Arguments myArgs = Arguments.handle(args);
        String system = myArgs.get("system");
        String client = myArgs.get("client");
        Task task = Task.getById(myArgs.getInt("taskid"));
        TaskParameters params = task.getParameters();
        // Risks are not filtered by origin here
        Risk[] risks = Risk.getActiveRisks(system, client);
        for (Risk risk : risks) {
            risk.loadAuth();
        }
        // Prepare users
        RoleIterator users = new RoleIterator(params);
        // Start an engine
        AnalyzeEngine engine = new AnalyzeEngine(risks, users);
        DashboardRoleListener roleViolations = new DashboardRoleListener(system, client);
        engine.addListener(roleViolations);
        // Old reports are deleted for every available language whatever the settings, so a run
        // without reports leaves none behind.
        DashboardRoleReportListener.deleteOldReports(system, client);
        
        if (DashboardRoleSettings.makeReport(system, client, false)) {
            Log.log("Adding report listener.");
            DashboardRoleReportListener reportListener = new DashboardRoleReportListener(params);
            engine.addListener(reportListener);
        } else {
            Log.log("NOT adding report listener due to Nightly Job settings.");
        }
        // Run it
        AnalyzeEngine.startAnalysis(engine);
        boolean partial = engine.isPartial();
        
        if (DashboardRoleSettings.makeReport(system, client, false)) {
            Log.log("Role reports starting.");
            Log.log("Starting translation to Excel");
            Timer timer = Timer.start("Role report translation to Excel");
            timer.logTime();
            Memory.garbageCollector();
        }
        
        Log.log("Role analysis for " + system + " / " + client + " finished.");
        DB.close();
        Log.close();
        
        if (partial) {
            System.exit(2);
        }
    }
    
    private static SapUser[] getDummyUsers(TaskParameters params) {
        return null;
    }
}
