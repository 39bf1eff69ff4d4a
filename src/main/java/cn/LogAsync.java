package cn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Callers add entries to an in-memory buffer, and a background thread appends them to the file in
 * order.
 */
public class LogAsync implements Runnable {

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss"); 
	private static final SimpleDateFormat fullFormat = new SimpleDateFormat("YYYY-MM-dd HH:mm:ss");
	private String filename;
	private long starttime = System.currentTimeMillis();
	private ArrayList<String> buffer = new ArrayList<String>(); 
	private Thread runner;
	private volatile boolean running = true;
	private int linenumber = 0;
	
	private static LogAsync CURRENT_LOG = null;

	public static void createLog(String filename){
		CURRENT_LOG = new LogAsync(filename);
		log(fullFormat.format(CURRENT_LOG.starttime)+" Java log startet"); // log of creation.
	}
	
	private LogAsync(String filename){
		Path p = Paths.get(filename);
		String folder = p.getParent().toString();
		// For example, /logs/run.log becomes /logs/run_java.log. The name must contain a '.' and
		// the path must have a parent folder.
		this.filename = folder + File.separator + p.getFileName().toString().substring(0, p.getFileName().toString().lastIndexOf('.')) + "_java.log";   // Same folder, same filename, different extension
		try {
			File logFile = new File(this.filename);
		    if (logFile.createNewFile()) {
		      System.out.println("File created: " + logFile.getName());
		    } else {
		      System.out.println("File '"+this.filename+"' already exists.");
		    }
		} catch (IOException e) {
		    System.out.println("An error occurred while creating logfile '"+this.filename+"'.");
		    e.printStackTrace();
		}
		// Started even without a file, so entries are taken from the buffer and shown on failure.
		this.runner = new Thread(this); // Thread specific to this log file.
		this.runner.start();
	}
	
	@Override
	public void run() {
		while(running){
			// linenumber is the index of the next buffered entry to write. Entries below it have
			// already been written. buffer and linenumber are shared with log(), so both are
			// used only while holding the buffer.
			String entry = null;
			boolean next;
			synchronized(buffer){
				next = buffer.size()>linenumber;
				if(next)
					entry = buffer.get(linenumber);
			}
			if(next){
				long logtime = (System.currentTimeMillis()-starttime);
				String logEntry = timeFormat.format(logtime)+"\t"+entry+"\n";
				try {
					Files.write(Paths.get(filename), logEntry.getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					System.out.println("Failed to write to log file "+filename+"\n"+logEntry);
				}
				synchronized(buffer){
					linenumber++;
				}
			}else{
				try {
					// Polls every 25 ms while idle.
					Thread.sleep(25);
				} catch (InterruptedException e) {
					log("Thread sleep failed");
				}
			}
		}
		synchronized(buffer){
			buffer.clear(); // Clear when all are entered into file.
		}
	}

	public static void log(String entry) { // TODO. Make sure it can be used for other loggers as well. Singleton?
		if(CURRENT_LOG!=null){
			synchronized(CURRENT_LOG.buffer){
				// Once every entry has been written, the list is reset so it does not keep growing.
				if(CURRENT_LOG.buffer.size()==CURRENT_LOG.linenumber){
					CURRENT_LOG.buffer.clear(); // Shrink arraylist to save memory.
					CURRENT_LOG.linenumber = 0;
				}
				CURRENT_LOG.buffer.add(entry);
			}
		}
	}

	public static void close() {
		if(CURRENT_LOG != null){
			log(fullFormat.format(System.currentTimeMillis())+" Java log closing"); // Log before closing
			// Blocks until the writer thread has caught up, so the closing line reaches the file.
			while(CURRENT_LOG.buffer.size()>CURRENT_LOG.linenumber){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					System.out.println("Trying to close Log thread but is crashing while waiting for buffer to empty.");
					System.out.println(e.getMessage());
				}
			}
			CURRENT_LOG.running = false; // Thread will never end until now.
			try {
				CURRENT_LOG.runner.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CURRENT_LOG.runner = null;
		}
	}

}
