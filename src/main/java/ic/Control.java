/*
 * Loads a control's definition from the database and turns it into one or more check rows, each
 * with its own executer, approver and mitigator links; it also maps stored check rows back into
 * Control objects for the notification mails and turns status codes into translated labels.
 * getById fills a Control from ic_control plus its group, system location and three comma-joined
 * id lists. scheduleCheck then inserts one check, or for a derived control one check per active
 * area, and after each insert rewrites that check's link tables. All SQL runs through static
 * prepared statements shared by every instance, so parameters bound by one call stay on a
 * statement until a later call overwrites them.
 */
package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

class Control {
  /**
   * Status codes stored in a check's status column; getStatusText maps each one to a label, and no
   * constant here has the value 6.
   */
  final static int STATUS_NEW = 0;
  final static int STATUS_SUBMITTED = 1;
  final static int STATUS_REJECTED = 2;
  final static int STATUS_RETURNED = 3;
  final static int STATUS_PARKED = 4;
  final static int STATUS_APPROVED = 5;
  final static int STATUS_CANCELED = 7;
  final static int STATUS_MITIGATION = 8;
  final static int STATUS_MITIGATED = 9;

  /**
   * Selects the row for one control id; the three subqueries each join ic_approvers to a link
   * table and GROUP_CONCAT the ids, e.g. links to approvers 4 and 9 give "4,9", and NULL when the
   * control has no links of that kind. The LEFT JOINs keep the control row even with no matching
   * group or location, leaving those columns NULL.
   */
  private final static PreparedStatement ps_GetControl = DB.prepareStatement(
      "SELECT \n"
          + "	ic_control.*, \n"
          + "	ic_group.name as group_name, \n"
          + "	ic_group.description AS group_description, \n"
          + "	ic_system_location.text AS system_location_text,\n"
          + "	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_control_executer ON ic_approvers.id = ic_control_executer.approver_id WHERE ic_control_executer.control_id = ic_control.id) AS `executer_ids`,\n"
          + "	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_control_approver ON ic_approvers.id = ic_control_approver.approver_id WHERE ic_control_approver.control_id = ic_control.id) AS `approver_ids`,\n"
          + "	(SELECT GROUP_CONCAT( ic_approvers.id ) FROM ic_approvers JOIN ic_control_mitigator ON ic_approvers.id = ic_control_mitigator.approver_id WHERE ic_control_mitigator.control_id = ic_control.id) AS `mitigator_ids`\n"
          + "FROM ic_control \n"
          + "LEFT JOIN ic_group ON ic_control.group = ic_group.id \n"
          + "LEFT JOIN ic_system_location on ic_system_location.id = ic_control.system_location_id\n"
          + "WHERE ic_control.id = ? ;");

