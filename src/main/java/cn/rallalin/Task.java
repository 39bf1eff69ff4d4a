/*
 * Represents one row of the queue_task table and can run that single task from the command line.
 * main reads the taskid argument and loads the row through getById. It hands the task to
 * TaskHandler.handle, then closes the database and the log and exits with 0 on success or 2
 * otherwise. setStatus writes status codes and timestamps back to the same row. getParameters and
 * getAttributes parse the stored strings into TaskParameters on first use, and getExecutionPath
 * maps the type to the class a child JVM is started with.
 */
package cn.rallalin;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Task {

	/**
	 * Status codes stored in queue_task.status; TaskController looks for queued rows by comparing
	 * status with 0, the value of STATUS_QUEUED.
	 */
	public static final int STATUS_QUEUED = 0,
							STATUS_EXECUTING = 1,
							STATUS_COMPLETE = 2,
							STATUS_PARTIAL = 3,
							STATUS_FAILED = 4,
							STATUS_STOPPED = 5,
							STATUS_CANCELLED = 6,
							STATUS_CONTINUE = 7;
	public int id;
    public int type;
    public String username;
    public String system;
    public String client;
    public String params;
    public String attributes;

    /**
     * Parsed forms of attributes and params, null until the matching getter first builds them and
     * reused on every later call.
     */
    private TaskParameters attributeParams = null;
    private TaskParameters paramParams = null;
	public Task(int id, int type, String username, String system, String client, String params, String attributes) {
		this.id = id;
		this.type = type;
		this.username = username;
		this.system = system;
		this.client = client;
		this.params = params;
		this.attributes = attributes;
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {
		//Handle arguments and store them in an Argument instance for easy retrieval.
		Arguments arguments = Arguments.handle(args);

		System.out.println("Got: " + String.join("|", args));

		// getById returns null when no row has this id, and handle reads task.id at once, so
		// taskid must name an existing queue_task row.
		Task task = getById(arguments.getInt("taskid"));

		boolean success = TaskHandler.handle(task);

		DB.close();

		// Exit code 2 pairs with the STATUS_PARTIAL mark that handle has already written for a
		// task that did not succeed.
		if (success) {
			Log.log("Task successfully completed.");
			System.out.println("Task successfully completed.");
			Log.close();
			System.exit(0);
		} else {
			Log.log("Task partially completed.");
			System.out.println("Task partially completed.");
			Log.close();
			System.exit(2);
		}
	}

	/**
	 * Returns null if no row matches or the read throws an SQLException, which is logged. Each
	 * pass of the loop replaces newTask, so only the last row read would be kept.
	 */
	public static Task getById(int task_id) {
		Task newTask = null;
		ResultSet rs = DB.getData("SELECT * FROM queue_task WHERE id = " + task_id);

		try {
			while (rs.next()) {
				newTask = new Task(
					task_id,
					rs.getInt("type"),
					rs.getString("user"),
					rs.getString("system"),
					rs.getString("client"),
					rs.getString("params"),
					rs.getString("attributes")
					);
			}
		} catch (SQLException e) {
			Log.log("Failed to create task in Task.getById(task_id)");
			Log.logException(e);
		}
		return newTask;
	}

	public TaskParameters getAttributes() {
		if (attributeParams == null) attributeParams = new TaskParameters(attributes);
		return attributeParams;
	}

	public TaskParameters getParameters() {
		if (paramParams == null) paramParams = new TaskParameters(params);
		return paramParams;
	}

	/**
	 * Marks the task in queue_task: STATUS_EXECUTING sets its start, every other status its end.
	 * @param status One of the STATUS_ codes.
	 */
	public void setStatus(int status) {
		// The column name is picked in Java because a bound parameter cannot name a column; status
		// and id are bound values. A failed update is only logged, so the caller carries on
		// without knowing.
		PreparedStatement ps = DB.prepareStatement("UPDATE queue_task SET `status` = ?, "
				+ (status == STATUS_EXECUTING ? "`start`" : "`end`") + " = NOW() WHERE id = ?;");
		try {
			ps.setInt(1, status);
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (SQLException e) {
			Log.log("Failed to set status " + status + " of task " + id);
			Log.logException(e);
		}
	}

	public String getExecutionPath() {
		//Manual task type to execution path mapping.
		switch(type) {
			case TaskType.UM_DASHBOARD:
				return "um/dashboard/Dashboard";
			case TaskType.AC_REPORT:
				return "ac/report/Report";
			case TaskType.AC_DASHBOARD_ROLE:
				return "ac/dashboard/roleanalysis/RoleAnalysis";
			case TaskType.AC_DASHBOARD_REPORTXTAB:
				return "ac/report/ReportXtab";
			case TaskType.AC_DASHBOARD_DATA:
				return "ac/dashboard/DataAnalysis";
			case TaskType.AC_SCHEDULE_REPORTS:
				return "ac/report/ScheduledReports";
		}

		return "NO EXECUTION DEFINED FOR TASK TYPE '" + this.type + "' IN CLASS Task.";
	}
}
