/*
 * Integration tests of MySQLStorage against the database that TaskdEnv connects to: the TaskQueue
 * table is created once from TaskQueue.sql and emptied before and after each test, and each test
 * adds rows through addTask and checks them through other Storage calls or direct SQL. The
 * InfoCollector and the IMMessage store are process-wide and never reset here, so checks on them
 * rely on entries being keyed by name.
 */
package mellevex.taskd;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mellevex.util.IMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MySQLStorageTest {
    private Storage storage;

    @BeforeClass
    public static void createTable() throws Exception {
        // Runs the whole script in one execute call on the shared connection, once for the class.
        try (InputStream in = MySQLStorage.class.getResourceAsStream("/TaskQueue.sql");
                Statement stmt = TaskdEnv.getDB().createStatement()) {
            stmt.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Running before and after each test means no test sees another's rows, and a fresh
     * MySQLStorage is made each time.
     */
    @Before
    @After
    public void emptyTable() throws Exception {
        try (Statement stmt = TaskdEnv.getDB().createStatement()) {
            stmt.executeUpdate("DELETE FROM TaskQueue");
        }
        storage = new MySQLStorage();
    }

    private void add(Queue queue, String name, String job, String taskid, String study, String script, int pri) {
        // Content is "key=<name>\n" so parsed task data can be matched to its task; peer is null
        // and relative priority is 0.
        assertTrue(storage.addTask(queue, name, "key=" + name + "\n", script, study, null, job, "sub", taskid, "Doe^John", "P1", "A1", pri, 0));
    }

    /** A queue's task names, sorted: without ordering by priority the storage gives them in no set order. */
    private List<String> names(Queue queue) {
        return Arrays.stream(storage.getTaskNamesFromQueue(queue)).sorted().toList();
    }

    private static int openStatements() throws Exception {
        // Connector/J's count of open statements on the shared connection; tests compare it before
        // and after a call to show that the call closes what it opens.
        return TaskdEnv.getDB().unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount();
    }

    @Test
    public void addedTaskIsReadBack() {
        add(Queue.SCHEDULED, "t1", "job", "1", "st", "s", 0);
        assertEquals("key=t1\n", storage.readTask(Queue.SCHEDULED, "t1"));
        // Another queue or an unknown name gives an empty string, not null.
        assertEquals("", storage.readTask(Queue.DELAY, "t1"));
        assertEquals("", storage.readTask(Queue.SCHEDULED, "none"));
    }

    @Test
    public void taskNameWithQuoteRoundTrips() {
        // A quote and a backslash in the name must survive writing, lookup, listing and reading
        // back.
        String name = "it's a \\ task";
        add(Queue.SCHEDULED, name, "job", "1", "st", "s", 0);
        assertTrue(storage.isTaskExists(Queue.SCHEDULED, name));
        assertEquals(List.of(name), names(Queue.SCHEDULED));
        assertEquals("key=" + name + "\n", storage.readTask(Queue.SCHEDULED, name));
    }

    @Test
    public void listsQueueAllOrLimitedByPriority() {
        add(Queue.SCHEDULED, "a", "job", "1", "st", "s", 30);
        add(Queue.SCHEDULED, "b", "job", "2", "st", "s", 10);
        add(Queue.SCHEDULED, "c", "job", "3", "st", "s", 20);
        add(Queue.DELAY, "d", "job", "4", "st", "s", 0);
        assertEquals(List.of("a", "b", "c"), names(Queue.SCHEDULED));
        // Limit 2 by priority takes the two lowest values, b with 10 then c with 20, and leaves
        // out a with 30; d is in another queue.
        assertEquals(List.of("b", "c"), Arrays.asList(storage.getTaskNamesFromQueue(Queue.SCHEDULED, 2, true)));
    }

    @Test
    public void taskExistsOnlyInItsQueue() {
        add(Queue.SCHEDULED, "t1", "job", "1", "st", "s", 0);
        assertTrue(storage.isTaskExists(Queue.SCHEDULED, "t1"));
        assertFalse(storage.isTaskExists(Queue.DELAY, "t1"));
    }

    @Test
    public void movesRenamesAndModifiesOneTask() {
        add(Queue.SCHEDULED, "t1", "job", "1", "st", "s", 0);
        assertTrue(storage.moveTask(Queue.SCHEDULED, "t1", Queue.DELAY, "t2"));
        assertEquals(List.of(), names(Queue.SCHEDULED));
        assertEquals(List.of("t2"), names(Queue.DELAY));
        // t1 is already gone from scheduled, so a second move fails.
        assertFalse(storage.moveTask(Queue.SCHEDULED, "t1", Queue.DELAY, "t3"));

        assertTrue(storage.renameTask("t2", "t3"));
        assertEquals(List.of("t3"), names(Queue.DELAY));
        // Renaming or modifying a name that is no longer present returns false.
        assertFalse(storage.renameTask("t2", "t4"));

        assertTrue(storage.modifyContent("t3", "new content"));
        assertEquals("new content", storage.readTask(Queue.DELAY, "t3"));
        assertFalse(storage.modifyContent("t2", "other"));
    }

    @Test
    public void deletesOneTask() {
        add(Queue.SCHEDULED, "t1", "job", "1", "st", "s", 0);
        // The right name in the wrong queue is not deleted.
        assertFalse(storage.deleteTask(Queue.DELAY, "t1"));
        assertTrue(storage.deleteTask(Queue.SCHEDULED, "t1"));
        assertFalse(storage.isTaskExists(Queue.SCHEDULED, "t1"));
    }

    @Test
    public void deletesJobTasksAllOneOrAllButListed() {
        add(Queue.SCHEDULED, "a", "job", "1", "st", "s", 0);
        add(Queue.SCHEDULED, "b", "job", "2", "st", "s", 0);
        add(Queue.SCHEDULED, "c", "job", "3", "st", "s", 0);
        add(Queue.SCHEDULED, "d", "job", "4", "st", "s", 0);
        add(Queue.SCHEDULED, "e", "other", "5", "st", "s", 0);
        assertTrue(storage.delete("job", "sub", "1", null));
        assertEquals(List.of("b", "c", "d", "e"), names(Queue.SCHEDULED));
        // Null subjob and task id widen the delete to the whole job, and the list '2' spares task
        // id 2, so c and d go while b stays, along with e of another job.
        assertTrue(storage.delete("job", null, null, "'2'"));
        assertEquals(List.of("b", "e"), names(Queue.SCHEDULED));
        assertTrue(storage.delete("job", null, null, null));
        assertEquals(List.of("e"), names(Queue.SCHEDULED));
    }

    @Test
    public void movesJobTasksFromListedQueues() {
        add(Queue.SCHEDULED, "a", "job", "1", "st", "s", 0);
        add(Queue.DELAY, "b", "job", "2", "st", "s", 0);
        add(Queue.FAILED, "c", "job", "3", "st", "s", 0);
        add(Queue.DELAY, "d", "other", "4", "st", "s", 0);
        // Only tasks of job in the listed queues move; c in failed and d of another job stay.
        assertTrue(storage.move("job", null, null, null, "'scheduled','delay'", Queue.SUSPENDED));
        assertEquals(List.of("a", "b"), names(Queue.SUSPENDED));
        assertEquals(List.of("c"), names(Queue.FAILED));
        assertEquals(List.of("d"), names(Queue.DELAY));
    }

    @Test
    public void changesRelativePriorityAndName() throws Exception {
        add(Queue.SCHEDULED, "job.sub.1.st.P0005.R0000.x", "job", "1", "st", "s", 5);
        add(Queue.SCHEDULED, "job.sub.2.st.P0005.R0000.x", "job", "2", "st", "s", 5);
        // Relative priority 3 is added to priority 5, giving TQPRI 8, and the R part of the name
        // becomes R0003 while P0005 stays; task 2 is untouched.
        assertTrue(storage.changeRelPri(3, "job", "sub", "1", "'scheduled'"));
        assertEquals(List.of("job.sub.1.st.P0005.R0003.x", "job.sub.2.st.P0005.R0000.x"), names(Queue.SCHEDULED));
        try (PreparedStatement stmt = TaskdEnv.getDB().prepareStatement("SELECT TQPRI, TQRELPRI FROM TaskQueue WHERE TQTASKID=?")) {
            stmt.setString(1, "1");
            try (ResultSet rs = stmt.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(8, rs.getInt("TQPRI"));
                assertEquals(3, rs.getInt("TQRELPRI"));
            }
        }
    }

    @Test
    public void logsWhereSimilarTaskStands() {
        add(Queue.DELAY, "t1", "job", "42", "st", "s", 0);
        List<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler sits on the root logger to catch records from any logger, and is removed in
        // finally so later tests don't feed the list.
        Logger.getLogger("").addHandler(handler);
        try {
            storage.logSimilarTaskInfo("42");
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        assertTrue(logged.toString(), logged.contains("similar task name:t1 queue:delay"));
    }

    @Test
    public void deletesStudyTasksButListed() throws Exception {
        add(Queue.SCHEDULED, "a", "job", "1", "st", "s", 0);
        add(Queue.FAILED, "b", "job", "2", "st", "s", 0);
        add(Queue.DELAY, "c", "job", "3", "st", "s", 0);
        add(Queue.DELAY, "d", "job", "4", "other", "s", 0);
        int open = openStatements();
        // Tasks a and b of study st go, c is spared by its task id 3, and d belongs to another
        // study, so 2 rows are deleted.
        assertEquals(2, storage.deleteByStudy("st", "'3'"));
        assertEquals("statements left open", open, openStatements());
        assertEquals(List.of("c", "d"), names(Queue.DELAY));
        assertEquals(1, storage.deleteByStudy("st", null));
    }

    @Test
    public void countsLiveTasksOfStudy() throws Exception {
        add(Queue.SCHEDULED, "a", "job", "1", "st", "convert", 0);
        add(Queue.DELAY, "b", "job", "2", "st", "send", 0);
        add(Queue.FUTURE, "c", "job", "3", "st", "send", 0);
        add(Queue.FAILED, "d", "job", "4", "st", "send", 0);
        add(Queue.SCHEDULED, "e", "job", "5", "other", "send", 0);
        int open = openStatements();
        // a, b and c count, while failed d and e of another study don't, so failed tasks are not
        // live.
        assertEquals(3, storage.liveTasksByStudy("st", null));
        assertEquals("statements left open", open, openStatements());
        // The filter names scripts: only b and c, both live, run send.
        assertEquals(2, storage.liveTasksByStudy("st", "'send'"));
    }

    @Test
    public void fillsInfoObjectsAndAlertsOnTooManySuspended() {
        add(Queue.FAILED, "f1", "job", "1", "st", "s", 0);
        add(Queue.SUSPENDED, "s1", "job", "2", "st", "s", 0);
        add(Queue.SUSPENDED, "s2", "job", "3", "st", "s", 0);
        add(Queue.SCHEDULED, "x1", "job", "4", "st", "s", 0);
        InfoCollector collector = Taskd.getInfoCollector();

        // Limit 1 is below the two suspended tasks, so only failed f1 is collected, and an alert
        // message reporting 2 is stored.
        assertTrue(storage.fillInfoObjects(1));
        assertEquals(List.of("f1"), collector.getTasks(Queue.FAILED).stream().map(TaskObject::getActFileName).toList());
        // Its data comes from the content key=f1.
        assertEquals("f1", collector.getTasks(Queue.FAILED).get(0).getData().getProperty("key"));
        assertEquals(List.of(), collector.getTasks(Queue.SUSPENDED));
        assertTrue(IMMessage.getMessage("taskd-suspended-gui").getLines().get(0).endsWith(": 2"));

        assertTrue(storage.fillInfoObjects(2));
        // The second fill adds f1 again, but the collector keys by name, so it still holds one
        // failed task.
        assertEquals(1, collector.getTasks(Queue.FAILED).size());
        assertEquals(List.of("s1", "s2"), collector.getTasks(Queue.SUSPENDED).stream().map(TaskObject::getActFileName).sorted().toList());
        assertEquals(List.of(), collector.getTasks(Queue.SCHEDULED));
        // With the count within the limit, the alert is deleted.
        assertNull(IMMessage.getMessage("taskd-suspended-gui"));
    }
}
