/*
 * Builds a usage report for one system and client as CSV files. The constructor reads the filter
 * arrays and then loads aggregated usage records with a SQL statement built from the parameters.
 * makeReport writes a selections file echoing the chosen parameters, then a main file with a
 * header line and one or more rows per record. The "group" parameter ("n", "t" or "u") picks the
 * aggregation in the query, the leading columns of headers and rows, and the grouping text on the
 * selections sheet. Optional boolean flags add columns, so createHeaders and populateRows must
 * test the same flags in the same order to keep headers aligned with data.
 */
package um.report;

import ac.analysis.RoleHandler;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import um.LicenseCategory;
import um.Usage;
import um.UsageRecord;

/**
 * Holds one report run; the usage records are loaded once in the constructor and then only read by
 * makeReport.
 */
class UsageOnly {

    Task task;
    Parameters params;
    Translator translator;
    /**
     * Set once by readUsage; it is an empty array when the usage table for the system and client
     * does not exist, which yields a report with headers only.
     */
    final UsageRecord[] usageData;
    String[] users;
    String[] tcodes;
    String[] userGroups;

    public UsageOnly(Task task, Parameters params) {
        this.task = task;
        this.params = params;
        this.translator = Translator.getInstance(params.getLanguage());

        // These three filter arrays feed both the WHERE clause in readUsage and the listing in
        // selectionsSheet.
        this.users = params.getStringArray("user");
        this.tcodes = params.getStringArray("tcode");
        this.userGroups = params.getStringArray("userGroup");

        Log.log("Loading usage data.");
        // Must run after the filter arrays are assigned, because readUsage reads users, tcodes and
        // userGroups to build its statement.
        this.usageData = readUsage();
    }

    /**
     * Writes the selections file before the main file, and writes the headers before the rows; it
     * returns true on every path that reaches the end.
     */
    public boolean makeReport() {
        Log.log("Creating selections sheet.");
        selectionsSheet();

        Log.log("Preparing output.");
        // The task id makes the name unique per task, e.g. task 42 writes "UM_report_42.csv".
        String outputFilename = "UM_report_" + this.task.id + ".csv";
        CSVfile output = new CSVfile(outputFilename);

        Log.log("Creating headers.");
        String[] headers = createHeaders();
        output.addLine(headers);

        Log.log("Populating data rows.");
        // Sized to the header count; populateRows reuses this single line object for every row it
        // writes.
        CSVline line = new CSVline(output, headers.length);
        populateRows(line);

        Log.log("Closing CSV file.");
        output.close();

        Log.log("Datahandling finished.");
        return true;
    }

    /**
     * Column order here must match the order in which populateRows adds cells: leading group
     * columns, then the optional flags, with assigning-role columns last because rows append them
     * after the fixed part.
     */
    private String[] createHeaders() {
        ArrayList<String> line = new ArrayList<>();

        switch (params.getString("group")) {
            case "n":
                line.add(translator.getText("User"));
                line.add(translator.getText("Tcode"));
                line.add(translator.getText("Days used"));
                break;
            case "t":
                line.add(translator.getText("User"));
                line.add(translator.getText("Tcodes used"));
                break;
            case "u":
                line.add(translator.getText("Tcode"));
                line.add(translator.getText("Users who have used tcode"));
                break;
        }
        if (params.getBoolean("addTcodeDesc")) {
            line.add(translator.getText("Tcode description"));
        }
        if (params.getBoolean("addMonthOfLastUsage")) {
            line.add(translator.getText("Last usage"));
        }
        if (params.getBoolean("addALic")) {
            line.add(translator.getText("License"));
        }
        if (params.getBoolean("addLock")) {
            line.add(translator.getText("Lock status"));
        }
        if (params.getBoolean("addName")) {
            line.add(translator.getText("Name"));
        }
        if (params.getBoolean("addEmail")) {
            line.add(translator.getText("Email"));
        }
        if (params.getBoolean("addGroup")) {
            line.add(translator.getText("User group"));
        }
        if (params.getBoolean("addAssignmentIndicator")) {
            line.add(translator.getText("Assignment indicator"));
        }
        if (params.getBoolean("addAssigningRolesAlternatives")) {
            line.add(translator.getText("Role alternatives"));
        }
        if (params.getBoolean("addAssigningRoles")) {
            line.add(translator.getText("Assigning roles"));

            if (params.getBoolean("addAssigningRolesDescription")) {
                line.add(translator.getText("Role description"));
            }
            if (params.getBoolean("addAssigningRolesLicense")) {
                line.add(translator.getText("Role license"));
            }

            // Runs during header creation, which makeReport calls before populateRows, so system
            // and client are already set on LicenseCategory when rows read role license
            // categories.
            LicenseCategory.setSystemClient(params.getSystem(), params.getClient());
        }

        return line.toArray(new String[0]);
    }

