package ac.dashboard.roleanalysis;

import ac.analysis.Violation;
import ac.analysis.ViolationListener;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class DashboardRoleReportListener implements ViolationListener {
    @Override
    public boolean violationFound(Violation violation) {
        return false;
    }

    public DashboardRoleReportListener(TaskParameters params) {
    }

    public static void deleteOldReports(String system, String client) {
        for (Language language : Language.getAvailableLanguages()) {
            Path filepath = getDashboardReportFilename(language, system, client);
            try {
                Files.deleteIfExists(filepath);
            } catch (IOException e) {
                Log.log("ac.dashboard.roleanalysis.DashboardRoleReportListener failed to delete "
                        + filepath.getFileName() + ". Maybe file does not exist.");
                Log.logException(e);
            }
        }
    }

    private static Path getDashboardReportFilename(Language language, String system, String client) {
        Translator translator = Translator.getInstance(language.isoString);
        StringBuilder sb = new StringBuilder();
        // Reports/Download_RoleCompliance_QAS_100_FR.xlsx
        sb.append(Config.getReportPath());
        sb.append(File.separator);
        sb.append("Download_");
        sb.append(translator.getText("RoleCompliance"));
        sb.append('_');
        sb.append(system);
        sb.append('_');
        sb.append(client);
        sb.append('_');
        sb.append(language.isoString);
        sb.append(".xlsx");
        return Paths.get(sb.toString());
    }
    
    @Override
    public void close() {
    }
}
