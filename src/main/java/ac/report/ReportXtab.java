/*
 * Builds a user-by-rule violation matrix as an xlsx workbook for one system and client, one file
 * per active language. go reads the violated rules with their per-rule counts and their groups
 * from the legacy violation table. It then works out how many rule columns each group spans and
 * builds one data row per user through createUserInformation. For each language it deletes the old
 * file and, only if the language is active, translates the fixed headers and calls writeMatrix,
 * which lays out the rows and hands the group spans to applyColors. The rule order returned by
 * getRules fixes the column order of both header rows and of every user row, so all three must
 * stay in step.
 */
package ac.report;

import ac.dashboard.DashboardSettings;
import ac.dashboard.ViolationLegacy;
import ac.report.tools.RiskUtils;
import ac.risk.Group;
import ac.risk.Risk;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.fendalix.SpanData;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;

/**
 * Holds only static methods and no fields, so no state is kept between runs.
 */
public class ReportXtab {

  /**
   * Expects system and client arguments. DB and Log are closed only after go returns, so the
   * reports for every language are written before the connections end.
   */
  public static void main(String[] args) {
    // handle the arguments
    Arguments myArgs = Arguments.handle(args);

    String system = myArgs.get("system");
    String client = myArgs.get("client");

    Log.log("Starting dashboard X tab report for " + system + " / " + client);

    // create the reports
    go(system, client);

    Log.log("Ending dashboard X tab report for " + system + " / " + client);

    // close all output streams and connections
    DB.close();
    Log.close();
  }

  private static void go(String system, String client) {
    Log.log("Getting groups, rules and totals");

    String[][] content;
    ArrayList<String> first = new ArrayList<>();
    ArrayList<String> second = new ArrayList<>();

    // Rules come sorted by group name, then id, so the rules of one group sit next to each other
    // and each group forms one contiguous block of columns.
    Risk affectedRules[] = getRules(system, client);
    Group groups[] = getGroups(system, client);

    // prepare the total line to avoid double work
    first.add("User");
    first.add("Total");

    second.add("Total");
    second.add("");

    int total = 0;
    Group currentGroup = null;
    int currentGroupId = -1;
    // currentSpan counts the columns of the group being built. Its starting value never reaches a
    // group, because the first rule always triggers a group change and resets it.
    int currentSpan = 1;

    for (Risk r : affectedRules) {
      first.add(RiskUtils.formatId(r.id) + " " + r.name);
      second.add(r.count + "");
      total = total + r.count;

      // Trace for rules A and B in group 1, then C in group 2: A raises the span to 2 and, since
      // the group changes, resets it to 0; B raises it to 1; C raises it to 2, which is stored as
      // group 1's span before the next reset; after the loop, group 2 gets 0 + 1 = 1.
      currentSpan = currentSpan + 1;
      if (currentGroupId != r.group_id) {
        // The check against -1 skips storing a span when the very first rule opens the first
        // group.
        if (currentGroupId > -1) currentGroup.span = currentSpan;
        currentSpan = 0;
        currentGroup = r.getGroup();
        currentGroupId = r.group_id;
      }
    }
    // The last group never meets a change, so its span is set here. The + 1 adds back that group's
    // first rule, whose increment was wiped by the reset.
    if (currentSpan >= 0 && currentGroup != null) currentGroup.span = currentSpan + 1;

    second.set(1, total + "");

    Log.log(affectedRules.length + " rules in " + groups.length + " groups with a total of " + total + " violations");

    // User rows are built once and reused for every language; only header cells are translated.
    content = createUserInformation(system, client, affectedRules);

    String[] firstLine = first.toArray(new String[0]);
    String[] secondLine = second.toArray(new String[0]);

    // determine which languages are active and create a report for each of them
    Language[] languages = Language.getAvailableLanguages();

    for (Language l : languages) {
      // determine output file name
      String reportName = getFilename(system, client, l.isoString);

      File file = new File(reportName);
      try {
        // The old file is removed even when the language turns out to be inactive, so an inactive
        // language ends the run with no report file.
        if (Files.deleteIfExists(file.toPath())) {
          Log.log("Deleted " + reportName);
        } else {
          Log.log("Did not find " + reportName + " to delete.");
        }
      } catch (IOException e) {
        Log.log("ReportXtab deleteOldDocument FAILED on " + reportName);
        Log.logException(e);
      }

      if (DashboardSettings.isLanguageActive(system, client, l.isoString, true)) {
        Translator translator = Translator.getInstance(l.isoString);
        Log.log("Translating to " + l.title);

        // Slot 0 is a blank span of two covering the User and Total columns. The groups follow in
        // the order of the groups array, each with the span computed above.
        SpanData[] newGroups = new SpanData[groups.length + 1];
        newGroups[0] = new SpanData("", 2);
        for (int i = 0; i < groups.length; i++) {
          Group g = groups[i];
          SpanData sd;
          // Only the group with id 0 has its name translated, and only for languages other than
          // English.
          if (g.id == 0 && !l.isoString.equalsIgnoreCase("en")) {
            sd = new SpanData(translator.getText(g.name), g.span);
          } else {
            sd = new SpanData(g.name, g.span);
          }
          newGroups[i + 1] = sd;
        }

        // Cloning keeps the English header arrays unchanged for the next language. Only the User
        // and Total labels of the first row and the Total label of the second row are translated;
        // rule names stay as they are.
        String[] firstTranslated = firstLine.clone();
        String[] secondTranslated = secondLine.clone();
        if (!l.isoString.equalsIgnoreCase("en")) {
          firstTranslated[0] = translator.getText(firstLine[0]);
          firstTranslated[1] = translator.getText(firstLine[1]);
          secondTranslated[0] = translator.getText(secondLine[0]);
        }

        Log.log("Creating User Compliance Matrix in " + l.title);
        Spreadsheet excelFile = writeMatrix(translator, newGroups, firstTranslated, secondTranslated, content);

        Log.log("Saving file to " + reportName);
        excelFile.save(reportName);
      }
    }

    Log.log("User Compliance Matrix done.");
  }

