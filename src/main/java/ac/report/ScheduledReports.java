/*
 * Requeues scheduled reports for one system and client. go reads the matching tasks and keeps
 * those that are overdue by their frequency or have a status above Task.STATUS_PARTIAL. For each
 * kept task it then runs two batches: one resets start, end and status, and one adds a row to
 * queued_reports. All reads finish before any write, and nothing is written when no task
 * qualifies.
 */
package ac.report;

import cn.Arguments;
import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.rallalin.Task;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ScheduledReports {
    
    public static void main(String[] args) {
        Arguments myArgs  = Arguments.handle(args);
        final String system    = myArgs.get("system");
        final String client    = myArgs.get("client");
        
        Log.log("Starting report scheduling for " + system + " / " + client);
        
        go(system, client);
        
        Log.log("Ending report scheduling for " + system + " / " + client);
        
        DB.close();
        Log.close();
    
    }
    
    private static void go(String system, String client) {
        Log.log("Finding scheduled reports for " + system + " / " + client);
        String username;
        int frequencyNumber;
        int status;
        
        ArrayList<Task> tasks = new ArrayList<>();
        
        // Only type 7 tasks are read whose stored attributes text contains "fav":"S", found with a
        // plain text LIKE.
        PreparedStatement ps = DB.prepareStatement(
                "SELECT * FROM queue_task WHERE `system` = ? AND `client` = ? "
                        + "AND `type` = 7 AND `attributes` LIKE '%\"fav\":\"S\"%';");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = DB.preparedStatementGetData(ps);

            while (rs.next()) {
                username = rs.getString("user");
                Task task = new Task(
                        rs.getInt("id"),
                        rs.getInt("type"),
                        username,
                        rs.getString("system"),
                        rs.getString("client"),
                        rs.getString("params"),
                        rs.getString("attributes"));
                Date lastStart = rs.getDate("start");
                // The frequency is read from the task's attributes, not from a table column.
                frequencyNumber = task.getAttributes().getInt("frequency");
                Frequency frequency = new Frequency(frequencyNumber);
                
                status = rs.getInt("status");
                // A task is kept when either test holds: overdue since its last start, or status
                // above Task.STATUS_PARTIAL; with neither it is skipped.
                if (!(frequency.isOverdue(lastStart) || status > Task.STATUS_PARTIAL)) continue;
                tasks.add(task);
                Log.log("ScheduledReports found report for user '" 
                        + username + "' '" + task.getAttributes().getString("name") 
                        + "' w frequency '" + frequency.toString() + "'");
            }
            
        } catch (SQLException e) {
            // After a read error, the tasks gathered so far are still requeued below.
            Log.log("ScheduledReports can't get scheduled reports.");
            Log.logException(e);
        }

        if (tasks.size() > 0) {
            // Both statements get one batch entry per kept task.
            PreparedStatement up = DB.prepareStatement("UPDATE queue_task SET `start` = NULL, `end` = NULL, status = 0 WHERE id = ?;");
            PreparedStatement in = DB.prepareStatement("INSERT INTO queued_reports (`report_id`, `user`, `system`, `client`) VALUES (?, ?, ?, ?);");
            try {
                for (Task task : tasks) {
                    up.setInt(1, task.id);
                    up.addBatch();

                    in.setInt(1, task.id);
                    in.setString(2, task.username);
                    in.setString(3, system);
                    in.setString(4, client);
                    in.addBatch();
                }
                Log.log("ScheduledReports executing update statements.");
                // The update batch runs first; if it throws, the catch below also skips the insert
                // batch.
                up.executeBatch();
                Log.log("ScheduledReports executing insert statements.");
                in.executeBatch();
            } catch (SQLException e) {
                Log.log("ScheduledReports failed to execute update statement.");
                Log.logException(e);
            }
        }
    }

}
