package ac.dashboard.roleanalysis;

import ac.analysis.Violation;
import ac.analysis.ViolationListener;
import ac.dashboard.DashboardSettings;
import ac.report.ReportXtab;
import ac.report.tools.RiskUtils;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.fendalix.SpanData;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects the risks each role violates and, on close, writes the role compliance matrix (role x
 * risk) for each active language, laid out as ReportXtab lays out the user one.
 */
class DashboardRoleReportListener implements ViolationListener {
    private final String system;
    private final String client;
    // Violated risk ids per role, ordered by role name as ReportXtab orders its users
    private final TreeMap<String, TreeSet<Integer>> roleRisks = new TreeMap<>();

    @Override
    public boolean violationFound(Violation violation) {
        roleRisks.computeIfAbsent(violation.user.username, k -> new TreeSet<>()).add(violation.ruleId);
        return true;
    }

    public DashboardRoleReportListener(TaskParameters params) {
        system = params.getSystem();
        client = params.getClient();
    }

    public static void deleteOldReports(String system, String client) {
        // Runs over all available languages, not only the active ones, so reports in languages
        // switched off since are removed too.
        for (Language language : Language.getAvailableLanguages()) {
            Path filepath = getDashboardReportFilename(language, system, client);
            try {
                // A missing file is not an error here, because deleteIfExists just returns false.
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
        // The translated word is part of the name, so each language gets its own file.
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
    
    /**
     * Writes the compliance matrix: the group header, the risk names with the number of roles
     * violating each, then one line per role with an X under each risk it violates.
     */
    @Override
    public void close() {
        // Risks ordered by group name and id, as ReportXtab orders its rules, so that the risks
        // of a group stand side by side under its header
        ArrayList<Risk> risks = new ArrayList<>();
        for (TreeSet<Integer> ids : roleRisks.values()) {
            for (int id : ids) {
                Risk risk = Risk.getById(id);
                if (!risks.contains(risk)) risks.add(risk);
            }
        }
        // The group_id tie-break keeps apart groups that share a name, so each group's risks stay
        // contiguous under a single header.
        risks.sort(Comparator.comparing((Risk r) -> r.getGroup().name).thenComparingInt(r -> r.group_id).thenComparingInt(r -> r.id));

        ArrayList<Group> groups = new ArrayList<>();
        String[] first = new String[risks.size() + 2];
        String[] second = new String[risks.size() + 2];
        int total = 0;
        for (int i = 0; i < risks.size(); i++) {
            Risk risk = risks.get(i);
            int count = 0;
            for (TreeSet<Integer> ids : roleRisks.values()) {
                if (ids.contains(risk.id)) count++;
            }
            first[i + 2] = RiskUtils.formatId(risk.id) + " " + risk.name;
            second[i + 2] = count + "";
            total += count;
            // The group header spans the columns of its risks
            Group group = risk.getGroup();
            // span is summed on the Group object itself. It is reset when the group is first met
            // so that counts left on that object from earlier are not added in.
            if (!groups.contains(group)) {
                group.span = 0;
                groups.add(group);
            }
            group.span++;
        }
        // Sum of the per-risk role counts, i.e. the number of X cells. For example, role A with
        // risks 1 and 2 and role B with risk 2 give counts 1 and 2, total 3.
        second[1] = total + "";

        ArrayList<String[]> lines = new ArrayList<>();
        for (Map.Entry<String, TreeSet<Integer>> entry : roleRisks.entrySet()) {
            String[] line = new String[risks.size() + 2];
            line[0] = entry.getKey();
            // Number of distinct risks this role violates.
            line[1] = entry.getValue().size() + "";
            for (int i = 0; i < risks.size(); i++) {
                line[i + 2] = entry.getValue().contains(risks.get(i).id) ? "X" : "";
            }
            lines.add(line);
        }

        for (Language language : Language.getAvailableLanguages()) {
            if (!DashboardSettings.isLanguageActive(system, client, language.isoString, false)) continue;
            Translator translator = Translator.getInstance(language.isoString);
            SpanData[] spans = new SpanData[groups.size() + 1];
            // The first header cell spans the Role and Total columns.
            spans[0] = new SpanData("", 2);
            for (int i = 0; i < groups.size(); i++) {
                Group g = groups.get(i);
                // Only the group with id 0 has a translatable key as its name
                spans[i + 1] = new SpanData(g.id == 0 ? translator.getText(g.name) : g.name, g.span);
            }
            // Only columns 0 and 1, and second[0], depend on the language; the risk columns are
            // filled once above.
            first[0] = translator.getText("Role");
            first[1] = translator.getText("Total");
            second[0] = translator.getText("Total");

            Log.log("Creating Role Compliance Matrix in " + language.title);
            Spreadsheet excelFile = ReportXtab.writeMatrix(translator, spans, first, second, lines.toArray(new String[0][]));
            excelFile.save(getDashboardReportFilename(language, system, client).toString());
        }
    }
}
