/*
 * Measures wall-clock time from creation, so callers can log how long a named step runs.
 */
package cn;

public class Timer {
	private final long startingTime;
	private final String name;

	public static Timer start(String name) {
		return new Timer(name);
	}
	private Timer(String name) {
		this.name = name;
		startingTime = System.currentTimeMillis();
	}

	public String toString() {
		return "Timer "+name+" has been running for "+((System.currentTimeMillis()-startingTime)/1000)+" seconds.";
	}

	public long getTime() {
		return System.currentTimeMillis()-startingTime;
	}

	public void logTime() {
		long elapsedTenths = ((System.currentTimeMillis()-startingTime) / 100);
		// Logging starts at 1.1 seconds: 1050 ms gives 10 tenths and stays silent, while 1100 ms
		// gives 11 and is logged.
		if (elapsedTenths > 10) {
			Log.log(toString());
		}
	}
}