  /**
   *
   * @return Control object with ID from control_id, null if not found (or query failed)
   */
  static Control getById(int control_id) {
    // Stays null when no row matches or the query throws, which is how callers learn the control
    // is missing.
    Control control = null;
    try
    {
      ps_GetControl.setInt(1, control_id);
      ResultSet rs = DB.preparedStatementGetData(ps_GetControl);
      // A new Control is built for each row, so if several rows came back the last one would be
      // returned.
      while (rs.next()) {
        control = new Control();
        // The id comes from the argument, not the row, so id is the value scheduleCheck later
        // binds as the check's control_id.
        control.id = control_id;
        control.system = rs.getString("system");
        control.client = rs.getString("client");
        // getInt gives 0 for a SQL NULL, so a control without a group gets group 0 while
        // group_name stays null from the LEFT JOIN.
        control.group = rs.getInt("group");
        control.group_name = rs.getString("group_name");
        control.group_description = rs.getString("group_description");
        control.system_location_id = rs.getInt("system_location_id");
        control.dependencies = rs.getInt("dependencies");
        control.criticality = rs.getInt("criticality");
        control.days = rs.getInt("days");
        control.gdpr_active = rs.getBoolean("gdpr_active");
        control.approval_not_required = rs.getBoolean("approval_not_required");
        control.send_mail = rs.getBoolean("send_mail");
        control.active = rs.getBoolean("active");
        control.derived = rs.getBoolean("derived");
        control.created_by = rs.getString("created_by");
        control.origin = rs.getString("origin");
        control.name = rs.getString("name");
        control.reference_to_risk = rs.getString("reference_to_risk");
        control.mitigation_purpose = rs.getString("mitigation_purpose");
        control.mitigation_description = rs.getString("mitigation_description");
        control.mitigation_execution = rs.getString("mitigation_execution");
        control.mitigation_parameters = rs.getString("mitigation_parameters");
        control.mitigation_documentation = rs.getString("mitigation_documentation");
        control.mitigation_reaction = rs.getString("mitigation_reaction");
        control.gdpr_text = rs.getString("gdpr_text");
        control.system_location = rs.getString("system_location_text");
        // The stored integer is wrapped in a Frequency; scheduleCheck writes it back with
        // getIntegerValue.
        control.frequency = new Frequency(rs.getInt("frequency"));
        control.start_date = rs.getDate("start_date");

        // due_date is NOT set.
        control.created = rs.getTimestamp("created");
        // status is NOT set.
        control.executer_ids = Utils.getIdsFromString(rs.getString("executer_ids"));
        // The comma-joined lists become the id arrays that scheduleCheck later writes to the
        // check's link tables; when a control has no links of a kind, that column is NULL and the
        // null is handed to Utils.getIdsFromString.
        control.approver_ids = Utils.getIdsFromString(rs.getString("approver_ids"));
        control.mitigator_ids = Utils.getIdsFromString(rs.getString("mitigator_ids"));
      }
    } catch (SQLException e)
    {
      // Failure is only logged; the method then returns what control holds, null if no row was
      // read.
      Log.log("IC Control getById failed.");
      Log.logException(e);
    }
    return control;
  }

  /**
   * Inserts one check as a snapshot of the control's fields at scheduling time; its 33
   * placeholders are filled by position in scheduleCheck, and it is prepared as an insert so
   * getGeneratedKeys can return the new check id.
   */
  private final static PreparedStatement ps_CreateCheck = DB.prepareStatementInsert(
      "INSERT INTO ic_check ( \n"
          + "		control_id,`system`, client, area_id, area_name, area_description, area_extra_information, \n"
          + "		created_by, group_name, group_description, system_location, dependencies, name, reference_to_risk, days, \n"
          + "		mitigation_purpose, mitigation_description, mitigation_execution, mitigation_parameters, mitigation_documentation, mitigation_reaction, \n"
          + "		frequency, criticality, start_date, gdpr_active, gdpr_text, \n"
          + "		approval_not_required, send_mail, active, derived, due_date, status, mailed) \n"
          + "	VALUES ( \n"
          + "		?, ?, ?, \n"
          + "		?, ?, ?, ?, \n"
          + "		?, ?, ?, \n"
          + "		?, ?, ?, \n"
          + "		?, ?, \n"
          + "		?, ?, \n"
          + "		?, ?, \n"
          + "		?, ?, \n"
          + "		?, ?, ?, \n"
          + "		?, ?, \n"
          + "		?, ?, ?, ?, \n"
          + "		?, ?, ? \n"
          + "	);");

  /**
   * Holds the control id after getById, but the check id after getCheck, where control_id holds
   * the parent control.
   */
  int id;
  int control_id;
  String system;
  String client;
  int group;
  int system_location_id;
  int dependencies;
  int criticality;
  /**
   * Number of days from scheduling to the check's due date.
   */
  int days;
  String created_by;
  String origin;
  String name;
  String reference_to_risk;
  String mitigation_purpose;
  String mitigation_description;
  String mitigation_execution;
  String mitigation_parameters;
  String mitigation_documentation;
  String mitigation_reaction;
  String gdpr_text;
  String group_name;
  String group_description;
  /**
   * Set only by getCheck; getById leaves it at 0.
   */
  int status;
  Frequency frequency;
  Date start_date;
  Date due_date;
  Timestamp created;
  boolean finding;
  int[] executer_ids;
  int[] approver_ids;
  int[] mitigator_ids;
  int executer_minimum;
  int approver_minimum;
  int ac_risk;
  boolean gdpr_active;
  boolean approval_not_required;
  boolean send_mail;
  boolean active;
  boolean derived;