    private void populateRows(CSVline line) {
        ArrayList<String> content = new ArrayList<>();
        SapUser user;
        // Only overwritten per record when assigning roles are requested; otherwise it stays empty
        // and is not read.
        Role[] assigningRoles = new Role[0];

        String group = params.getString("group");

        for (UsageRecord ur : usageData) {
            content.clear();

            //Income from sql query
            switch (group) {
                case "n":
                    content.add(ur.getUser());
                    content.add(ur.getTcode());
                    break;
                case "t":
                    content.add(ur.getUser());
                    break;
                case "u":
                    content.add(ur.getTcode());
                    break;
            }
            // The count computed by the query: distinct dates for "n", distinct tcodes for "t",
            // distinct users for "u"; e.g. a user who ran one tcode on three different dates gives
            // "3" under group "n".
            content.add("" + ur.getUsage());

            //Fill user object
            user = new SapUser(ur.getUser(), params.getSystem(), params.getClient());

            if (params.getBoolean("addTcodeDesc")) {
                content.add(Tcode.getDescription(ur.getTcode(), params.getSystem(), params.getClient()));
            }
            if (params.getBoolean("addMonthOfLastUsage")) {
                content.add(ur.getLast_used().toString());
            }
            if (params.getBoolean("addALic")) {
                content.add(user.getSU01License());
            }
            if (params.getBoolean("addLock")) {
                content.add((user.isLocked() ? translator.getText("Locked") : translator.getText("Not locked")));
            }
            if (params.getBoolean("addName")) {
                content.add(user.getFirstName() + " " + user.getLastName());
            }
            if (params.getBoolean("addEmail")) {
                content.add(user.getEmail());
            }
            if (params.getBoolean("addGroup")) {
                content.add(user.getUserGroup());
            }
            if (params.getBoolean("addAssignmentIndicator")) {
                content.add((user.isTcodeAssigned(ur.getTcode()) ? translator.getText("Yes") : translator.getText("No")));
            }
            if (params.getBoolean("addAssigningRolesAlternatives")) {
                content.add(getAlternativeRoles(user, ur.getTcode()));
            }

            // Starts the row with the fixed cells; assigning-role cells, when requested, are
            // appended afterwards.
            line.start(content.toArray(new String[0]));

            if (params.getBoolean("addAssigningRoles")) {
                assigningRoles = user.getAssigningRoles(ur.getTcode());

                // Split mode puts all role names in one cell, e.g. roles A and B give "A, B" on a
                // single row; role description and license are not written in this mode.
                if (params.getBoolean("addAssigningRolesSplit")) {
                    ArrayList<String> roleNames = new ArrayList<>();
                    for (Role assigningRole : assigningRoles) {
                        roleNames.add(assigningRole.name);
                    }
                    line.add(String.join(", ", roleNames));
                    line.write(false);
                } else if (assigningRoles.length > 0) {
                    // Restarts the row from the same fixed cells, then writes once per role, so
                    // two assigning roles produce two rows that repeat the fixed columns with
                    // different role cells.
                    line.start(content.toArray(new String[0]));
                    for (Role assigningRole : assigningRoles) {
                        line.add(assigningRole.name);

                        if (params.getBoolean("addAssigningRolesDescription")) {
                            line.add(assigningRole.description);
                        }
                        if (params.getBoolean("addAssigningRolesLicense")) {
                            line.add(assigningRole.getLicenseCategoryName());
                        }

                        line.write(false);
                        // Reset after each write so the next role's cells are added to a fresh
                        // row.
                        line.reset();
                    }
                } else { // Line is ready to be written if no roles are written in the columns
                    // No assigning roles: the row is written with only the fixed cells.
                    line.write(false);
                }
            } else { // Done with the line if no assigning roles are needed
                line.write(false);
            }
        }
    }

