/*
 * Drives PrintManagerProxy against a PrintServer started once for the whole class. Every test
 * shares the singleton proxy, the server and two static maps. The status listener fills one map
 * and the success callback fills the other. Each test uses its own device and job ids, so entries
 * left by earlier tests cannot satisfy its checks. waitFor polls a condition for up to 30 seconds.
 * Tests that change server or proxy settings put them back in finally, so later tests run under
 * the defaults.
 */
package com.sankuai.erp.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.context.PrintContext;
import com.sankuai.erp.print.exception.ExceptionCode;
import com.sankuai.erp.print.exception.PrintScheduleException;
import com.sankuai.erp.print.schedule.PrintJobCallback;
import com.sankuai.erp.print.schedule.PrintJobStatus;
import com.sankuai.erp.print.schedule.TimingJobDeleteStrategy;
import com.sankuai.erp.print.server.PrintServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintManagerProxyTest {

    private static PrintServer sServer;
    private static final PrintManagerProxy PRINT = PrintManagerProxy.getInstance();
    /**
     * Each job id maps to the latest status the listener reported for it.
     */
    private static final Map<String, PrintJobStatus> STATUSES = new ConcurrentHashMap<>();
    /**
     * Only onSuccess writes here; a status learned by polling reaches STATUSES but not this map.
     */
    private static final Map<String, Boolean> SUCCESSES = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServerAndInit() {
        sServer = new PrintServer("127.0.0.1", 9103);
        sServer.start();
        init();
    }

    /**
     * Called again after release by initAfterReleaseSchedulesAgain, so it must redo the whole
     * setup, including the 30-minute maximum job time.
     */
    private static void init() {
        PRINT.init();
        PRINT.setJobDeleteStrategy(strategy(30 * 60 * 1000));
        PRINT.setPrintJobStatusListener(STATUSES::put);
        PrintManager.getInstance().registerPrintJobCallback(new PrintJobCallback() {
            @Override
            public void onSuccess(String jobId) {
                SUCCESSES.put(jobId, true);
            }

            @Override
            public void onError(String jobId, int errorCode, String errorReason) {
            }
        });
    }

    @AfterClass
    public static void releaseStopsThreadsAndStopServer() throws Exception {
        try {
            PRINT.release();
            // Waits until no live thread has a frame in the schedule package, showing that release
            // ends the scheduler threads.
            waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.getClassName().startsWith("com.sankuai.erp.print.schedule.")));
        } finally {
            // In finally, so the port is freed even when the wait times out.
            sServer.stop();
        }
    }

    @Test
    public void addedJobsReachServerAndReportDone() throws Exception {
        PRINT.addPrintJob(jobs(job("p-add", "add-1", 0), job("p-add", "add-2", 0)));
        waitFor(() -> SUCCESSES.containsKey("add-1") && SUCCESSES.containsKey("add-2"));
        waitFor(() -> STATUSES.get("add-1") == PrintJobStatus.DONE && STATUSES.get("add-2") == PrintJobStatus.DONE);
        assertTrue(sServer.printedJobIds.containsAll(Arrays.asList("add-1", "add-2")));
    }

    @Test
    public void initAfterReleaseSchedulesAgain() throws Exception {
        // A release followed by a fresh init must leave the proxy able to schedule and report jobs
        // again.
        PRINT.release();
        init();
        PRINT.addPrintJob(jobs(job("p-again", "again", 0)));
        waitFor(() -> SUCCESSES.containsKey("again") && STATUSES.get("again") == PrintJobStatus.DONE);
    }

    @Test
    public void deletedJobIsNotSentAndMovedPrinterKeepsReporting() throws Exception {
        // No server listens on 127.0.0.2, so the jobs wait there until the printer moves.
        List<PrintJobBean> jobs = jobs(job("p-move", "move-1", 0), job("p-move", "move-2", 0),
                job("p-move", "move-3", 0), job("p-move", "move-4", 0));
        // No server listens on the new host, so the jobs wait. That gives the delete below time to
        // remove move-3 before the printer is moved to the host where the server is.
        jobs.forEach(job -> job.setIp("127.0.0.2"));
        PRINT.addPrintJob(jobs);
        PRINT.deletePrintJob("p-move", "shop", Collections.singletonList("move-3"));
        PRINT.setAgentPrinterIp("p-move", "127.0.0.1");
        waitFor(() -> SUCCESSES.keySet().containsAll(Arrays.asList("move-1", "move-2", "move-4")));
        assertFalse(sServer.printedJobIds.contains("move-3"));
    }

    @Test
    public void jobsWithoutPuidAreDroppedAndUnknownPrinterTypeThrows() throws Exception {
        PrintJobBean noPuid = job("p-aidl", "no-puid", 0);
        // A job with an empty puid is removed from the caller's list rather than rejected, so
        // nothing is thrown and the list ends empty.
        noPuid.setPuid("");
        noPuid.setAgentPrinterType(PrintConstants.AGENT_PRINTER_TYPE_AIDL);
        List<PrintJobBean> jobs = jobs(noPuid);
        PRINT.addPrintJob(jobs);
        assertTrue(jobs.isEmpty());

        noPuid.setPuid("shop");
        try {
            // With a puid set, the job passes that check. Its AIDL printer type then raises a
            // PrintScheduleException with code SCHEDULE_EXCEPTION.
            PRINT.addPrintJob(jobs(noPuid));
            fail();
        } catch (PrintScheduleException e) {
            assertEquals(ExceptionCode.SCHEDULE_EXCEPTION, e.getExceptionCode());
        }
    }

    @Test
    public void scheduleSizeOnlyFromOneToTen() {
        // Sizes 0 and 11 are rejected and leave the size at 1, while both bounds, 10 and 1, are
        // accepted. Ending on 1 leaves the default for other tests.
        assertFalse(PRINT.setScheduleSize(0));
        assertFalse(PRINT.setScheduleSize(11));
        assertEquals(1, PrintContext.getInstance().getScheduleSize());
        assertTrue(PRINT.setScheduleSize(10));
        assertTrue(PRINT.setScheduleSize(1));
    }

    @Test
    public void jobOlderThanMaxJobTimeIsNotSent() throws Exception {
        // A maximum job time of 5000 ms: "old" is dated 60000 ms back and is not sent. A status
        // for "fresh", added after it on the same printer, shows that "old" has been dealt with.
        PRINT.setJobDeleteStrategy(strategy(5000));
        try {
            PRINT.addPrintJob(jobs(job("p-old", "old", 60000), job("p-old", "fresh", 0)));
            waitFor(() -> STATUSES.containsKey("fresh"));
            assertFalse(sServer.printedJobIds.contains("old"));
        } finally {
            PRINT.setJobDeleteStrategy(strategy(30 * 60 * 1000));
        }
    }

    @Test
    public void statusIsPolledWhenNoPushArrives() throws Exception {
        // With status pushes off, the proxy learns DONE only by polling. The polled status reaches
        // the listener but never the success callback.
        sServer.pushStatus = false;
        try {
            PRINT.addPrintJob(jobs(job("p-poll", "poll", 0)));
            waitFor(() -> STATUSES.get("poll") == PrintJobStatus.DONE);
            assertFalse(SUCCESSES.containsKey("poll"));
        } finally {
            sServer.pushStatus = true;
        }
    }

    @Test
    public void repeatedJobIdIsNotAddedAgain() throws Exception {
        PRINT.addPrintJob(jobs(job("p-repeat", "repeat", 0)));
        waitFor(() -> STATUSES.containsKey("repeat"));
        // The second batch repeats an id that was already added. A status for after-repeat shows
        // the batch was processed, and the server still printed "repeat" only once.
        PRINT.addPrintJob(jobs(job("p-repeat", "repeat", 0), job("p-repeat", "after-repeat", 0)));
        waitFor(() -> STATUSES.containsKey("after-repeat"));
        assertEquals(1, Collections.frequency(sServer.printedJobIds, "repeat"));
    }

    /** A job the printer is still printing is sent again once a timeout, not on every check. */
    @Test
    public void unfinishedJobIsResentOncePerTimeout() throws Exception {
        // The server leaves "slow" unfinished, so the proxy keeps treating it as in processing.
        // The 2500 ms sleep lets a resend timeout pass. The eight later jobs each trigger a check;
        // at most three prints in total means resends follow the timeout, not the check count.
        sServer.unfinishedJobIds.add("slow");
        PRINT.setScheduleSize(10);
        try {
            PRINT.addPrintJob(jobs(job("p-slow", "slow", 0)));
            waitFor(() -> sServer.printedJobIds.contains("slow"));
            Thread.sleep(2500);
            // Each job taken runs a check of the jobs in processing.
            for (int i = 0; i < 8; i++) {
                PRINT.addPrintJob(jobs(job("p-slow", "next-" + i, 0)));
                Thread.sleep(50);
            }
            waitFor(() -> STATUSES.containsKey("next-7"));
            assertTrue(Collections.frequency(sServer.printedJobIds, "slow") <= 3);
        } finally {
            PRINT.setScheduleSize(1);
            // Deleting "slow" keeps it from being resent while later tests run.
            PRINT.deletePrintJob("p-slow", "shop", Collections.singletonList("slow"));
        }
    }

    private static TimingJobDeleteStrategy strategy(int maxJobTime) {
        return new TimingJobDeleteStrategy(maxJobTime) {
            @Override
            protected void deleteExpiredPrintJob() {
            }
        };
    }

    /**
     * The age is subtracted from the current time, so the job looks that many milliseconds old;
     * age 0 means it is fresh.
     */
    private static PrintJobBean job(String deviceId, String jobId, long age) {
        PrintJobBean job = new PrintJobBean();
        job.setAgentPrinterType(PrintConstants.AGENT_PRINTER_TYPE_SOCKET);
        job.setDeviceId(deviceId);
        job.setIp("127.0.0.1");
        job.setPuid("shop");
        job.setJobId(jobId);
        job.setData("receipt " + jobId);
        job.setTimestamp(System.currentTimeMillis() - age);
        return job;
    }

    /**
     * A mutable copy, because addPrintJob can remove entries from the list it is given, as the
     * puid test shows.
     */
    private static List<PrintJobBean> jobs(PrintJobBean... jobs) {
        return new ArrayList<>(Arrays.asList(jobs));
    }

    /**
     * Checks every 100 ms and fails with "timed out" once 30000 ms have passed without the
     * condition holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