  /**
   * Creates the check rows for this control, which must come from getById so that frequency and
   * the id arrays are set. All 33 parameters are bound first; a derived control then overrides
   * only the area columns per active area and inserts once per area, while any other control
   * inserts one check with area_id -1 and the area texts left null.
   */
  void scheduleCheck() {
    /* Due date is today plus the control's days */
    Calendar date = Calendar.getInstance();
    // Calendar rolls over months and years, e.g. days = 14 on 25 January gives 8 February.
    date.add(Calendar.DAY_OF_MONTH, days);
    Date dueDate = new Date(date.getTimeInMillis());
    try
    {
      // Parameter 1 is the control id, stored as the check's control_id.
      ps_CreateCheck.setInt(1, id);
      ps_CreateCheck.setString(2, system);
      ps_CreateCheck.setString(3, client);
      // For a derived control, parameters 4 to 7 and 11 are overwritten per area below; the values
      // bound here reach the table only for a non-derived check.
      ps_CreateCheck.setInt(4, area_id);
      ps_CreateCheck.setString(5, area_name); // Can be null.
      ps_CreateCheck.setString(6, area_description); // Can be null.
      ps_CreateCheck.setString(7, area_extra_information);
      ps_CreateCheck.setString(8, created_by);
      ps_CreateCheck.setString(9, group_name);
      ps_CreateCheck.setString(10, group_description);
      ps_CreateCheck.setString(11, system_location);
      ps_CreateCheck.setInt(12, dependencies);
      ps_CreateCheck.setString(13, name);
      ps_CreateCheck.setString(14, reference_to_risk);
      ps_CreateCheck.setInt(15, days);
      ps_CreateCheck.setString(16, mitigation_purpose);
      ps_CreateCheck.setString(17, mitigation_description);
      ps_CreateCheck.setString(18, mitigation_execution);
      ps_CreateCheck.setString(19, mitigation_parameters);
      ps_CreateCheck.setString(20, mitigation_documentation);
      ps_CreateCheck.setString(21, mitigation_reaction);
      ps_CreateCheck.setInt(22, frequency.getIntegerValue());
      ps_CreateCheck.setInt(23, criticality);
      ps_CreateCheck.setDate(24, start_date);
      ps_CreateCheck.setBoolean(25, gdpr_active);
      ps_CreateCheck.setString(26, gdpr_text);
      ps_CreateCheck.setBoolean(27, approval_not_required);
      ps_CreateCheck.setBoolean(28, send_mail);
      ps_CreateCheck.setBoolean(29, active);
      ps_CreateCheck.setBoolean(30, derived);
      ps_CreateCheck.setDate(31, dueDate);
      ps_CreateCheck.setInt(32, STATUS_NEW); // 0 = new
      ps_CreateCheck.setBoolean(33, false); // not mailed
    } catch (SQLException e)
    {
      // A failure while binding is only logged; the inserts below still run with whatever
      // parameters the shared statement holds.
      Log.log("ic.Control scheduleCheck FAILED!");
      Log.logException(e);
    }
    if (derived)
    {
      // When no area is active the array is empty, so a derived control gets no check at all.
      int[] activeAreas = getActiveAreaIds();
      for (int activeArea : activeAreas) {
        Area area = Area.getByControlAreaId(id, activeArea);
        try
        {
          // Only the area columns change between iterations; every other parameter keeps the value
          // bound above, so each area's check shares the control's snapshot.
          ps_CreateCheck.setInt(4, area.id);
          ps_CreateCheck.setString(5, area.name);
          ps_CreateCheck.setString(6, area.description);
          ps_CreateCheck.setString(7, area.information);
          ps_CreateCheck.setString(11, area.system_location_text);
          // hack, we reuse this object
          ps_CreateCheck.executeUpdate();
          // The first generated key is the new check's id.
          ResultSet rs = ps_CreateCheck.getGeneratedKeys();
          if (rs.next())
          {
            // the check gets the area's executers, approvers and mitigators
            executer_ids = area.executer_ids;
            approver_ids = area.approver_ids;
            mitigator_ids = area.mitigator_ids;
            // updateExecuterApproversMitigators reads the instance arrays, which is why the area's
            // arrays are copied into them first; after the loop this Control keeps the last area's
            // ids.
            updateExecuterApproversMitigators(rs.getInt(1)); // The generated ID
          }
          Log.log("Created check for " + id + " " + name + " area: " + area.name);
        } catch (SQLException e)
        {
          // A failing area is logged and the loop goes on with the next area.
          Log.log("ic.Control scheduleCheck derived check ps_CreateCheck.executeUpdate FAILED!");
          Log.logException(e);
        }
      }
    } else
    {
      try
      {
        // A single check keeps the control's own executer, approver and mitigator ids as loaded by
        // getById.
        ps_CreateCheck.executeUpdate();
        ResultSet rs = ps_CreateCheck.getGeneratedKeys();
        if (rs.next())
        {
          updateExecuterApproversMitigators(rs.getInt(1));
        }
        Log.log("Created check for " + id + " " + name);
      } catch (SQLException e)
      {
        Log.log("ic.Control scheduleCheck single check ps_CreateCheck.executeUpdate FAILED!");
        Log.logException(e);
      }
    }
  }

