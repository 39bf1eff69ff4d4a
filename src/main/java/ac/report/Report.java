/*
 * Runs the content report in a child JVM, repeating it while it exits with 3. If the task's
 * settings ask for Excel, a second JVM then merges the selections and data files into one workbook
 * with the sheets Selections and Data. A 1 from either child ends with 1, else a 2 ends with 2,
 * else 0.
 */
package ac.report;

import ac.report.tools.ReportHelper;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.rallalin.Task;
import cn.rallalin.TaskHandler;

import java.io.File;

public class Report {

	
	public static void main(String[] args) {
		Arguments myArgs =  Arguments.handle(args);
		
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		int task_id = myArgs.getInt("taskid");
		
		// Both child JVMs share these arguments and the log file name, each with its own suffix.
		String params = "inifile="+Config.getIniPath()+" user="+Config.getRemoteUser()+
				" system="+system+" client="+client +" taskid="+task_id+" ";
		String logfile = "logfile="+Log.getFilename();
		
		// Run the content report again for as long as it exits with code 3
		int exitCode = 3;
		while (exitCode == 3) {
			exitCode = TaskHandler.executeJVM(ac.report.tools.Report.getExecutionString() + params + logfile + "_content.log");
		}
		
		Task task = Task.getById(task_id);
		Settings tp = new Settings(task.params);
		int exitCodeXlsx = 0;
		if (tp.isExcel()) {
			exitCodeXlsx = TaskHandler.executeJVM(getConverterExecutionString() + 
					logfile + "_csvToExcel.log " + ReportHelper.getFilenameSelectionsFull(task) +" Selections "+ReportHelper.getFilenameDataFull(task) +" Data ");	
		}
		DB.close();
		Log.close();
		if (exitCode == 1 || exitCodeXlsx == 1) {
			System.exit(1);
		}
		if (exitCode == 2 || exitCodeXlsx == 2) {
			System.exit(2);
		}
		System.exit(0);		
	}
	

	private static String getConverterExecutionString() {
		return Config.getJavaStandardIncludes() + File.pathSeparator +
				Config.getJavaPath() + "lib" + File.separator + "apache" + File.separator + "* csvToExcel ";
	}
}