  /**
   * Writes the compliance matrix sheet: the group header, the vertical names, the totals, an
   * empty row and one row per content line, with its auto-filter and group colours.
   */
  public static Spreadsheet writeMatrix(Translator translator, SpanData[] newGroups, String[] firstTranslated, String[] secondTranslated, String[][] content) {
    // we want to write everything into the excel file
    Spreadsheet excelFile = new Spreadsheet(translator);

    // create a new sheet
    excelFile.addSheet("Compliance Matrix");

    // Rows are written in a fixed order: 0 group spans, 1 rule names written vertically, 2 bold
    // totals, 3 empty, then the content from row 4. applyColors relies on these row indices.
    excelFile.writeRowSpan(newGroups);
    excelFile.writeRowVertically(firstTranslated);
    excelFile.writeRowBold(secondTranslated);

    Log.log("Adding auto-size column.");
    // Column 0 is skipped here because it gets a fixed width just below.
    for (int i = 1; i < secondTranslated.length; i++) {
      excelFile.getActiveSheet().autoSizeColumn(i);
    }

    // fixed width for the user column
    excelFile.getActiveSheet().setColumnWidth(0, 8192);

    // This empty row separates the header rows from the user rows.
    excelFile.writeRow(new String[]{});

    Log.log("Adding user information.");
    for (String[] aContent : content) {
      excelFile.writeRow(aContent);
    }

    Log.log("Adding auto-filter.");
    // lastRowIndex is read only after all content rows are written. The 3 matches the index of the
    // empty row.
    int lastColumnIndex = firstTranslated.length - 1;
    int lastRowIndex = excelFile.getCurrentRowIndex();
    excelFile.setAutoFilter(0, 3, lastColumnIndex, lastRowIndex);

    Log.log("Adding fill colors.");
    applyColors(newGroups, excelFile);
    return excelFile;
  }