  /**
   * Instances come only from getById or getCheck.
   */
  private Control() {
  }

  /**
   * Maps a check row (ic_check.* with its executer_ids, approver_ids and mitigator_ids) into a
   * Control, with the fields the notification mails read.
   */
  static Control getCheck(ResultSet rs) throws SQLException {
    // Only the listed fields are set; frequency stays null, so scheduleCheck would throw on a
    // Control built here.
    Control check = new Control();
    // Here id is the check's id and control_id its parent control, which the mails show together
    // as control_id-id.
    check.id = rs.getInt("id");
    check.control_id = rs.getInt("control_id");
    check.name = rs.getString("name");
    check.due_date = rs.getDate("due_date");
    check.status = rs.getInt("status");
    check.finding = rs.getBoolean("finding");
    check.approval_not_required = rs.getBoolean("approval_not_required");
    check.created_by = rs.getString("created_by");
    check.executer_ids = Utils.getIdsFromString(rs.getString("executer_ids"));
    check.approver_ids = Utils.getIdsFromString(rs.getString("approver_ids"));
    check.mitigator_ids = Utils.getIdsFromString(rs.getString("mitigator_ids"));
    return check;
  }

  /**
   * Area columns for a non-derived check: area_id defaults to -1 and the texts to null, and
   * scheduleCheck binds them as they stand.
   */
  int area_id = -1;
  String area_name;
  String area_description;
  String area_extra_information;
  /**
   * Filled by getById from the location's text; null when the control has no matching location.
   */
  String system_location = null;

  /**
   * Returns one row whose area_ids is a comma-joined list of the control's active areas, e.g.
   * "2,5", or NULL when none is active.
   */
  private final static PreparedStatement ps_GetActiveAreas = DB.prepareStatement(
      "SELECT GROUP_CONCAT(area_id) AS area_ids FROM ic_control_area WHERE control_id = ? AND `active` = 1;");

  /**
   * Binds this control's id, so it must run on a Control loaded by getById.
   */
  private int[] getActiveAreaIds() {
    try
    {
      ps_GetActiveAreas.setInt(1, id);
    } catch (SQLException e)
    {
      Log.log("ic.Control getActiveAreaIds FAILED!");
      Log.logException(e);
    }
    String activeAreas = DB.preparedStatementGetOne(ps_GetActiveAreas);
    // A null result, as when no area is active, becomes an empty array so the caller's loop runs
    // zero times.
    if (activeAreas != null)
    {
      return Utils.getIdsFromString(activeAreas);
    }
    return new int[0];
  }

