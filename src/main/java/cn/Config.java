package cn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.lang3.SystemUtils;

/** 
 * Class to read in the ini file for the right configuration.
 */
public class Config {
	/**
	 * Single shared configuration; every static getter reads it, so initialize must run first.
	 */
	private static Config currentConfig = null;
	
	private String remote_user = null;		//NEEDED!
	private String dbname;
	private String dbhost;
	private String dbusername;
	private String dbpassword;
	private String dbport;
	private String mailhost;
	private String mailport;
	private String mailauth;
	private String mailusername;
	private String mailpassword;
	private String mailssl;

	private String report_path;

	private String background_log_path;

	private String java_path;
	private String java_xmx;
	
	private String inifilename;
	
	private String fallbackLanguage = "en";
	
	/**
	 * List of all feature and if they are enabled in the ini file.
	 */
	private HashMap<String, Boolean> features = new HashMap<String, Boolean>();
	
	/**
	 * Sets remote user for fetching config items.
	 * @param remote_user Name of the user.
	 */
	private Config(String remote_user) {
		// Throws if remote_user is null, since trim is called on it.
		this.remote_user = remote_user.trim();
	}

	/**
	 * Creates a new configuration object for specific user.
	 * @param remote_user Remote user for this instance.
	 */
	public static void initialize(String remote_user) {
		currentConfig = new Config(remote_user);
	}
	
	/**
	 * Loads the configuration of instance from ini file.
	 * @param filename Full path to the ini file.
	 */
	public static void readConfig(String filename) {
		Config.readIniFile(filename);
	}

	/**
	 * Path to the log file for this instance.
	 * @return path to log.
	 */
	public static String getLogPath() {
		return currentConfig.background_log_path;
	}

	/**
	 * Gets the inipath for the current configuration
	 * @return ini-path
	 */
	public static String getIniPath() {
		return currentConfig.inifilename;
	}

	/**
	 * Path to the directory where all the html report will be saved.
	 * @return html report directory. Ends with File.separator
	 */
	public static String getReportPath() {
		// A report_path that already ends with a separator gets a doubled one.
		return currentConfig.report_path + File.separator;
	}

	/**
	 * Path to the java executable. It should have a space at the end in case it is empty.
	 * @return java executable with space. Ends with space.
	 */
	public static String getJavaExecutionPath() {
		// Unset java_path yields "null " rather than an empty string.
		return currentConfig.java_path + " ";
	}

	/**
	 * Returns java path within the current application. Ends with File.separator.
	 * @return absolute local java folder path. Ends with File.separator.
	 */
	public static String getJavaPath() {
		// Resolved against the working directory, so the result changes with where the program is
		// started.
		return FileSystems.getDefault().getPath("").toAbsolutePath().toString() + File.separator + "Java" + File.separator;
	}

	/**
	 * Standard includes for java/groovy class path.
	 * @return class path start containing java jar file and all library jar files.
	 */
	public static String getJavaStandardIncludes() {
		// Class path entries are joined with ";" on Windows and ":" elsewhere; the "*" entries are
		// wildcards for all jars in those folders.
		if(SystemUtils.IS_OS_WINDOWS)
			return "-cp " + getJavaPath()  + "CNS.jar;" + getJavaPath() + "lib" + File.separator + "*;" + getJavaPath() + "lib" + File.separator + "apache" + File.separator + "*";
		else
			return "-cp " + getJavaPath()  + "CNS.jar:" + getJavaPath() + "lib" + File.separator + "*:" + getJavaPath() + "lib" + File.separator + "apache" + File.separator + "*";
	}

	/**
	 * xmx setting for java. Leave empty to take defaults. Format like this: -Xmx512M
	 * @return xmx setting for java
	 */
	public static String getJavaXmx() {
		return currentConfig.java_xmx;
	}
	
	/**
	 * Return remote user name.
	 * @return Remote username.
	 */
	public static String getRemoteUser() {
		return currentConfig.remote_user;
	}
	