    /**
     * Static cache of comma-joined role names keyed "system/client/tcode", e.g. "S1/100/SU01"; it
     * is shared by all instances and is not cleared anywhere in this class.
     */
    private static HashMap<String, String> alternativeRoles = new HashMap<>();

    /**
     * Looks up the roles containing the tcode once per key and reuses the joined string
     * afterwards; the result is an empty string when no role contains the tcode.
     */
    private static String getAlternativeRoles(SapUser user, String tcode) {
        String key = user.system + "/" + user.client + "/" + tcode;
        if (!alternativeRoles.containsKey(key)) {
            ArrayList<String> roleNames = new ArrayList<>();
            for (Role role : RoleHandler.getRolesWithTcode(tcode, user.system, user.client)) {
                roleNames.add(role.name);
            }
            alternativeRoles.put(key, String.join(", ", roleNames));
        }

        return alternativeRoles.get(key);
    }

    private UsageRecord[] readUsage() {
        String table = Usage.getUsageTable(params.getSystem(), params.getClient());

        // A missing table is logged and produces an empty record array instead of a query.
        if (DB.isTable(table)) {
            // maxDate is the latest usage date in each group and is used only for the final
            // ordering.
            StringBuilder sql = new StringBuilder("SELECT MAX(date) AS maxDate, ");
            ArrayList<String> values = new ArrayList<>();

            switch (params.getString("group")) {
                case "n":
                    sql.append("COUNT(DISTINCT(`date`)) AS `usage`, ");
                    break;

                case "t":
                    sql.append("COUNT(DISTINCT(`tcode`)) AS `usage`, ");
                    break;

                case "u":
                    sql.append("COUNT(DISTINCT(`user`)) AS `usage`, ");
                    break;

                // An unknown group yields a constant usage of 0, and no GROUP BY is appended
                // below.
                default:
                    sql.append("0 AS `usage`, ");
                    break;
            }

            // The base clause always ends in "AND " so each filter can append its own "... AND "
            // the same way; the trailing AND is cut off after all filters.
            sql.append(table + ".* FROM `" + table + "` WHERE `date` <> '0000-00-00' AND `tcode` <> '' AND ");

            // When no filter applies, the statement still ends in "AND " from the base clause, so
            // the cut below is correct either way.
            if (!Utils.isEmpty(users)
                    || !Utils.isEmpty(tcodes)
                    || !Utils.isEmpty(userGroups)
                    || params.excludeUsersExpired()
                    || params.excludeUsersLocked()
                    || params.getFromDate() != null
                    || params.getToDate() != null) {

                if (!Utils.isEmpty(users)) {
                    // Placeholders are bound in the order values are collected, so each filter
                    // adds its values right after appending its SQL; the subqueries below append
                    // system and client immediately for the same reason.
                    sql.append("`user` IN (" + placeholders(users, values) + ") AND ");
                }
                if (!Utils.isEmpty(tcodes)) {
                    sql.append("`tcode` IN (" + placeholders(tcodes, values) + ") AND ");
                }
                if (!Utils.isEmpty(userGroups)) {
                    sql.append("`user` IN (SELECT `user` FROM um_user WHERE `user_group` IN (" + placeholders(userGroups, values) + ") AND `system` = ? AND `client` = ? AND um_delete = 0) AND ");
                    Collections.addAll(values, params.getSystem(), params.getClient());
                }
                if (params.excludeUsersExpired()) {
                    // Keeps users whose validity has no end, a zero date, or an end today or
                    // later.
                    sql.append("`user` IN (SELECT `user` FROM um_user WHERE (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') AND um_user.system = ? AND um_user.client = ? AND um_delete = 0) AND ");
                    Collections.addAll(values, params.getSystem(), params.getClient());
                }
                if (params.excludeUsersLocked()) {
                    // Keeps users whose lock flag is anything other than 'L'.
                    sql.append("`user` IN (SELECT `user` FROM um_user WHERE um_user.locked <> 'L' AND um_user.system = ? AND um_user.client = ? AND um_delete = 0) AND ");
                    Collections.addAll(values, params.getSystem(), params.getClient());
                }
                if (params.getFromDate() != null) {
                    sql.append("`date` >= ? AND ");
                    values.add(params.getFromDate().toString());
                }
                if (params.getToDate() != null) {
                    sql.append("`date` <= ? AND ");
                    values.add(params.getToDate().toString());
                }
            }

            // Drops the last four characters, "AND ", and leaves the space before it, e.g.
            // "`tcode` <> '' AND " becomes "`tcode` <> '' " ready for GROUP BY.
            sql = new StringBuilder(sql.substring(0, sql.length() - 4)); //Remove AND from SQL statement

            // Grouping matches the usage count chosen above: per user and tcode, per user, or per
            // tcode.
            switch (params.getString("group")) {
                case "n":
                    sql.append("GROUP BY `user`, `tcode` ");
                    break;
                case "t":
                    sql.append("GROUP BY `user` ");
                    break;
                case "u":
                    sql.append("GROUP BY `tcode` ");
                    break;
            }
            // Newest usage groups come first in the report.
            sql.append("ORDER BY maxDate DESC;");

            Log.log("Usage statement:\n" + sql.toString());
            // Every bound value is passed as a string; the dates were added through toString.
            return Usage.getUsageFromStatement(sql.toString(), values.toArray(new String[0]));
        } else {
            Log.log("NO USAGE EXISTS for " + params.getSystem() + " / " + params.getClient() + ". Table does not exist " + table);
            return new UsageRecord[0];
        }
    }

