/*
 * Reads report options from task parameter text. isExcel is fixed once at construction from the
 * parent's answer, while the other flags read their keys on each call; isSummary and isUserReport
 * compare values ignoring case.
 */
package ac.report;

import cn.TaskParameters;

public class Settings extends TaskParameters {
    private final boolean isExcel;
    
    public Settings(String data) {
        super(data);
        isExcel = super.isExcel();
    }
    
    public boolean isSummary() {
        return getString("summeryOnly").equalsIgnoreCase("on");
    }
    
    public boolean isUserReport() {
        return getString("reportType").equalsIgnoreCase("user");
    }
    
    public boolean isDashboardReport() {
        return isSet("dashboardreport");
    }
    
    @Override
    public boolean isExcel() {
        return isExcel;
    }
    
}
