/*
 * Reports how much more heap the JVM could still use, and logs a status line before and after an
 * explicit garbage collection.
 */
package cn;

public class Memory {
	
	
	public static boolean ok4Excel(){
		// ok4Excel needs more than 1 GiB of this headroom.
		return freeBytes() > 1024*1024*1024;
	}
	public static boolean ok(){
		return freeBytes() > 256*1024*1024; // minimum 256mb free.
	}
	
	public static long freeBytes(){
		Runtime runtime = Runtime.getRuntime();
		// Counts heap the JVM has not reserved yet plus free space in the reserved part. For
		// example, a max of 4096 MB, a total of 1024 MB and 200 MB free give 3272 MB.
		return runtime.maxMemory()-runtime.totalMemory()+runtime.freeMemory();
	}
	
	public static long freeMB(){
		return freeBytes()/(1024*1024);
	}
	
	public static String statement(String msg){// System message of status. msg is optional
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.maxMemory()-runtime.totalMemory()+runtime.freeMemory();
		return "Initialized memory: "+runtime.totalMemory()+" of max: "+runtime.maxMemory() + " leaving: "+ free+". "+msg;
	}
	
	public static void garbageCollector(){
		long before = Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()+Runtime.getRuntime().freeMemory();
		Runtime.getRuntime().gc();
		long after = Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()+Runtime.getRuntime().freeMemory();
		long freed = before-after;
		Log.log(Memory.statement("Garbage collector freed "+freed+"B of memory. Leaving "+Memory.freeMB()+"MB available."));
	}

}