  // delete and update all executers/approvers/mitigators
  private void updateExecuterApproversMitigators(int check_id) {
    // clear
    try
    {
      // Deleting first means a repeated call for one check leaves a single set of links rather
      // than duplicates.
      ps_ClearExecuters.setInt(1, check_id);
      ps_ClearExecuters.executeUpdate();
      ps_ClearApprovers.setInt(1, check_id);
      ps_ClearApprovers.executeUpdate();
      ps_ClearMitigators.setInt(1, check_id);
      ps_ClearMitigators.executeUpdate();
    } catch (SQLException e)
    {
      // A failed delete is only logged and the inserts below still run.
      Log.log("ic.Control updateExecuterApproversMitigators clear tables FAILED!");
      Log.logException(e);
    }
    // update
    try
    {
      // Each array must be non-null because its length is read directly; an empty array skips its
      // batch and leaves that table cleared for this check. Each table has its own try so a
      // failure in one does not stop the others.
      if (executer_ids.length > 0)
      {
        for (int executer_id : executer_ids) {
          ps_UpdateExecuters.setInt(1, check_id);
          ps_UpdateExecuters.setInt(2, executer_id);
          // Rows are queued and sent in one executeBatch per table.
          ps_UpdateExecuters.addBatch();
        }
        ps_UpdateExecuters.executeBatch();
      }
    } catch (SQLException e)
    {
      Log.log("ic.Control updateExecuterApproversMitigators update executers FAILED!");
      Log.logException(e);
    }
    try
    {
      if (approver_ids.length > 0)
      {
        for (int approver_id : approver_ids) {
          ps_UpdateApprovers.setInt(1, check_id);
          ps_UpdateApprovers.setInt(2, approver_id);
          ps_UpdateApprovers.addBatch();
        }
        ps_UpdateApprovers.executeBatch();
      }
    } catch (SQLException e)
    {
      Log.log("ic.Control updateExecuterApproversMitigators update approvers FAILED!");
      Log.logException(e);
    }

    try
    {
      if (mitigator_ids.length > 0)
      {
        for (int mitigator_id : mitigator_ids) {
          ps_UpdateMitigators.setInt(1, check_id);
          ps_UpdateMitigators.setInt(2, mitigator_id);
          ps_UpdateMitigators.addBatch();
        }
        ps_UpdateMitigators.executeBatch();
      }
    } catch (SQLException e)
    {
      Log.log("ic.Control updateExecuterApproversMitigators update mitigators FAILED!");
      Log.logException(e);
    }
  }

  // clear the executers/approvers/mitigators of a check
  private final static PreparedStatement ps_ClearExecuters = DB.prepareStatement(
      "DELETE FROM `ic_check_executers` WHERE `check_id` = ? ;");
  private final static PreparedStatement ps_ClearApprovers = DB.prepareStatement(
      "DELETE FROM `ic_check_approvers` WHERE `check_id` = ? ;");
  private final static PreparedStatement ps_ClearMitigators = DB.prepareStatement(
      "DELETE FROM `ic_check_mitigators` WHERE `check_id` = ? ;");

  /**
   * Every link table stores people as approver_id, since executers, approvers and mitigators are
   * all rows of ic_approvers, as the getById subqueries show.
   */
  private final static PreparedStatement ps_UpdateExecuters = DB.prepareStatement(
      "INSERT INTO `ic_check_executers`(`check_id`, `approver_id`) VALUES (?, ?)");
  private final static PreparedStatement ps_UpdateApprovers = DB.prepareStatement(
      "INSERT INTO `ic_check_approvers`(`check_id`, `approver_id`) VALUES (?, ?)");
  private final static PreparedStatement ps_UpdateMitigators = DB.prepareStatement(
      "INSERT INTO `ic_check_mitigators`(`check_id`, `approver_id`) VALUES (?, ?)");

  /**
   * Maps a status code to its translated label; STATUS_MITIGATION and STATUS_MITIGATED show as
   * compliance labels, and any code without a constant, such as 6, falls through to an
   * untranslated text that includes the number.
   */
  static String getStatusText(int status, Translator translator) {
    switch (status) {
    case STATUS_NEW:
      return translator.getText("New");
    case STATUS_SUBMITTED:
      return translator.getText("Submitted");
    case STATUS_REJECTED:
      return translator.getText("Rejected");
    case STATUS_RETURNED:
      return translator.getText("Returned");
    case STATUS_PARKED:
      return translator.getText("Parked");
    case STATUS_APPROVED:
      return translator.getText("Approved");
    case STATUS_CANCELED:
      return translator.getText("Canceled");
    case STATUS_MITIGATION:
      return translator.getText("Compliance check");
    case STATUS_MITIGATED:
      return translator.getText("Compliance checked");
    default:
    }
    return "UNKOWN STATUS '" + status + "'";
  }
}
