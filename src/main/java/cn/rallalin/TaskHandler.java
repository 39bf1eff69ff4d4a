/*
 * Runs one task and records its outcome. handle marks the task as executing and dispatches by
 * type, either to an in-process report or scheduler call or to a child Java process started by
 * executeJVM. It then marks the task complete or partial. executeJVM builds the java command from
 * Config settings, collects the child's standard output and error, and returns its exit code. When
 * the error output shows the child JVM could not get memory, it sleeps and retries, doubling the
 * static waitSeconds delay each time until a cap is reached.
 */
package cn.rallalin;

import apm.notification.Scheduler;

import cn.Config;
import cn.Log;

import java.io.IOException;
import java.io.InputStreamReader;

import um.report.Report;

public class TaskHandler {
	
	/**
	 * Returns true only when the dispatched call succeeds; an unknown type leaves success false,
	 * so that task is marked STATUS_PARTIAL.
	 */
	public static boolean handle(Task task) {
		boolean success = false;
		Log.log("Handling task " + task.id + " of type " + task.type);
		task.setStatus(Task.STATUS_EXECUTING);

		switch(task.type) {
			case TaskType.UM_REPORT:
				success = Report.doReport(task);
				break;
			case TaskType.APM_SCHEDULER:
				success = Scheduler.schedule();
				break;
			case TaskType.APM_REPORT:
				success = apm.report.Report.doReport(task);
				break;
			case TaskType.IC_SCHEDULER:
				success = ic.Scheduler.schedule();
				break;
			case TaskType.UM_DASHBOARD:
			case TaskType.AC_REPORT:
			case TaskType.AC_DASHBOARD_ROLE:
			case TaskType.AC_DASHBOARD_REPORTXTAB:
			case TaskType.AC_DASHBOARD_DATA:
			case TaskType.AC_SCHEDULE_REPORTS:
				// The child gets space separated key=value pairs, ending with a logfile named
				// after this process's log plus the task id; for task 42 the suffix is
				// _task42.log. Success means the child exited with code 0.
				String params = "inifile=" + Config.getIniPath() + " user=" + Config.getRemoteUser()
						+ " system=" + task.system + " client=" + task.client + " taskid=" + task.id + " ";
				success = executeJVM(Config.getJavaStandardIncludes() + " " + task.getExecutionPath() + " " + params
						+ "logfile=" + Log.getFilename() + "_task" + task.id + ".log") == 0;
				break;
			default:
				Log.log("No valid task type: '" + task.type + "'");
		}
		task.setStatus(success ? Task.STATUS_COMPLETE : Task.STATUS_PARTIAL);
		return success;
	}

    /**
     * Delay shared by all calls for memory retries; it is reset to 5 after a run without the
     * memory error and after retrying stops.
     */
    private static int waitSeconds = 5;

	public static int executeJVM(String executionString) {
        int exitcode = -1;

		try {
			String javaLocation = Config.getJavaExecutionPath();
			String javaMemory = " -Xmx" + Config.getJavaXmx() + " -Xms4G ";
			Log.log("Starting java process: " + javaLocation + javaMemory + executionString);

			Process process = Runtime.getRuntime().exec(javaLocation + javaMemory + executionString);
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			InputStreamReader esr = new InputStreamReader(process.getErrorStream());
			int outputRead;
			char[] outputChars = new char[1024];
			StringBuffer standardOutput = new StringBuffer();

			char[] errorChars = new char[1024];
			StringBuffer standardError = new StringBuffer();
			// Standard error is read in its own thread while standard output is read here, so a
			// child that fills either pipe does not block.
			Thread errorReader = new Thread(() -> {
				try {
					int errorRead;
					while ((errorRead = esr.read(errorChars)) > 0) {
						standardError.append(errorChars, 0, errorRead);
					}
				} catch (IOException e) {
					Log.logException(e);
				}
			});
			errorReader.start();
			while ((outputRead = isr.read(outputChars)) > 0) {
				standardOutput.append(outputChars, 0, outputRead);
			}
			Log.log("Standard output: " + standardOutput.toString());
			errorReader.join();
			// Joining the error reader before reading standardError makes sure the whole error
			// output has been collected by then.
			exitcode = process.waitFor();
			Log.log("Exit code: " + exitcode);
			
			String errors = standardError.toString();
			if (errors.length() > 0) {
				Log.log("Error output: " + errors);
				if (errors.contains("# There is insufficient memory for the Java Runtime Environment to continue.")) {
					// Doubling from 5 gives waits of 10, 20, 40, 80, 160, 320, 640 and 1280
					// seconds. Once the delay is 1280, the next memory failure stops retrying and
					// returns the child's exit code.
					if (waitSeconds < 1024) {
						waitSeconds = waitSeconds * 2;
						Log.log("Job failed due to insuffient memory available. Will wait " + waitSeconds + " seconds before retrying.");
						try {
							Thread.sleep(waitSeconds * 1000);
						}
						catch (Exception e) {
							Log.log("SLEEPING THREAD FOR " + waitSeconds + " SECONDS FAILED!!!");
							Log.logException(e);
						}
						Log.log("Retrying...");
						return executeJVM(executionString);
					}
					else {
						Log.log("JOB FAILED! NOT RETRYING AGAIN!");
						waitSeconds = 5;
						return exitcode;
					}
				}
				else waitSeconds = 5;
			}
			else waitSeconds = 5;
			
		} catch (IOException | InterruptedException e) {
			Log.log("Task execution in TaskHandler.startTask failed!");
			Log.logException(e);
		}
		
		return exitcode;
	}
}
