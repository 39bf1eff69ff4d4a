package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Memory;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Checks all systems to be due for scheduling.
 */
public class Scheduler {
    
    /**
     * Schedules the due checks of all systems and clients and sends out the overdue mails.
     * @return Returns a boolean whether scheduling succeded.
     */
    public static boolean schedule() {
        // Each distinct system and client pair is scheduled once; an SQLException while iterating
        // stops all remaining pairs and returns false, while pairs already handled keep their
        // scheduled checks.
        ResultSet result = DB.getData("SELECT `system`, `client` FROM `ic_group` GROUP BY `system`, `client` ORDER BY `system`, `client`;");
        try {
            while (result.next()) {
                String system = result.getString(1);
                String client = result.getString(2);
                Log.log("Starting scheduling for " + system + " / " + client);
                
                ArrayList<Control> controls = getControlsForScheduling(system, client);
                Log.log("ic.Scheduler found " + controls.size() + "controls to schedule on " + system + " / " + client);
                for (Control control : controls) {
                    control.scheduleCheck();
                }
                // Runs between pairs so the loaded controls of one pair are released before the
                // next pair's notifications are built.
                Memory.garbageCollector();
                Log.log("Starting to send out of overdue mails for " + system + " / " + client);
                // Overdue mails are sent only after all due checks of the pair were scheduled, so
                // they see the checks just created.
                Notifications notifications = new Notifications(system, client);
                notifications.sendOverdueChecks();

            }
        } catch (SQLException e) {
            Log.log("IC.Scheduler schedule failed getting active system clients.");
            Log.logException(e);
            return false;
        } 


        return true;
    }
     
    /**
     * The group join carries the system and client filter, so only the controls of that pair's
     * groups are returned.
     */
    private static final PreparedStatement getControls = DB.prepareStatement("SELECT DISTINCT(ic_control.id) AS `control_id`, `frequency`, `start_date`, "
            +"	(SELECT MAX(ic_check.created) FROM ic_check "
            +"	WHERE control_id = ic_control.id) AS last_created_check "
            +"FROM ic_control "
            +"JOIN ic_group ON ic_group.id = ic_control.group "
            +"AND ic_group.system = ? "
            +"AND ic_group.client = ? "
            +"WHERE ic_control.`derived` = 1 OR ic_control.`active` = 1 "
            +"ORDER BY ic_control.frequency DESC;");
    
    /**
     * Returns the controls whose start date and last check are both overdue for their frequency;
     * on an SQLException the controls collected so far are returned.
     */
    private static ArrayList<Control> getControlsForScheduling(String system, String client) {
        ArrayList<Control> controls = new ArrayList<>();
        try {
            getControls.setString(1, system);
            getControls.setString(2, client);
            ResultSet rs = DB.preparedStatementGetData(getControls);
            while(rs.next()) {
                int control_id = rs.getInt(1);
                Frequency frequency = new Frequency(rs.getInt(2));
                Date startDate = rs.getDate(3);
                Date lastCreatedCheck = rs.getDate(4);
                // the last check date is null for controls without any check yet
                Log.log("Control: " + control_id + " \t starting: " + startDate.toString()
                        + " last scheduled: " + lastCreatedCheck + " frequency: " + frequency.toString());
                // Both dates must be overdue; with no check yet the last date is null, which is
                // overdue.
                if (frequency.isOverdue(startDate) && frequency.isOverdue(lastCreatedCheck)) {
                    // start date and last check are longer ago than given frequency
                    controls.add(Control.getById(control_id));
                }
            }
        } catch (SQLException e) {
            Log.log("IC.Scheduler scheduleControls failed getting active controls.");
            Log.logException(e);
        }
        return controls;
    }
    
    
}