    /**
     * @param items Values of an IN list.
     * @param values Values of the statement, the items are added to them.
     * @return One placeholder per item, comma separated.
     */
    static String placeholders(String[] items, ArrayList<String> values) {
        // Appends the items to the bound values and returns matching markers, e.g. {"A","B","C"}
        // adds three values and returns "?, ?, ?"; callers only use it for non-empty arrays.
        Collections.addAll(values, items);
        return String.join(", ", Collections.nCopies(items.length, "?"));
    }

    /**
     * Writes a two-column label/value file of the run's settings, with blank rows separating
     * sections; it is written and closed before the main report is opened.
     */
    private void selectionsSheet() {
        ArrayList<String[]> lines = new ArrayList<>();

        lines.add(new String[]{translator.getText("ID"), "" + task.id});
        lines.add(new String[]{translator.getText("User"), task.username});
        lines.add(new String[]{translator.getText("System"), params.getSystem()});
        lines.add(new String[]{translator.getText("Client"), params.getClient()});
        // The usage system row appears only when that parameter is non-empty.
        if (params.getString("usageSystem").length() > 0) {
            lines.add(new String[]{translator.getText("Usage system"), params.getString("usageSystem")});
        }
        lines.add(new String[]{translator.getText("Type"), "RU"});

        switch (params.getString("group")) {
            case "n":
                lines.add(new String[]{translator.getText("Grouping"), translator.getText("None")});
                break;
            case "t":
                lines.add(new String[]{translator.getText("Grouping"), translator.getText("Tcode")});
                break;
            case "u":
                lines.add(new String[]{translator.getText("Grouping"), translator.getText("User")});
                break;
        }
        lines.add(new String[]{"", ""});
        // Missing dates show as empty cells here but are passed on as null to the days-with-usage
        // lookup.
        lines.add(new String[]{translator.getText("From date"), Objects.toString(params.getFromDate(), "")});
        lines.add(new String[]{translator.getText("To date"), Objects.toString(params.getToDate(), "")});
        lines.add(new String[]{translator.getText("Days with usage data"), Report.getDaysWithUsage(params.getSystem(), params.getClient(), Objects.toString(params.getFromDate(), null), Objects.toString(params.getToDate(), null))});
        lines.add(new String[]{"", ""});
        if (tcodes.length > 0) {
            lines.add(new String[]{translator.getText("Tcodes"), String.join(", ", tcodes)});
            lines.add(new String[]{"", ""});
        }
        if (users.length > 0) {
            lines.add(new String[]{translator.getText("Users"), String.join(", ", users)});
        }
        if (userGroups.length > 0) {
            lines.add(new String[]{translator.getText("User groups"), String.join(", ", userGroups)});
        }
        if (params.excludeUsersLocked()) {
            lines.add(new String[]{translator.getText("Exclude locked users"), "X"});
        }
        if (params.excludeUsersExpired()) {
            lines.add(new String[]{translator.getText("Exclude expired users"), "X"});
        }
        // Adds the blank separator after the user filter block only if at least one row of that
        // block was written.
        if (users.length > 0
                || userGroups.length > 0
                || params.excludeUsersLocked()
                || params.excludeUsersExpired()) {
            lines.add(new String[]{"", ""});
        }
        if (params.getStringArray("role").length > 0) {
            lines.add(new String[]{translator.getText("Roles"), String.join(", ", params.getStringArray("role"))});
        }
        if (params.getStringArray("roleAttributes").length > 0) {
            lines.add(new String[]{translator.getText("Role attributes"), String.join(", ", params.getStringArray("roleAttributes"))});
        }
        // Same rule for the role block: a separator only when roles or role attributes were
        // listed.
        if (params.getStringArray("role").length > 0
                || params.getStringArray("roleAttributes").length > 0) {
            lines.add(new String[]{"", ""});
        }
        if (params.getString("licCat").length() > 0) {
            lines.add(new String[]{translator.getText("License category"), params.getString("licCat")});
            lines.add(new String[]{"", ""});
        }
        // Each enabled column flag is listed with an "X"; the order here differs from the column
        // order in the main file.
        if (params.getBoolean("addALic")) {
            lines.add(new String[]{translator.getText("License"), "X"});
        }
        if (params.getBoolean("addLock")) {
            lines.add(new String[]{translator.getText("Lock status"), "X"});
        }
        if (params.getBoolean("addName")) {
            lines.add(new String[]{translator.getText("Name"), "X"});
        }
        if (params.getBoolean("addEmail")) {
            lines.add(new String[]{translator.getText("Email"), "X"});
        }
        if (params.getBoolean("addGroup")) {
            lines.add(new String[]{translator.getText("User group"), "X"});
        }
        if (params.getBoolean("addTcodeDesc")) {
            lines.add(new String[]{translator.getText("Tcode description"), "X"});
        }
        if (params.getBoolean("addAssignmentIndicator")) {
            lines.add(new String[]{translator.getText("Assignment indicator"), "X"});
        }
        if (params.getBoolean("addAssigningRoles")) {
            lines.add(new String[]{translator.getText("Assigning roles"), "X"});
        }
        if (params.getBoolean("addMonthOfLastUsage")) {
            lines.add(new String[]{translator.getText("Last usage"), "X"});
        }

        // Named with the task id, e.g. task 42 writes "UM_report_selections_42.csv".
        String outputFilename = "UM_report_selections_" + task.id + ".csv";
        Log.log("Creating selections file '" + outputFilename + "' .");
        CSVfile output = new CSVfile(outputFilename);
        Log.log("Writing selections file '" + outputFilename + "' .");
        for (String[] line : lines) {
            output.addLine(line);
        }
        Log.log("Closing selections file '" + outputFilename + "' .");
        output.close();
    }

}
