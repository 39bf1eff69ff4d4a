package cn;

import java.util.HashMap;
import java.util.Map;

public class Arguments {
	/**
	 * Saves all arguments send to the program. interprets some values by default.
	 */
	private Map<String, String> properties;

	/**
	 * Default constructor.
	 */
	public Arguments() {
		properties = new HashMap<String, String>();
	}

	/**
	 * Gets an argument as text.
	 * @param property Name of the requested argument.
	 * @return Text value of the argument or null if it is not set.
	 */
	public String get(String property) {
		if(properties.containsKey(property))
			return this.properties.get(property);
		else
			return null;
	}

	/**
	 * Gets an argument as integer.
	 * @param property Name of the requested argument.
	 * @return Integer value of the argument or 0 if it is not set.
	 */
	public int getInt(String property) {
		// A value that is not a decimal integer throws NumberFormatException here.
		if(properties.containsKey(property))
			return Integer.parseInt(this.properties.get(property));
		else
			return 0;
	}

	/**
	 * Retrieves program arguments and do some standard in the other classes.
	 * @param args Array recieved on program startup.
	 * @return Instance of this class.
	 */
	public static Arguments handle(String[] args) {
		Arguments current = new Arguments();

		for(String arg : args) {
			// Splits on every "=", so only the part between the first and second "=" is kept;
			// "a=b=c" stores "b" for "a".
			String[] parts = arg.trim().split("=");
			if(parts.length >= 2) {
				String property = parts[0].trim();
				String value = parts[1].trim();

				if(property.length() > 0 && value.length() > 0) {
					// putIfAbsent keeps the first occurrence, so a repeated name later on the
					// command line is ignored.
					current.properties.putIfAbsent(property, value);
				}
			}
		}

		// do some standards
		current.doStandards();
		return current;
	}

	/**
	 * Sets some standard arguments in the other classes.
	 */
	private void doStandards() {
		// Order matters: "user" must create the Config instance before "inifile" reads into it, or
		// readConfig fails on a null config.
		String value = properties.get("user");
		if(value != null)
			Config.initialize(value);

		value = properties.get("inifile");
		if(value != null)
			Config.readConfig(value);

		value = properties.get("logfile");
		if(value != null)
			Log.createLog(value);
	}

	/**
	 * Prints all arguments in a human readable list.
	 */
	public void printString() {
		// Each entry ends with an extra blank line because println adds its own line break after
		// the "\n".
		this.properties.forEach((key, value) -> System.out.println(key + ":\t" + value + "\n"));
	}
}
