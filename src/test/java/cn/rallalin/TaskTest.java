/*
 * Tests Task and TaskController run as child processes against queue_task rows. queue inserts a
 * row and returns its id, and state reads back the status and whether start and end are set. A
 * task type with no program must end as partial, with Task exiting 2, while the other tasks
 * complete.
 */
package cn.rallalin;

import static cn.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Task and TaskController: running queued tasks and marking them. */
class TaskTest {

	@BeforeEach
	void clean() {
		reset();
	}

	/** Queues a task and returns its id. */
	static int queue(int type, String system, String params) {
		sql("INSERT INTO queue_task (`type`, `user`, `system`, client, params, attributes) VALUES (?, 'TESTER', ?, ?, ?, '{}')",
				type, system, CLIENT, params);
		return lastId();
	}

	/** @return status, and whether start and end are set. */
	static List<String> state(int id) {
		return rows("SELECT `status`, `start` IS NOT NULL, `end` IS NOT NULL FROM queue_task WHERE id = ?", id).get(0);
	}

	@Test
	void controllerRunsEveryQueuedTaskAndEnds() {
		// Three kinds of task: one run in process, one run as a child for system "---", and one
		// whose type has no program.
		int inProcess = queue(TaskType.APM_SCHEDULER, SYSTEM, "{}");
		int child = queue(TaskType.UM_DASHBOARD, "---", "{}");
		int noProgram = queue(TaskType.CN_DATACLEANER, SYSTEM, "{}");

		// Only the first id is passed, yet every queued task must end with both timestamps set.
		Result r = run("cn.rallalin.TaskController", "taskid=" + inProcess);

		assertEquals(0, r.code(), r.out());
		assertEquals(List.of(Task.STATUS_COMPLETE + "", "1", "1"), state(inProcess));
		assertEquals(List.of(Task.STATUS_COMPLETE + "", "1", "1"), state(child));
		assertEquals(List.of(Task.STATUS_PARTIAL + "", "1", "1"), state(noProgram));
	}

	@Test
	void taskExitsWithTheResultOfItsProgram() {
		int child = queue(TaskType.UM_DASHBOARD, "---", "{}");
		int noProgram = queue(TaskType.AC_DASHBOARD_USERREPORT, SYSTEM, "{}");

		assertEquals(0, run("cn.rallalin.Task", "taskid=" + child).code());
		// Exit code 2 for a task that ends partial, 0 for a complete one.
		assertEquals(2, run("cn.rallalin.Task", "taskid=" + noProgram).code());
		assertEquals(List.of(Task.STATUS_COMPLETE + "", "1", "1"), state(child));
		assertEquals(List.of(Task.STATUS_PARTIAL + "", "1", "1"), state(noProgram));
	}

	@Test
	void childThatWritesMuchToStandardErrorEnds() {
		// the JVM log (over 100 KB) fills the stderr pipe before the child closes its stdout
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(120), () -> TaskHandler.executeJVM("-Xlog:all=info,class+load=debug:stderr -version")));
	}
}