  /**
   * Rows 1 and 2, which hold the rule names and totals, are never styled. The cell walk follows
   * the cell iterator, so a row with fewer cells than the spans add up to is coloured only as far
   * as its cells reach.
   */
  private static void applyColors(SpanData[] spanData, Spreadsheet excelFile) {
    // alternate fill colors per group; the first span (user/total columns) stays uncolored
    CellStyle colors1 = excelFile.createCellStyle();
    colors1.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
    colors1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    colors1.setAlignment(HorizontalAlignment.CENTER);

    CellStyle colors2 = excelFile.createCellStyle();
    colors2.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    colors2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    colors2.setAlignment(HorizontalAlignment.CENTER);

    Iterator<Row> rowIterator = excelFile.getActiveSheet().iterator();
    int currentRow = 0;

    while (rowIterator.hasNext()) {
      // Row 0 holds one merged cell per group, so it advances one cell per span. The data rows
      // advance sd.columnSpan cells per group.
      Row row = rowIterator.next();
      Iterator<Cell> cellIterator = row.cellIterator();
      if (currentRow == 0) {
        boolean useColors1 = true;
        // The toggle also runs for the blank slot 0, so the first group gets colors2 (grey), the
        // second colors1 (blue), and so on.
        for (int i = 0; i < spanData.length; i++) {
          if (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            if (i > 0) {
              if (useColors1) {
                cell.setCellStyle(colors1);
              } else {
                cell.setCellStyle(colors2);
              }
            }
            useColors1 = !useColors1;
          }
        }
      } else {
        if (currentRow >= 3) {
          boolean useColors1 = true;
          for (int i = 0; i < spanData.length; i++) {
            SpanData sd = spanData[i];
            // Each group covers sd.columnSpan cells here, so slot 0 with its span of 2 passes over
            // the user and total cells without colouring them.
            for (int j = 0; j < sd.columnSpan; j++) {
              if (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                if (i > 0) {
                  if (useColors1) {
                    cell.setCellStyle(colors1);
                  } else {
                    cell.setCellStyle(colors2);
                  }
                }
              }
            }
            // The toggle runs once per group, after all of its cells, so each data column takes
            // the same colour as its group header in row 0.
            useColors1 = !useColors1;
          }
        }
      }
      currentRow++;
    }
  }

  /**
   * Returns one row per user, in getUsers order. Each row has a label cell, the user's violation
   * count, then one cell per rule in affectedRules order: "A" for an approved violation, "X" for
   * an unapproved one, and empty when the user has none.
   */
  private static String[][] createUserInformation(String system, String client, Risk affectedRules[]) {
    ArrayList<String[]> lines = new ArrayList<>();

    // now get the violations by user
    Log.log("Getting user information.");
    SapUser users[] = getUsers(system, client);

    Log.log("Found " + users.length + " users.");

    // create the requests
    String legacyTable = ViolationLegacy.getLegacyTableName(system, client);

    // One statement is prepared and reused for every user; only the username parameter changes.
    PreparedStatement psUD = DB.prepareStatement("SELECT `username` AS `myUser`, `rule_id` AS `myid`, "
        + legacyTable
        + ".approved FROM `"
        + legacyTable
        + "` WHERE username = ? ;");

    int count = 0;
    // Progress is logged every limit users, with a minimum of 10. For example, 250 users give 250
    // / 10 = 25, while 50 users give 5, which falls back to 10.
    int limit = (int) Math.ceil(users.length / 10) > 10 ? (int) Math.ceil(users.length / 10) : 10;

    // generate table for each line
    for (SapUser user : users) {
      ArrayList<String> line = new ArrayList<>();
      line.add(user.username + ", " + user.getFirstName() + " " + user.getLastName());
      line.add(user.count + "");

      // set up map to contain details of riks for user
      HashMap<Integer, String> userRiskDetails = new HashMap<>();

      // search for the risks for the given user
      try {
        psUD.setString(1, user.username);
        ResultSet ud = DB.preparedStatementGetData(psUD);
        // If one rule appears in several rows for the same user, the last row read decides between
        // A and X.
        while (ud.next()) {
          userRiskDetails.put(ud.getInt("myid"), ud.getBoolean("approved") ? "A" : "X");
        }
      } catch (SQLException e) {
        // On failure the user row is still added, filled only for the rules read before the error.
        Log.log("ReportXtab failed to get user violation details.");
        Log.logException(e);
      }

      // iterate over all affected rules and add entry in line
      for (Risk affectedRule : affectedRules) {
        line.add(userRiskDetails.containsKey(affectedRule.id) ? userRiskDetails.get(affectedRule.id) : "");
      }

      // add the line to the other lines
      lines.add(line.toArray(new String[0]));

      count++;
      if (count % limit == 0) Log.log("Data lines for " + count + " users created.");
    }
    // This closing log reports the final count even when it is not a multiple of limit.
    Log.log("Data lines for " + count + " users created.");
    return lines.toArray(new String[0][0]);
  }

