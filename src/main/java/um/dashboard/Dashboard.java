/*
 * Runs the dashboard calculations for one system and client given on the command line, skipping
 * all work when either value is "---". Each step runs in a fixed order: some are started through
 * TaskHandler.executeJVM with a shared argument string and their own log file, others run in this
 * process through their go method. The DB and Log are closed at the end whichever branch was
 * taken.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;
import cn.rallalin.TaskHandler;

public class Dashboard {
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		// Either argument set to "---" (in any case) makes the whole job a no-op apart from
		// closing the DB and Log.
		if(system.equalsIgnoreCase("---") || client.equalsIgnoreCase("---")) {
			Log.log("IGNORING SYSTEM / CLIENT "+ system +" / "+ client);
		} else {
			Log.log("Ready to start Dashboard calculations ("+ system +" / "+ client +").\n");
			// The trailing space lets the logfile argument be appended straight after client when
			// each command line is built.
			String params = "inifile="+ Config.getIniPath() +" user="+ Config.getRemoteUser()
							+" system="+ system
							+" client="+ client +" ";
			// This is only a prefix; each step appends its own suffix, so with Log.getFilename()
			// returning "run" the RTR step logs to "run_RTR.log".
			String logfile = "logfile="+ Log.getFilename();

			
			// RTR
			TaskHandler.executeJVM(RTR.getExecutionString() + params + logfile +"_RTR.log");
			
			// Start the Trace analysis
			TaskHandler.executeJVM(Trace.getExecutionString() + params + logfile +"_Trace.log");

			// ETL 1
			TaskHandler.executeJVM(Dashboard_1.getExecutionString() + params + logfile +"_ETL-1.log");

			// ETL 2
			Dashboard_2.go(system,client);

			// ETL 4 ========================================================
			Dashboard_4.go(system,client);

			// ETL 5 ========================================================
			TaskHandler.executeJVM(Dashboard_5.getExecutionString() + params + logfile +"_ETL-5.log");

			// ETL 6 ========================================================
			Dashboard_6.go(system,client);

			// ETL 7 ========================================================
			Dashboard_7.go(system,client);
			
			// ETL 9 ========================================================
			Dashboard_9.go(system,client);
			
			// ETL A ========================================================
			Dashboard_A.go(system,client);
			
			// ETL L ========================================================
			TaskHandler.executeJVM(Dashboard_L1.getExecutionString() + params + logfile +"_ETL-L1.log");
			
			// ETL B ========================================================
			if(Config.isFeature("rolejournal", true)) {
				// Step B runs only when Config.isFeature reports the rolejournal feature as on.
				TaskHandler.executeJVM(Dashboard_B.getExecutionString() + params + logfile +"_ETL-B(rolejournalusage).log");
			} else {
				Log.log("apm.ini feature.rolejournal has turned off rolejournal role usage calculations.");
			}
			
			// ETL High Usage ===============================================
			TaskHandler.executeJVM(Dashboard_HighUsage.getExecutionString() + params + logfile +"_ETL-HighUsage.log");
			
			// ETL Program Usage ============================================
			TaskHandler.executeJVM(Dashboard_ProgramUsage.getExecutionString() + params + logfile +"_ETL-ProgramUsage.log");

			// complete =====================================================
			Log.log("Dashboard calculations job finished.\n");
		}
		
		// Reached on both branches, so the skipped case also releases the database and log.
		DB.close();
		Log.close();
	}
}
