/*
 * Works through queued tasks one after another in a single process. main starts with the task
 * named by the taskid argument and runs it through TaskHandler.handle. It then asks findNextTask
 * for more until none is left, closes the database and the log, and exits with 0. findNextTask
 * tries groups of task types in a fixed priority order, and findQueuedTask picks the oldest queued
 * row of class 'nc' within one group.
 */
package cn.rallalin;

import cn.Arguments;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

public class TaskController {
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		Arguments arguments = Arguments.handle(args);
		Task task = Task.getById(arguments.getInt("taskid"));

		// The loop stops when no task is found. handle marks each task, so none is picked twice.
		while (task != null) {
			TaskHandler.handle(task);

			task = findNextTask();
		}
		
		DB.close();

		Log.log("Task controller shutting down.");
		Log.close();
		System.exit(0);
	}

	private static Task findNextTask() {
		Task task = null;

		// Priority order: CN_DATACLEANER and UM_DASHBOARD first, then AC_DASHBOARD_USER, then
		// AC_DASHBOARD_ROLE, then the remaining AC types, and last any type at all; the first
		// group with a queued row wins.
		task = findQueuedTask(new String[]{TaskType.CN_DATACLEANER + "", TaskType.UM_DASHBOARD + ""});

        if (task == null) {
            task = findQueuedTask(new String[]{TaskType.AC_DASHBOARD_USER + ""});
        }

        if (task == null) {
            task = findQueuedTask(new String[]{TaskType.AC_DASHBOARD_ROLE + ""});
        }

        if (task == null) {
            task = findQueuedTask(new String[]{
                    TaskType.AC_DASHBOARD_DATA + "",
                    TaskType.AC_DASHBOARD_REPORTXTAB + "",
                    TaskType.AC_DASHBOARD_USERREPORT + "",
                    TaskType.AC_SCHEDULE_REPORTS + "",
                    TaskType.AC_REPORT + ""
            });
        }

        if (task == null) task = findQueuedTask(null);

		return task;
	}

	private static Task findQueuedTask(String[] types) {
		Task task = null;
        PreparedStatement ps;

		// A null array means no type filter. Status 0 is Task.STATUS_QUEUED, rows created at the
		// same time are ordered by type, and LIMIT 1 returns at most one id.
		if (types == null) {
		    ps = DB.prepareStatement(
		            "SELECT id FROM queue_task" +
                    " WHERE `class` = 'nc'" +
                    " AND `status` = 0" +
                    " ORDER BY `created` ASC, `type` ASC LIMIT 1;");
		} else {
		    ps = DB.prepareStatement(
		            "SELECT id FROM queue_task" +
                    " WHERE `class` = 'nc'" +
                    " AND `status` = 0" +
                    " AND `type` IN (" + String.join(", ", types) + ")" +
                    " ORDER BY `created` ASC, `type` ASC LIMIT 1;");
		}

        // The single selected id is read through preparedStatementGetCount, and only a positive
        // value is loaded as a task, so 0 means nothing was found.
        int task_id = DB.preparedStatementGetCount(ps);

        if (task_id > 0) {
			task = Task.getById(task_id);
		}
		return task;
	}
}
