/*
 * Tests shared cn classes that no job test reaches. These are Config parsing an ini with a blank
 * and a valueless key, LogAsync writing from several threads and stopping its writer thread, and
 * Email closing its SMTP transport. They also cover Spreadsheet keeping its styles while another
 * instance is made, and CSVline skipping duplicates per file. Tests that change global state
 * (Config, the JVM default mail session) put it back in finally blocks, so later tests again see
 * the test ini.
 */
package cn;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.URLName;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.mail.smtp.SMTPTransport;

import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.fendalix.Spreadsheet;

/** The shared classes of cn that no job's test reaches: settings, logs, mail and report files. */
class SharedTest {

	@BeforeEach
	void clean() {
		reset();
	}

	@Test
	void configReadsEverySettingAfterAnEmptyOne() throws Exception {
		// The first key has an empty value and the second has no "=" at all; the two settings
		// after them must still be read.
		Files.writeString(Paths.get("target/shared.ini"), "[main]\nresources.java.memory.xmx =\nresources.java.executable\n"
				+ "resources.file.report_path = shared\nresources.smtp.params.password = c2VjcmV0==\n");
		try {
			Config.initialize("test");
			Config.readConfig("target/shared.ini");
			assertEquals("", Config.getJavaXmx());
			// The report path gains a trailing "/", and the password is returned exactly as
			// written.
			assertEquals("shared/", Config.getReportPath());
			assertEquals("c2VjcmV0==", Config.getMailPassword());
		} finally {
			// Reloads the test ini so that later tests do not keep these settings.
			Config.initialize("test");
			Config.readConfig(INI);
		}
	}

	@Test
	void logAsyncWritesEveryEntryOfEveryThreadAndEnds() throws Exception {
		Path file = Paths.get(LOGS, "async_java.log");
		Files.deleteIfExists(file);
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		LogAsync.createLog(LOGS + "/async.log");
		// The threads that exist now but not before are those started by createLog; they must be
		// gone after close.
		Set<Thread> writer = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		writer.removeAll(before);
		// Four threads of 500 entries each give the 2000 lines expected below.
		List<Thread> threads = IntStream.range(0, 4).mapToObj(t -> new Thread(() -> {
			for (int i = 0; i < 500; i++)
				LogAsync.log("entry " + t + "-" + i);
		})).toList();
		threads.forEach(Thread::start);
		for (Thread t : threads)
			t.join();
		// Runs close on another thread and fails if it has not returned within 20 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(20), LogAsync::close);

		List<String> entries = Files.readAllLines(file).stream().filter(l -> l.contains("\tentry ")).toList();
		assertEquals(2000, entries.size());
		// Equal sizes of list and set mean that no entry was written twice.
		assertEquals(2000, entries.stream().collect(Collectors.toSet()).size());
		assertTrue(writer.stream().noneMatch(Thread::isAlive));
	}

	@Test
	void logAsyncClosesWhenItsFileCannotBeMade() {
		// The directory does not exist, yet logging and closing must still end.
		LogAsync.createLog(LOGS + "/missing/async.log");
		LogAsync.log("lost");
		assertTimeoutPreemptively(Duration.ofSeconds(20), LogAsync::close);
	}

	/** SMTP transport that remembers the last one made. */
	public static class LastTransport extends SMTPTransport {
		/**
		 * Set by each constructor, so after a send it refers to the transport that Email used.
		 */
		static SMTPTransport last;

		public LastTransport(Session session, URLName url) {
			super(session, url);
			last = this;
		}
	}

	@Test
	void emailClosesItsConnection() throws Exception {
		mail();
		// Email sends through the JVM's default session, which GreenMail makes first once it has received a
		// mail: it gets the mail settings and the transport for the time of the test.
		Session session = Session.getDefaultInstance(Config.getMailProperties());
		// A copy of the session's properties, restored in finally because the default session
		// lives for the rest of the JVM.
		Properties props = session.getProperties(), before = (Properties) props.clone();
		Provider smtp = session.getProvider("smtp");
		props.putAll(Config.getMailProperties());
		// Replaces the smtp provider so that the session builds LastTransport instead of the usual
		// transport.
		session.setProvider(new Provider(Provider.Type.TRANSPORT, "smtp", LastTransport.class.getName(), "test", null));
		try {
			assertTrue(new Email("ac@example.com", "anna@example.com", null, null, "Hello", "Hi", null).send());
			// Email must disconnect its transport once the mail is sent.
			assertFalse(LastTransport.last.isConnected());
		} finally {
			session.setProvider(smtp);
			props.clear();
			props.putAll(before);
		}
	}

	@Test
	void spreadsheetKeepsItsStylesWhenAnotherIsMade() throws Exception {
		Translator translator = Translator.getInstance("en");
		Spreadsheet first = new Spreadsheet(translator);
		// A second instance made between creation and use must not change the first one's bold
		// header and bold row styles.
		new Spreadsheet(translator);
		first.addSheet("Data");
		first.writeHeaders(new String[] {"User"});
		first.writeRowBold(new String[] {"Total"});
		first.save(REPORTS + "/two_sheets.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(REPORTS + "/two_sheets.xlsx"))) {
			assertTrue(wb.getSheet("Data").getRow(0).getCell(0).getCellStyle().getFont().getBold());
			assertTrue(wb.getSheet("Data").getRow(1).getCell(0).getCellStyle().getFont().getBold());
		}
	}

	@Test
	void csvLinesAvoidDuplicatesEachInItsOwnFile() throws Exception {
		CSVfile a = new CSVfile("dup_a.csv"), b = new CSVfile("dup_b.csv");
		CSVline la = new CSVline(a, 2), lb = new CSVline(b, 2);
		for (int i = 0; i < 2; i++) {
			la.start(new String[] {"ALICE"});
			la.add("SU01");
			// write(true) is expected to skip a line already written to the same file, so each
			// file keeps one line although it was written twice.
			la.write(true);
			lb.start(new String[] {"BOB"});
			lb.add("SE16");
			lb.write(true);
		}
		a.close();
		b.close();
		// The files land under the report path of the test ini, though only bare names were given.
		assertEquals(List.of("ALICE;SU01"), Files.readAllLines(Paths.get(REPORTS, "dup_a.csv")));
		assertEquals(List.of("BOB;SE16"), Files.readAllLines(Paths.get(REPORTS, "dup_b.csv")));
	}
}
