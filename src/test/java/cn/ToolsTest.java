/*
 * Runs the default-package programs as child processes and checks what they leave. test must print
 * its ini, the MySQL URL and the count of users. sendEmail must send the queued mails and keep
 * only the row it could not send. csvToExcel turns pairs of CSV path and sheet name into one
 * workbook named after the last CSV.
 */
package cn;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

/** The programs of the default package: test, sendEmail and csvToExcel. */
class ToolsTest {

	@BeforeEach
	void clean() {
		reset();
	}

	@Test
	void testPrintsArgumentsDatabaseAndUserCount() {
		// Two users, so the printed count must be 2.
		sql("INSERT INTO um_user (`system`, client, user) VALUES (?, ?, 'A'), (?, ?, 'B')", SYSTEM, CLIENT, SYSTEM, CLIENT);
		// Started with exec, so no logfile argument is added.
		Result r = exec(List.of("java", "-cp", "Java/CNS.jar:Java/lib/*", "test", "user=test", "inifile=" + INI));
		assertEquals(0, r.code(), r.out());
		assertTrue(r.out().contains("inifile:\t" + INI), r.out());
		assertTrue(r.out().contains("jdbc:mysql://127.0.0.1:"), r.out());
		assertTrue(r.out().contains("Number of users in DB: 2"), r.out());
	}

	@Test
	void sendEmailSendsQueueAndKeepsUnsendable() throws Exception {
		GreenMail mail = mail();
		// The first row has two addresses separated by "; ", and the second has an address that
		// cannot be parsed.
		sql("INSERT INTO queue_email (`from`, `to`, cc, bcc, subject, message) VALUES"
				+ " ('ac@example.com', 'anna@example.com; bo@example.com', NULL, NULL, 'Hello', '<b>Hi</b>'),"
				+ " ('ac@example.com', 'no address @@', NULL, NULL, 'Lost', 'x')");
		Result r = run("sendEmail");
		assertEquals(0, r.code(), r.out());
		MimeMessage[] received = mail.getReceivedMessages();
		// The first row arrives once per address, which gives two messages; the second row is
		// never sent.
		assertEquals(2, received.length);
		assertEquals("Hello", received[0].getSubject());
		// Sent rows are removed from the queue, so only the unsendable row remains.
		assertEquals(List.of("Lost"), column("SELECT subject FROM queue_email"));
	}

	@Test
	void csvToExcelWritesOneSheetPerCsv() throws Exception {
		// Arguments come as CSV path and sheet name pairs; sheets are expected in the order of the
		// arguments.
		Files.writeString(Paths.get(REPORTS, "conv_sel.csv"), "Selection;Value\nSystem;TST\n");
		Files.writeString(Paths.get(REPORTS, "conv.csv"), "Name;Count\nAnna;12\n");
		// as ac.report.Report calls it: the workbook is named after the data CSV
		Result r = exec(List.of("java", "-cp", "Java/CNS.jar:Java/lib/*", "csvToExcel", "logfile=" + LOGS + "/csvToExcel.log",
				REPORTS + "/conv_sel.csv", "Selections", REPORTS + "/conv.csv", "Data"));
		assertEquals(0, r.code(), r.out());
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(REPORTS + "/conv.xlsx"))) {
			assertEquals("Selections", wb.getSheetName(0));
			assertEquals("Data", wb.getSheetName(1));
			XSSFSheet data = wb.getSheet("Data");
			assertTrue(data.getRow(0).getCell(0).getCellStyle().getFont().getBold());
			assertEquals("Anna", data.getRow(1).getCell(0).getStringCellValue());
			// The text 12 must become a numeric cell, not a string.
			assertEquals(CellType.NUMERIC, data.getRow(1).getCell(1).getCellType());
			assertEquals(12, data.getRow(1).getCell(1).getNumericCellValue());
			assertEquals("TST", wb.getSheet("Selections").getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void csvToExcelReadsCrlfAndLastLineWithoutNewlineAndEmptyCsv() throws Exception {
		// CRLF line ends and a last line without a newline must still give two cells per row, with
		// no "\r" left in a value; an empty CSV must still give a file.
		Files.writeString(Paths.get(REPORTS, "crlf.csv"), "Name;Count\r\nAnna;12");
		Files.writeString(Paths.get(REPORTS, "empty.csv"), "");
		for (String name : new String[] { "crlf", "empty" }) {
			// Deleting first means the existence check can pass only if this run wrote the file.
			Files.deleteIfExists(Paths.get(REPORTS, name + ".xlsx"));
			// one CSV: its sheet gets the autofilter
			Result r = exec(List.of("java", "-cp", "Java/CNS.jar:Java/lib/*", "csvToExcel", "logfile=" + LOGS + "/csvToExcel.log",
					REPORTS + "/" + name + ".csv", "Data"));
			assertEquals(0, r.code(), r.out());
			assertTrue(Files.exists(Paths.get(REPORTS, name + ".xlsx")), name);
		}
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(REPORTS + "/crlf.xlsx"))) {
			XSSFSheet data = wb.getSheet("Data");
			assertEquals(2, data.getRow(0).getLastCellNum());
			assertEquals("Anna", data.getRow(1).getCell(0).getStringCellValue());
			assertEquals(2, data.getRow(1).getLastCellNum());
			assertEquals(12, data.getRow(1).getCell(1).getNumericCellValue());
		}
	}
}