  /**
   * Uses the same joins and ordering as getRules, so the groups come in the same order as their
   * column blocks.
   */
  private static Group[] getGroups(String system, String client) {
    String legacyTable = ViolationLegacy.getLegacyTableName(system, client);

    // get all groups
    String sql = "SELECT DISTINCT(group_id) AS `myid`, sod_group.name AS `group` FROM `" + legacyTable + "` JOIN sod_rule ON sod_rule.id = " + legacyTable + ".rule_id JOIN sod_group ON sod_group.id = sod_rule.group_id ORDER BY `group` ASC, `myid` ASC;";
    int[] group_ids = DB.getOneNumberColumn(sql);

    Log.log("Found " + group_ids.length + " groups.");

    int i = 0;
    Group result[] = new Group[group_ids.length];

    for (int group_id : group_ids) result[i++] = Group.getById(group_id);

    return result;
  }

  private static Risk[] getRules(String system, String client) {
    String legacyTable = ViolationLegacy.getLegacyTableName(system, client);

    // This count query runs once per rule id and gives the number of violation rows for that rule;
    // the result fills the totals row.
    PreparedStatement getCount = DB.prepareStatement("SELECT COUNT(rule_id) AS `total` FROM `" + legacyTable + "` WHERE rule_id = ? ;");

    // get all rules
    String sql = "SELECT DISTINCT(rule_id) AS `myid`, sod_group.name AS `group` FROM `" + legacyTable + "` JOIN sod_rule ON sod_rule.id = " + legacyTable + ".rule_id JOIN sod_group ON sod_group.id = sod_rule.group_id ORDER BY `group` ASC, `myid` ASC;";
    int[] risk_ids = DB.getOneNumberColumn(sql);

    Log.log("Found " + risk_ids.length + " rules.");

    int i = 0;
    Risk result[] = new Risk[risk_ids.length];

    for (int risk_id : risk_ids) {
      Risk risk = Risk.getById(risk_id);
      try {
        getCount.setInt(1, risk_id);
      } catch (SQLException e) {
        Log.log("Setting risk_id in getCount statement failed for " + risk_id);
        Log.logException(e);
      }
      // The count is stored on the Risk object, where go reads it for the totals row and the grand
      // total.
      risk.count = DB.preparedStatementGetCount(getCount);
      result[i++] = risk;
    }

    return result;
  }

  private static SapUser[] getUsers(String system, String client) {
    String legacyTable = ViolationLegacy.getLegacyTableName(system, client);

    // The LEFT JOIN keeps users with no um_user entry, whose first and last names then read as
    // null. total is the number of violation rows per username.
    PreparedStatement psUsers = DB.prepareStatement("SELECT username, COUNT(username) AS `total`, `first_name`, `last_name` FROM `" + legacyTable + "` LEFT JOIN um_user ON "
        + "	um_user.system = ? AND "
        + "	um_user.client = ? AND "
        + "	um_user.user = username GROUP BY username ORDER BY username ASC;");
    ArrayList<SapUser> users = new ArrayList<>();
    try {
      psUsers.setString(1, system);
      psUsers.setString(2, client);
      ResultSet rs = DB.preparedStatementGetData(psUsers);
      while (rs.next()) {
        SapUser su = new SapUser(rs.getString("username"), system, client);
        su.first_name = rs.getString("first_name");
        su.last_name = rs.getString("last_name");
        su.count = rs.getInt("total");
        users.add(su);
      }
    } catch (SQLException e) {
      // On a database error, the users read up to that point are still returned.
      Log.log("ReportXtab failed at getting SapUsers.");
      Log.logException(e);
    }
    return users.toArray(new SapUser[0]);
  }

  /**
   * Example: system P01, client 100 and language de give the report path, a separator, the German
   * text for User_Risk_Matrix_, then P01_100_de.xlsx.
   */
  private static String getFilename(String system, String client, String languageISOcode) {
    String filename = Config.getReportPath() + File.separatorChar;
    filename = filename + Translator.getInstance(languageISOcode).getText("User_Risk_Matrix_");
    filename = filename + system + "_" + client + "_" + languageISOcode + ".xlsx";

    return filename;
  }

}
