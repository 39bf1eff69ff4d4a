/*
 * Adapts a Report to the engine's ViolationListener: each violation and the close call go straight
 * to the report, and violationFound's result, false once no more rows are accepted, is passed back
 * unchanged.
 */
package ac.report.tools;

import ac.analysis.Violation;
import ac.analysis.ViolationListener;

import cn.rallalin.Task;

public class ReportListener implements ViolationListener, Runnable {

    private final Report report;

    public ReportListener (Task task, Report report) {
        this.report = report;
    }

    @Override
    public boolean violationFound(Violation v) {
        return report.violationFound(v);
    }

    @Override
    public void close() {
        report.close();
    }

    @Override
    public void run() {}
}
