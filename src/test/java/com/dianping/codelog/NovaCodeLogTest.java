/*
 * Drives the code log through both storage paths against a local upload server reached through the
 * proxy properties. Records go in through NovaCodeLog, FileAppender or SqliteAppender; writes and
 * uploads finish on other threads, so checks poll with await. The tests pin down one line per
 * record, immediate posting of errors, newest-first queries and oldest-first batch uploads. They
 * also cover deletion of only what was sent, retention when a post fails, rotation limits, and how
 * file contents are joined.
 */
package com.dianping.codelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dianping.codelog.Appender.FileAppender;
import com.dianping.codelog.Appender.SqliteAppender;
import com.dianping.codelog.Utils.ConfigChecker;
import com.dianping.codelog.Utils.DBHelper;
import com.dianping.codelog.server.UploadServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * NovaCodeLog keeps its appenders for the whole JVM, so each test empties the log directory and
 * the table first. Uploads reach the stand-in endpoint through the JVM proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NovaCodeLogTest {
    private UploadServer server;
    private File dir;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Both properties are set before every test, which also undoes the port switch in
        // sqliteRowLoggedDuringUploadStays.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        NovaCodeLog.init(RuntimeEnvironment.getApplication(), new IExtraLogInfo() {
        });
        dir = new File(NovaCodeLog.getApplicationContext().getFilesDir(), "codelog_dir");
        for (File file : logFiles()) {
            // Asserting each delete fails the setup rather than leaking old records into the test.
            assertTrue(file.delete());
        }
        // Reopened after the deletion; rotationKeepsTheNewestFiles expects this to leave a file in
        // the directory.
        FileAppender.getInstance().open();
        db = new DBHelper(NovaCodeLog.getApplicationContext());
        // Long.MAX_VALUE as the bound empties the whole table.
        db.deleteLogsUpTo(Long.MAX_VALUE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fileRecordsAreQueriedAndUploaded() throws Exception {
        NovaCodeLog.i(NovaCodeLogTest.class, "first");
        // Waiting for each line before the next log fixes the line order; each record takes
        // exactly one line.
        await(() -> lines().size() == 1);
        NovaCodeLog.i(NovaCodeLogTest.class, "order", "second");
        await(() -> lines().size() == 2);
        NovaCodeLog.e(NovaCodeLogTest.class, "third");
        await(() -> lines().size() == 3);
        List<String> lines = lines();
        // With a tag argument the stored tag is the class name, "::", then the tag.
        assertTrue(lines.get(1).contains("\"tag\":\"com.dianping.codelog.NovaCodeLogTest::order\""));
        // Each line is a JSON object followed by a comma.
        assertTrue(lines.get(2).endsWith("},"));

        // Only the error is posted at once, as a one-element array; the info records wait for
        // uploadLog.
        JSONArray immediate = new JSONArray(server.posts.poll(10, TimeUnit.SECONDS));
        assertEquals(1, immediate.length());
        assertEquals("error", immediate.getJSONObject(0).getString("type"));
        assertEquals("third", immediate.getJSONObject(0).getString("message"));

        BlockingQueue<List<String>> queried = new LinkedBlockingQueue<>();
        NovaCodeLog.queryLogs(2, queried::add);
        // A count of 2 returns the last two lines, newest first.
        assertEquals(Arrays.asList(lines.get(2), lines.get(1)), queried.poll(10, TimeUnit.SECONDS));

        NovaCodeLog.uploadLog();
        JSONArray uploaded = new JSONArray(server.posts.poll(10, TimeUnit.SECONDS));
        // The batch holds all three records in write order.
        assertEquals(3, uploaded.length());
        assertEquals("first", uploaded.getJSONObject(0).getString("message"));
        assertEquals("info", uploaded.getJSONObject(1).getString("type"));
        // After the upload the directory must settle at two files.
        await(() -> logFiles().size() == 2);
    }

    @Test
    public void sqliteRowsAreUploadedThenDeleted() throws Exception {
        SqliteAppender appender = SqliteAppender.getInstance();
        appender.i(ConfigChecker.getInfoTag(), "tag", "stored");
        appender.e(ConfigChecker.getErrorTag(), "tag", "failed");
        // The error is posted at once yet also stored, so the table holds both rows.
        assertEquals("failed", new JSONArray(server.posts.poll(10, TimeUnit.SECONDS))
                .getJSONObject(0).getString("message"));
        assertEquals(2, db.getLogsUpTo(Long.MAX_VALUE).size());

        appender.uploadLog();
        JSONArray uploaded = new JSONArray(server.posts.poll(10, TimeUnit.SECONDS));
        assertEquals(2, uploaded.length());
        // Rows go out in insertion order.
        assertEquals("stored", uploaded.getJSONObject(0).getString("message"));
        assertEquals("error", uploaded.getJSONObject(1).getString("type"));
        // The wait allows deletion to finish after the server already has the post.
        await(() -> db.getLogsUpTo(Long.MAX_VALUE).isEmpty());
    }

    /** A row logged while its upload is on the way is not deleted with the rows that went. */
    @Test
    public void sqliteRowLoggedDuringUploadStays() throws Exception {
        MockWebServer slow = new MockWebServer();
        // A 2 s delay before the headers keeps the upload open while the next row is written.
        slow.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        slow.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyPort", String.valueOf(slow.getPort()));
        try {
            SqliteAppender appender = SqliteAppender.getInstance();
            appender.i(ConfigChecker.getInfoTag(), "tag", "sent");
            appender.uploadLog();
            // takeRequest returns once the body has arrived, so "sent" has gone out before "later"
            // is logged.
            assertTrue(slow.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("sent"));
            appender.i(ConfigChecker.getInfoTag(), "tag", "later");
            // Only the uploaded row may be deleted; "later" must be the one row left.
            await(() -> db.getLogsUpTo(Long.MAX_VALUE).size() == 1);
            assertEquals("later", db.getLogsUpTo(Long.MAX_VALUE).get(0).getString("message"));
        } finally {
            slow.shutdown();
        }
    }

    @Test
    public void uploadFailureKeepsTheRecords() throws Exception {
        // With the server stopped, both uploads fail.
        server.stop();
        NovaCodeLog.i(NovaCodeLogTest.class, "kept");
        SqliteAppender.getInstance().i(ConfigChecker.getInfoTag(), "tag", "kept");
        await(() -> lines().size() == 1);

        NovaCodeLog.uploadLog();
        SqliteAppender.getInstance().uploadLog();
        // Failures show only in the Android log, matched through ShadowLog by tag and exact
        // message.
        await(() -> logged("FileAppender", "post log fail.") && logged(DBHelper.TAG, "upload log fail."));
        // The failed uploads leave the file and the row in place.
        assertEquals(1, logFiles().size());
        assertEquals(1, db.getLogsUpTo(Long.MAX_VALUE).size());
    }

    @Test
    public void rotationKeepsTheNewestFiles() throws Exception {
        // The first file in path order, which rotation must prune.
        File first = logFiles().get(0);
        // Each record is 10240 'x' characters and 420 are logged, about 4.3 million characters in
        // all.
        char[] big = new char[10 * 1024];
        Arrays.fill(big, 'x');
        // Four files' worth: each rotation starts a file and prunes the oldest beyond the kept number.
        for (int i = 0; i < 4 * 105; i++) {
            NovaCodeLog.i(NovaCodeLogTest.class, new String(big));
        }
        // The writes and rotations run on the appender's pool: wait until no file changes for 3 s.
        String files = snapshot();
        // A change resets the count, so the loop needs a fresh run of unchanged checks after the
        // last change.
        for (int stable = 0; stable < 15; stable++) {
            Thread.sleep(200);
            if (!files.equals(snapshot())) {
                files = snapshot();
                stable = 0;
            }
        }
        assertFalse(first.exists());
        // The directory must end with exactly the configured number of files.
        assertEquals(ConfigChecker.getInstance().getFileNum(), logFiles().size());
    }

    @Test
    public void codeLogJoinsFilesOldestFirstAndWrapsTrailingComma() throws Exception {
        File older = new File(dir, "1.txt");
        Files.write(older.toPath(), "{\"a\":1},\n".getBytes());
        // Last-modified times of 1000 and 2000 ms make 1.txt the older file, whose record must
        // come first.
        assertTrue(older.setLastModified(1000));
        File newer = new File(dir, "2.txt");
        Files.write(newer.toPath(), "{\"b\":2},\n".getBytes());
        assertTrue(newer.setLastModified(2000));
        // Lines are joined without newlines; a trailing comma is dropped and the text wrapped in
        // brackets, which gives a JSON array.
        assertEquals("[{\"a\":1},{\"b\":2}]", FileAppender.getInstance().getCodeLog());

        Files.write(newer.toPath(), "{\"b\":2}\n".getBytes());
        // Without the trailing comma the joined text comes back with no brackets.
        assertEquals("{\"a\":1},{\"b\":2}", FileAppender.getInstance().getCodeLog());
    }

    private List<File> logFiles() {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory is missing, which counts as no files.
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        // A null comparator sorts by File's natural order, the path compared as text, so file
        // order is repeatable.
        list.sort(null);
        return list;
    }

    private String snapshot() {
        StringBuilder sb = new StringBuilder();
        for (File file : logFiles()) {
            // Lists the name and length of each file, so any write, rotation or deletion changes
            // the text.
            sb.append(file.getName()).append(' ').append(file.length()).append('\n');
        }
        return sb.toString();
    }

    private List<String> lines() throws Exception {
        List<String> lines = new ArrayList<>();
        for (File file : logFiles()) {
            lines.addAll(Files.readAllLines(file.toPath()));
        }
        return lines;
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * Polls every 50 ms and fails with "timed out" after 20 s.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
