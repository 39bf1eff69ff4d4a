/*
 * Integer codes for task types, compared with queue_task.type by Task, TaskController and
 * TaskHandler.
 */
package cn.rallalin;

public final class TaskType {

	public static final int	UM_REPORT = 0,
							UM_DASHBOARD = 1,
							AC_REPORT = 7,
							AC_DASHBOARD_USER = 9,
							APM_REPORT = 13,
							APM_SCHEDULER = 14,
							CN_DATACLEANER = 17,
							IC_SCHEDULER = 18,
							AC_DASHBOARD_ROLE = 19,
							AC_DASHBOARD_USERREPORT = 21,
							AC_DASHBOARD_REPORTXTAB = 22,
							AC_DASHBOARD_DATA = 23,
							AC_SCHEDULE_REPORTS  = 36;
	
}