	/**
	 * Returns DB connection string.
	 * @return JDBC connection string.
	 */
	public static String getDBstring() {
		String password = currentConfig.dbpassword;
		
		// The password is placed in the URL unescaped, so characters such as "&" or "?" in it
		// change how the string is parsed.
		return "jdbc:mysql://" + currentConfig.dbhost + ":" + currentConfig.dbport + "/" + currentConfig.dbname + "?user=" + currentConfig.dbusername
				 + "&password=" + password + "&useServerPrepStmts=true&cachePrepStmts=true";
	}
	
	/**
	 * Url of database.
	 * @return JDBC schema url.
	 */
	public static String getDBurl() {
		return "jdbc:mysql://" + currentConfig.dbhost + ":" + currentConfig.dbport + "/" + currentConfig.dbname;
	}
	
	private static Properties DBprops = null;
	/**
	 * Properties for initializing JDBC connection.
	 * @return JDBC connection properties, really for username, password and sql statements caching.
	 */
	public static Properties getDBproperties() {
		// Built once from the values loaded at first call; a later readConfig does not refresh it.
		if(DBprops == null) {
			DBprops = new Properties();
			DBprops.setProperty( "user", currentConfig.dbusername );
			DBprops.setProperty( "password", currentConfig.dbpassword );
			DBprops.setProperty( "useServerPrepStmts", "true" );
			DBprops.setProperty( "cachePrepStmts", "true" );
		}
		return DBprops;
	}
	
	private static Properties MailProps = null;
	/**
	 * Gets mail properties needed for mail sending. Sets them from the ini file if not already set.
	 * @return Mail properties object.
	 */
	public static Properties getMailProperties() {
		// Built once; if any mail setting was missing on the first call the empty object is cached
		// and returned from then on.
		if(MailProps == null) {
			MailProps = new Properties();
			// All six values must be set, though only the port goes into the properties; host and
			// credentials come from the separate getters.
			if(currentConfig.mailauth != null && currentConfig.mailssl != null && currentConfig.mailhost != null && currentConfig.mailport != null
					&& currentConfig.mailusername != null && currentConfig.mailpassword != null) {
				MailProps.put("mail.transport.protocol", "smtp");
				MailProps.put("mail.smtp.port", currentConfig.mailport);
				MailProps.put("mail.smtp.starttls.enable","true");
				MailProps.put("mail.smtp.auth", "true");
			}
			else
				Log.log("All properties needed to send mail is not present!!!");
		}
		return MailProps;
	}
	public static String getMailHost() {
		return currentConfig.mailhost;
	}
	public static String getMailUsername() {
		return currentConfig.mailusername;
	}
	public static String getMailPassword() {
		return currentConfig.mailpassword;
	}
	
	
	
	/**
	 * Returns fallback language after INI file reading.
	 * @return Language in ISO code (2 characters)
	 */
	public static String getFallbackLanguageISO() {
		return currentConfig.fallbackLanguage;
	}

