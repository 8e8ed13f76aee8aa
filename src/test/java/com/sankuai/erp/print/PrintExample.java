/*
 * Runs the print library's public flow end to end on Robolectric and prints the outcomes to
 * standard output, with no assertions. It initialises the proxy, sets a delete strategy, a status
 * listener and a job callback, and then sends two batches of jobs. One batch goes to an
 * unreachable printer, which is later moved to the reachable host. The fixed sleeps give the
 * scheduler threads time to send jobs and report status before the next step. release comes last.
 */
package com.sankuai.erp.print;

import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.schedule.PrintJobCallback;
import com.sankuai.erp.print.schedule.TimingJobDeleteStrategy;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * README example, run on Robolectric as the Android host: mvn -q test -Dtest=PrintExample
 * It needs the stand-in print server (com.sankuai.erp.print.server.PrintServer) on 127.0.0.1:9103.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintExample {

    @Test
    public void run() throws Exception {
        PrintManagerProxy print = PrintManagerProxy.getInstance();
        print.init();
        // The overridden deleteExpiredPrintJob does nothing, so this strategy never removes
        // expired jobs on its own.
        print.setJobDeleteStrategy(new TimingJobDeleteStrategy() {
            @Override
            protected void deleteExpiredPrintJob() {
            }
        });
        // The listener receives status changes, while the callback below receives success or error
        // per job; the two are registered separately.
        print.setPrintJobStatusListener((jobId, status) -> System.out.println("listener: " + jobId + " " + status));
        PrintManager.getInstance().registerPrintJobCallback(new PrintJobCallback() {
            @Override
            public void onSuccess(String jobId) {
                System.out.println("callback: onSuccess " + jobId);
            }

            @Override
            public void onError(String jobId, int errorCode, String errorReason) {
                System.out.println("callback: onError " + jobId + " " + errorCode + " " + errorReason);
            }
        });
        // Two jobs for the printer at 127.0.0.1: both reach the server and are DONE.
        print.addPrintJob(new ArrayList<>(Arrays.asList(
                job("printer-1", "127.0.0.1", "job-1"), job("printer-1", "127.0.0.1", "job-2"))));
        // Gives both jobs time to reach the server and report DONE before the next batch is added.
        Thread.sleep(8000);
        // printer-2 is first at an address where no server listens: its jobs wait, and job-5 is deleted.
        print.addPrintJob(new ArrayList<>(Arrays.asList(job("printer-2", "127.0.0.2", "job-3"),
                job("printer-2", "127.0.0.2", "job-4"), job("printer-2", "127.0.0.2", "job-5"))));
        Thread.sleep(1000);
        // Deleted while printer-2 is still unreachable, so job-5 is never sent.
        print.deletePrintJob("printer-2", "shop-1", Collections.singletonList("job-5"));
        // Moving printer-2 to the host where the server listens lets job-3 and job-4 go out; the
        // 12 s wait lets them finish before release.
        print.setAgentPrinterIp("printer-2", "127.0.0.1");
        Thread.sleep(12000);
        print.release();
    }

    private static PrintJobBean job(String deviceId, String ip, String jobId) {
        PrintJobBean job = new PrintJobBean();
        job.setAgentPrinterType(PrintConstants.AGENT_PRINTER_TYPE_SOCKET);
        job.setDeviceId(deviceId);
        job.setIp(ip);
        job.setPuid("shop-1");
        job.setJobId(jobId);
        job.setData("receipt " + jobId);
        // Stamped with the current time, so the job is not older than the delete strategy's
        // maximum job time.
        job.setTimestamp(System.currentTimeMillis());
        return job;
    }
}
