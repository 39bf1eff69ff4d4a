package cn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The tests' environment: the test database (scripts/db.sh cns_test), GreenMail as the SMTP
 * server, and the programs started from the repository root as child processes.
 * CNS_TEST_DB and CNS_TEST_SMTP_PORT choose another database or mail port.
 */
public final class TestEnv {
	public static final String SYSTEM = "TST", CLIENT = "100";
	public static final String INI = "target/test.ini", LOGS = "target/test-logs", REPORTS = "target/test-reports";
	private static final String SCHEMA = "sql/schema.sql";
	private static GreenMail mail = null;

	/** Output and exit code of a program run. */
	public record Result(int code, String out) {}

	static {
		try {
			Files.createDirectories(Paths.get(LOGS));
			Files.createDirectories(Paths.get(REPORTS));
			// The test ini is config/apm.ini with the database, SMTP port, report path and log
			// path replaced.
			String ini = Files.readString(Paths.get("config/apm.ini"));
			ini = setting(ini, "resources.db.params.dbname", env("CNS_TEST_DB", "cns_test"));
			ini = setting(ini, "resources.smtp.params.port", env("CNS_TEST_SMTP_PORT", "3025"));
			ini = setting(ini, "resources.file.report_path", REPORTS);
			ini = setting(ini, "resources.file.background_log_path", LOGS);
			Files.writeString(Paths.get(INI), ini);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Config.initialize("test");
		Config.readConfig(INI);
		Log.createLog(LOGS + "/junit.log");
	}

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		// An empty variable counts as unset.
		return value == null || value.isEmpty() ? fallback : value;
	}

	private static String setting(String ini, String key, String value) {
		// (?m) makes ^ and $ match each line. The quoted key makes its dots literal.
		// quoteReplacement keeps "$" and "\" in the value literal. Only a line starting with the
		// key, followed by spaces and "=", is replaced. With no such line the ini stays as it was.
		return ini.replaceAll("(?m)^" + Pattern.quote(key) + " *=.*$", Matcher.quoteReplacement(key + " = " + value));
	}

	/**
	 * Empties every table of sql/schema.sql, drops the tables made at run time and puts back the
	 * rows that the schema inserts.
	 */
	public static void reset() {
		try {
			String schema = Files.readString(Paths.get(SCHEMA));
			List<String> tables = new ArrayList<String>();
			// Only tables declared as "CREATE TABLE IF NOT EXISTS name" count as schema tables.
			Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)").matcher(schema);
			while (m.find())
				tables.add(m.group(1));
			// Schema tables are emptied and kept. Every other table was made at run time and is
			// dropped.
			for (String table : column("SHOW TABLES"))
				sql(tables.contains(table) ? "DELETE FROM `" + table + "`" : "DROP TABLE `" + table + "`");
			// Each INSERT runs from the start of a line up to its first ";".
			m = Pattern.compile("(?m)^INSERT[^;]*;").matcher(schema);
			while (m.find())
				sql(m.group());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs a statement on the test database.
	 * @return Number of rows changed.
	 */
	public static int sql(String statement, Object... values) {
		// The statement runs on DB.getDB(). lastId depends on that, because MySQL keeps
		// LAST_INSERT_ID per connection.
		try (PreparedStatement ps = DB.getDB().prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(statement, e);
		}
	}

	/** @return Rows of a query, each row as its column values. */
	public static List<List<String>> rows(String query, Object... values) {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (PreparedStatement ps = DB.getDB().prepareStatement(query)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ResultSet rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= columns; i++)
					row.add(rs.getString(i));
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(query, e);
		}
		return rows;
	}

	/** @return First column of a query. */
	public static List<String> column(String query, Object... values) {
		return rows(query, values).stream().map(row -> row.get(0)).toList();
	}

	/** @return First value of a query, null for no row. */
	public static String one(String query, Object... values) {
		List<String> column = column(query, values);
		return column.isEmpty() ? null : column.get(0);
	}

	/** @return Id of the row inserted last on this connection. */
	public static int lastId() {
		// MySQL gives 0 here when nothing has been inserted on the connection.
		return Integer.parseInt(one("SELECT LAST_INSERT_ID()"));
	}

	/**
	 * Starts a program as the README does, with the test ini and a log of its own.
	 * @param mainClass Class with the main method.
	 * @param args Arguments after user=, inifile= and logfile=.
	 */
	public static Result run(String mainClass, String... args) {
		List<String> command = new ArrayList<String>(List.of("java", "-cp", "Java/CNS.jar:Java/lib/*", mainClass,
				"user=test", "inifile=" + INI, "logfile=" + LOGS + "/" + mainClass + ".log"));
		command.addAll(List.of(args));
		return exec(command);
	}

	/** Starts a program with exactly the given arguments. */
	public static Result exec(List<String> command) {
		try {
			Path out = Files.createTempFile(Paths.get(LOGS), "out", ".txt");
			// stderr is merged into stdout and goes to a file, so the child never waits on a full
			// pipe.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
			// After 10 minutes the child is killed and the run fails.
			if (!p.waitFor(10, TimeUnit.MINUTES)) {
				p.destroyForcibly();
				throw new IllegalStateException("Timed out: " + command);
			}
			String output = Files.readString(out, StandardCharsets.UTF_8);
			Files.delete(out);
			return new Result(p.exitValue(), output);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return The SMTP server of the test ini, started on first use and emptied on each call. */
	public static GreenMail mail() throws Exception {
		if (mail == null) {
			// The server is made once per JVM, on the same port that was written into the test
			// ini.
			mail = new GreenMail(new ServerSetup(Integer.parseInt(env("CNS_TEST_SMTP_PORT", "3025")), "127.0.0.1", "smtp"));
			mail.start();
			// The login is the mail username, so the program's SMTP authentication succeeds.
			mail.setUser(Config.getMailUsername(), Config.getMailUsername(), Config.getMailPassword());
		}
		// Each call empties the mailboxes, so a test counts only its own mails.
		mail.purgeEmailFromAllMailboxes();
		return mail;
	}
}
