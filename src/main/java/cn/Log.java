/*
 * Appends timestamped lines to a single static log file. log() creates the standard per-user,
 * per-day file on first use if none exists. Consecutive identical entries are written once and
 * then summarised as a count when a different entry arrives. close() flushes that pending count
 * and detaches the log.
 */
package cn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;

public class Log {

	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("YYYY-MM-dd"); 
	public static final SimpleDateFormat fullFormat = new SimpleDateFormat("YYYY-MM-dd HH:mm:ss");
	private String filename;
	private String lastStatement = "";
	private int lastCounter = 0;
	
	private final long starttime = System.currentTimeMillis();
	private static Log CURRENT_LOG = null;

	public static void createLog(String filename){
		// This replaces any current log without flushing it, so a repeat count still pending there
		// is never written; call close() first to keep it.
		CURRENT_LOG = new Log(filename);
		log(fullFormat.format(CURRENT_LOG.starttime)+" Java log startet");
	}
	
	public static void createStandardLog(){
		long systemtime = System.currentTimeMillis();
		String date = dateFormat.format(systemtime);
		// Builds the standard file name from the log path, the remote user and today's date.
		String filename = Config.getLogPath()+File.separator+"CN_processes_"+Config.getRemoteUser()+"_"+date+".log";
		CURRENT_LOG = new Log(filename);
		log(fullFormat.format(CURRENT_LOG.starttime)+" Java log attached");
	}
	
	private Log(String filename){
		this.filename = filename;
		try {
			File logFile = new File(this.filename);
		    // An existing file is kept; every write appends, so earlier content stays.
		    if (logFile.createNewFile()) {
		      System.out.println("File created: " + logFile.getName());
		    } else {
		      System.out.println("File '"+this.filename+"' already exists.");
		    }
		} catch (IOException e) {
		    System.out.println("An error occurred while creating logfile '"+this.filename+"'.");
		    e.printStackTrace();
		}
	}

	synchronized public static void log(String entry) { // TODO. Make sure it can be used for other loggers as well. Singleton?
		if(entry != null){
			if(CURRENT_LOG==null){
				createStandardLog();
			}
			// Repeated identical entries are counted and written as one reduced line.
			if(CURRENT_LOG.lastStatement.compareTo(entry)==0){
				CURRENT_LOG.lastCounter++;
			}else{
				if(CURRENT_LOG.lastCounter > 0){
					// For example, "a","a","a","b" writes "a", then a tab and "a x 2 (reduced
					// log)", then "b".
					String reducedEntry = "\t"+CURRENT_LOG.lastStatement+" x "+CURRENT_LOG.lastCounter+" (reduced log)"+"\n";
					try {
						Files.write(Paths.get(CURRENT_LOG.filename), reducedEntry.getBytes(), StandardOpenOption.APPEND);
					} catch (IOException e) {
						System.out.println("Failed to write to log file "+CURRENT_LOG.filename+"\n"+reducedEntry);
					}
				}
				CURRENT_LOG.lastStatement = entry;
				CURRENT_LOG.lastCounter = 0;
				long logtime = (System.currentTimeMillis()-CURRENT_LOG.starttime);
				// logtime is milliseconds elapsed since the log was created, formatted with
				// timeFormat.
				String logEntry = timeFormat.format(logtime)+"\t"+entry+"\n";
				try {
					Files.write(Paths.get(CURRENT_LOG.filename), logEntry.getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					System.out.println("Failed to write to log file "+CURRENT_LOG.filename+"\n"+logEntry);
				}
			}
		}else{
			// Replaces a null entry with a fixed non-null message, so this recursion happens only
			// once.
			log("NULL entry recieved by log.");
		}
	}

	public static void close() {
		if(CURRENT_LOG != null){
			// The empty entry differs from any pending repeat, which makes log() write that
			// repeat's count before closing.
			log(""); // Force the end of reduced entry.
			log(fullFormat.format(System.currentTimeMillis())+" Java log closing\n");
			CURRENT_LOG = null;
		}
	}

	public static void logException(Exception e) {
		log(e.getMessage());
		StackTraceElement[] stackTraces = e.getStackTrace();
		for(StackTraceElement stackTrace:stackTraces){
			log(stackTrace.toString());
		}
	}

	public static String getFilename() {
		// Needs a current log; unlike log(), it does not create one.
		return Utils.rtrim(CURRENT_LOG.filename, ".log");
	}
}
