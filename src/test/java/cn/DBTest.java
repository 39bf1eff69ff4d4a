/*
 * Tests DB's helpers against the test database. A failing query must give the helper's error value
 * (null, -1 or an empty array) instead of throwing, and must not break a result set that was
 * opened earlier. Closing a result set must also close its statement, and concurrent callers must
 * each get their own pooled connection.
 */
package cn;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DB, the shared database access of every job. */
class DBTest {
	/**
	 * Names a table that reset never creates, so every query on it fails.
	 */
	private static final String MISSING = "SELECT id FROM t20_missing";

	@BeforeEach
	void clean() {
		reset();
	}

	@Test
	void isTableFindsNameWithApostrophe() {
		// The backquoted name keeps the apostrophe. isTable must match this name exactly and must
		// not match a similar name.
		sql("CREATE TABLE `t20_o'brien` (id INT)");
		assertTrue(DB.isTable("t20_o'brien"));
		assertFalse(DB.isTable("t20_d'arcy"));
	}

	@Test
	void failedGetDataLeavesEarlierRowsAlone() throws Exception {
		// Opened before the failing calls and only read after them, to show that their error
		// handling leaves this cursor usable.
		ResultSet open = DB.getData("SELECT 1 UNION SELECT 2 UNION SELECT 3");
		assertNull(DB.getOne(MISSING));
		assertEquals(-1, DB.getCount(MISSING));
		assertTrue(open.next());
		assertEquals(1, open.getInt(1));
	}

	@Test
	void failedGetDataWithSizeGivesNoEarlierRows() throws Exception {
		ResultSet open = DB.getDataWithSize("SELECT 1 UNION SELECT 2");
		assertArrayEquals(new int[0], DB.getOneNumberColumn(MISSING));
		assertTrue(open.next());
	}

	@Test
	void preparedHelpersGiveErrorValueOnFailedQuery() {
		// The scalar subquery returns two rows, so executing the statement fails and every helper
		// below takes its error path.
		PreparedStatement ps = DB.prepareStatement("SELECT (SELECT 1 UNION SELECT 2)");
		assertEquals(-1, DB.preparedStatementGetCount(ps));
		assertNull(DB.preparedStatementGetOne(ps));
		assertNull(DB.preparedStatementGetDate(ps));
		assertArrayEquals(new String[0], DB.preparedStatementGetOneTextColumn(ps));
		assertArrayEquals(new int[0], DB.preparedStatementGetOneIntColumn(ps));
	}

	@Test
	void statementClosesWithItsResultSet() throws Exception {
		for (ResultSet rs : new ResultSet[] { DB.getData("SELECT 1"), DB.getDataWithSize("SELECT 1") }) {
			Statement st = rs.getStatement();
			rs.close();
			assertTrue(st.isClosed());
		}
	}

	@Test
	void threadsGetDistinctPooledConnections() throws Exception {
		List<Connection> got = Collections.synchronizedList(new ArrayList<Connection>());
		// start releases all threads at once so that their requests overlap; done waits for one
		// countdown per thread.
		CountDownLatch start = new CountDownLatch(1), done = new CountDownLatch(DB.getMaxConnections());
		for (int i = 0; i < DB.getMaxConnections(); i++)
			new Thread(() -> {
				try {
					start.await();
					got.add(DB.getNewConnection());
				} catch (InterruptedException e) {
				} finally {
					// Counting down in finally lets the main thread's await return even when a
					// thread was interrupted.
					done.countDown();
				}
			}).start();
		start.countDown();
		done.await();
		// Nulls from failed requests are dropped and repeats collapse, so the count reaches the
		// maximum only if every thread got its own connection.
		assertEquals(DB.getMaxConnections(), got.stream().filter(Objects::nonNull).distinct().count());
	}
}