	/**
	 * Reads in the ini file for all needed settings. Errors are logged.
	 * @param filename The path (path+name) of the ini file.
	 */
	private static void readIniFile(String filename) {
		// Needs initialize to have run, since currentConfig is dereferenced here.
		currentConfig.inifilename = filename;
		
		String remoteUserPlaceholder = "REMOTE_USER";
		boolean payAttention = false;
		String line = "";
		String[] linecontent = new String[2];

		try {
			String remoteUserSection = "[" + currentConfig.remote_user + "]";
			
			File f = new File(filename);
			Scanner scanner = new Scanner(f, StandardCharsets.UTF_8);

			while (scanner.hasNextLine()) {
				line = scanner.nextLine().trim();

				// Any line containing ";" is skipped whole, so a value holding ";" is dropped, not
				// just a trailing comment.
				if (line.length() == 0 || line.contains(";"))
					continue;
				
				// Only the [main] section and the section named after the remote user are read;
				// other sections are skipped until one of these appears again.
				if (line.equalsIgnoreCase("[main]") || line.equalsIgnoreCase(remoteUserSection)) {
					payAttention = true;
					continue;
				}
				else if (line.contains("[")) {
					payAttention = false;	// for all other sections
					continue;
				}
				
				if(payAttention) {
					// Values may contain "=": the pieces after the first are joined back with "="
					// below, for example "k=a=b" gives "a=b" and "k=" gives "".
					linecontent = line.split("=", -1);
					if(linecontent.length > 1) {
						linecontent[0] = linecontent[0].trim();
						// All single and double quotes are removed everywhere in the value, not
						// only the enclosing ones.
						linecontent[1] = linecontent[1].replaceAll("\"", "").replaceAll("'", "").trim();
						
						if(linecontent.length > 2) {	//content contains an "=" sign. Watch out for uppercase and stuff between ""!
							for(int i = 2; i < linecontent.length; i++)
								linecontent[1] += "=" + linecontent[i].replaceAll("\"", "").replaceAll("'", "").trim();
						}
						
						// A value that is exactly REMOTE_USER in any case becomes the user name;
						// otherwise only the exact uppercase token is replaced inside the value.
						if (linecontent[1].equalsIgnoreCase(remoteUserPlaceholder)) {	//do not compare lower case.
							linecontent[1] = currentConfig.remote_user;
						}
						else if (linecontent[1].indexOf(remoteUserPlaceholder) > -1) {	//do not check lower
							linecontent[1] = linecontent[1].replace(remoteUserPlaceholder, currentConfig.remote_user);
						}
					}
					else continue;	// a line without "=" sets nothing
					
					if (linecontent[0].equalsIgnoreCase("resources.db.params.dbname")) {
						currentConfig.dbname = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.db.host")) {
						currentConfig.dbhost = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.db.params.host")) {
						currentConfig.dbhost = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.db.params.port")) {
						currentConfig.dbport = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.db.params.username")) {
						currentConfig.dbusername = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.db.params.password")) {
						currentConfig.dbpassword = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.host")) {
						currentConfig.mailhost = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.params.host")) {
						currentConfig.mailhost = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.params.port")) {
						currentConfig.mailport = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.params.auth")) {
						currentConfig.mailauth = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.params.ssl")) {
						currentConfig.mailssl = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.params.username")) {
						currentConfig.mailusername = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.smtp.params.password")) {
						currentConfig.mailpassword = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("resources.file.background_log_path")) { 
						currentConfig.background_log_path = linecontent[1];	
					}
					else if (linecontent[0].equalsIgnoreCase("resources.file.report_path")) { 
						currentConfig.report_path = linecontent[1];	
					}
					else if (linecontent[0].equalsIgnoreCase("resources.java.executable")) { 
						currentConfig.java_path = linecontent[1];	
					}
					else if (linecontent[0].equalsIgnoreCase("resources.java.memory.xmx")) { 
						currentConfig.java_xmx = linecontent[1];
					}
					else if (linecontent[0].equalsIgnoreCase("l10n.fallback_language")) { 
						currentConfig.fallbackLanguage = linecontent[1].toLowerCase();
					}
					
					else if (linecontent[0].startsWith("feature.")) {
						// set the feature to be true if the value of the linecontent is '1'
						currentConfig.features.put(linecontent[0].substring(8, linecontent[0].length()), linecontent[1].equalsIgnoreCase("1"));
					}
				} // end if(payAttention)
			} // end while (scanner.hasNextLine())

			scanner.close();
		} catch (Exception e) {
			Log.log("Config file reading crashed at '" + line + "'");
			if(linecontent.length > 1)
				Log.log("Config file reading crashed reading '" + linecontent[0] + "' and '" + linecontent[1] + "'");
			Log.logException(e);
		}
	}
	
	/**
	 * Returns if a specific feature is available in the current ini file
	 * @param featurename String of the feature key to check for
	 * @param defaultValue Value returned if the feature is not set
	 * @return True if the feature is enabled
	 */
	public static boolean isFeature(String featurename, boolean defaultValue) {
		if(currentConfig.features.containsKey(featurename))
			return currentConfig.features.get(featurename);
		else {
			// Lists every known feature name each time a lookup misses.
			Log.log("Did not find feature '" + featurename + "'. Currently set Features in apm.ini:\n" + String.join("\n", currentConfig.features.keySet()));
			
			return defaultValue;
		}
	}
}
