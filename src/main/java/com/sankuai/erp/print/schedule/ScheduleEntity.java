/*
 * Feeds one printer's jobs to an AbstractAgentPrinter on a dedicated spooling thread and tracks
 * each sent job until it is seen as done. Jobs wait in the unbounded mJobQueue. schedule moves
 * them one at a time into mProcessingJobs, whose capacity caps how many are in flight, and sends
 * each one. A job leaves mProcessingJobs on a success callback for its id, on a DONE result from a
 * status poll after SCHEDULE_TIMEOUT, or through deletePrintJob. Other poll results keep or resend
 * it, and each DONE is reported to the listener.
 */
package com.sankuai.erp.print.schedule;

import com.sankuai.erp.print.PrintManager;
import com.sankuai.erp.print.access.AbstractAgentPrinter;
import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.context.PrintContext;
import com.sankuai.erp.print.exception.PrintRuntimeException;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.util.StringUtils;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度实体类
 *
 */
public class ScheduleEntity {

    private static final String TAG = "ScheduleEntity";
    private LinkedBlockingQueue<PrintJobBean> mJobQueue = new LinkedBlockingQueue<PrintJobBean>();
    /**
     * Capacity is read once from PrintContext at construction; while it is full, schedule keeps
     * waiting until a completion frees a slot.
     */
    private BlockingQueue<PrintJobBean> mProcessingJobs = new LinkedBlockingQueue<PrintJobBean>(PrintContext.getInstance().getScheduleSize());
    private AbstractAgentPrinter mAgentPrinter;
    private SpoolingThread mSpoolingThread;
    /**
     * volatile because stop writes it from another thread while the spooling thread reads it.
     */
    private volatile boolean mQuit = false;
    private PrintJobStatusListener mPrintJobStatusListener;
    /**
     * Serves as the two-second poll and offer wait, and times 1000 as the 2,000 ms age after which
     * a sent job's status is queried.
     */
    private static final int SCHEDULE_TIMEOUT = 2; // 2 seconds

    public ScheduleEntity(AbstractAgentPrinter agentPrinter, PrintJobStatusListener listener) {
        mAgentPrinter = agentPrinter;
        mPrintJobStatusListener = listener;
        // Registered with the PrintManager singleton; it matches only ids in this entity's
        // processing queue and runs on whatever thread reports success.
        PrintManager.getInstance().registerPrintJobCallback(new PrintJobCallback() {
            @Override
            public void onSuccess(String jobId) {
                Iterator<PrintJobBean> iterator = mProcessingJobs.iterator();
                while (iterator.hasNext()) {
                    PrintJobBean printJobBean = iterator.next();
                    if (StringUtils.safeEquals(jobId, printJobBean.getJobId())) {
                        handlePrintJobSuccess(iterator, printJobBean);
                    }
                }

            }

            @Override
            public void onError(String jobId, int errorCode, String errorReason) {

            }
        });
        mSpoolingThread = new SpoolingThread();
        mSpoolingThread.setName(toString());
        mSpoolingThread.start();
    }

    /**
     * Drops a job whose status is already DONE; duplicate ids are not checked here because
     * PrintJobManager's cache does that.
     */
    void addJob(PrintJobBean job) {
        if (isJobDone(job)) {
            return;
        }
        mJobQueue.add(job);
    }

    /**
     * Removes every match from both queues; a job already sent to the printer is just no longer
     * tracked.
     */
    void deletePrintJob(String jobId) {
        Iterator<PrintJobBean> it = mJobQueue.iterator();
        while (it.hasNext()) {
            if (StringUtils.safeEquals(jobId, it.next().getJobId())) {
                it.remove();
            }
        }

        Iterator<PrintJobBean> printJobBeanIterator = mProcessingJobs.iterator();
        while (printJobBeanIterator.hasNext()) {
            if (StringUtils.safeEquals(jobId, printJobBeanIterator.next().getJobId())) {
                printJobBeanIterator.remove();
            }
        }
    }

    /**
     * The thread is not interrupted: it exits once schedule sees mQuit, within one two-second
     * wait.
     */
    void stop() {
        mQuit = true;
        mSpoolingThread = null;
    }

    private void schedule() {
        PrintJobBean job = null;
        try {
            while (job == null) {
                // Each two-second poll is followed by a quit check and a timeout check, so sent
                // jobs are polled even when nothing new arrives; a job taken just as mQuit is set
                // is dropped.
                job = mJobQueue.poll(SCHEDULE_TIMEOUT, TimeUnit.SECONDS);
                if (mQuit) {
                    return;
                }
                checkTimeout();
            }
            // Jobs older than PrintContext's max job time are dropped without being sent or
            // reported; with 1,800,000 ms, a job whose timestamp is 31 minutes old is discarded.
            if (System.currentTimeMillis() - job.getTimestamp() > PrintContext.getInstance().getMaxJobTime()) {
                return;
            }
            while (true) {
                // While the queue is full, checkTimeout runs every two seconds, so DONE results
                // can free a slot.
                if (mProcessingJobs.offer(job, SCHEDULE_TIMEOUT, TimeUnit.SECONDS)) {
                    break;
                } else {
                    if (mQuit) {
                        return;
                    } else {
                        checkTimeout();
                    }
                }
            }
            sendPrintJob(job);
            // update schedule time.
            job.setScheduleTime(System.currentTimeMillis());
        } catch (InterruptedException e) {
            // An interrupt abandons any job polled but not yet sent; the spooling loop then calls
            // schedule again.
            PRTLog.e(TAG, "Print job schedule interrupt.", e);
        }
    }

    private void sendPrintJob(final PrintJobBean job) {
        // A resent job waits SCHEDULE_TIMEOUT again before its next status check.
        job.setScheduleTime(System.currentTimeMillis());
        try {
            // No callback is passed here; completion arrives through the PrintManager callback or
            // the status poll.
            mAgentPrinter.addJob(PrintJobType.fromCode(job.getJobType()), job, null);
        } catch (PrintRuntimeException pe) {
            // 1. print job parse exception
            PRTLog.e(TAG, "Send Print Job exception", pe);
        }
    }

    private void checkTimeout() {
        Iterator<PrintJobBean> iterator = mProcessingJobs.iterator();
        while (iterator.hasNext()) {
            PrintJobBean job = iterator.next();
            // scheduleTime is the last send, so a job is checked at most once per timeout.
            if (System.currentTimeMillis() - job.getScheduleTime() > SCHEDULE_TIMEOUT * 1000) {
                processJobScheduleTimeout(iterator, job);
            }
        }
    }

    private void processJobScheduleTimeout(Iterator<PrintJobBean> iterator, PrintJobBean job) {
        try {
            // Codes fromCode does not know map to WAITING, so they leave the job untouched.
            int statusCode = mAgentPrinter.getPrintJobStatus(job.getJobId());
            // WAITING, INIT and PRINTER_NOT_EXIST leave the job in place. FAULT, JOB_NOT_EXISTS
            // and the other codes resend it without removing it, restarting its timeout.
            switch (PrintJobStatus.fromCode(statusCode)) {
                case WAITING:
                case PRINTER_NOT_EXIST:
                case INIT:
                    // do nothing.
                    break;
                case DONE:
                    handlePrintJobSuccess(iterator, job);
                    break;
                case JOB_NOT_EXISTS:
                    handlePrintJobNotExist(iterator, job);
                    break;
                case FAULT:
                    handlePrintJobError(iterator, job);
                    break;
                default:
                    handlePrintJobDefault(iterator, job);
                    break;
            }
        } catch (PrintRuntimeException pe) {
            // On an exception the job keeps its old scheduleTime, so each later checkTimeout
            // queries it again.
            PRTLog.e(TAG, "ScheduleEntity -> Process print job timeout exception", pe);
        }
    }

    private void handlePrintJobDefault(Iterator<PrintJobBean> iterator, PrintJobBean job) {
        // print job travel into this method, maybe you choose to resend it.
        sendPrintJob(job);
    }

    /**
     * Marks the job DONE and reports it before removing it; the spooling thread and the callback
     * thread both reach this, hence the guarded remove.
     */
    private void handlePrintJobSuccess(Iterator<PrintJobBean> iterator, PrintJobBean job) {
        job.setStatus(PrintJobStatus.DONE.getCode());
        mPrintJobStatusListener.onPrintJobStatusChange(job.getJobId(), PrintJobStatus.fromCode(job.getStatus()));
        // maybe you don't know - Async operation in ConcurrentQueue may lead to IllegalStateException,
        // so we have to try/catch here.
        try {
            iterator.remove();
        } catch (IllegalStateException ise) {
            PRTLog.i(TAG, "async remove print job in processing queue");
        }
    }

    private void handlePrintJobError(Iterator<PrintJobBean> iterator, PrintJobBean job) {
        // print job travel into this method, maybe you choose to resend it.
        sendPrintJob(job);
    }

    private void handlePrintJobNotExist(Iterator<PrintJobBean> iterator, PrintJobBean job) {
        // print job travel into this method, maybe you choose to resend it.
        sendPrintJob(job);
    }

    /**
     * Compares against DONE's code, 5.
     */
    private boolean isJobDone(PrintJobBean job) {
        return job.getStatus() == PrintJobStatus.DONE.getCode();
    }

    // 打印任务调度任务(后台线程任务)，负责打印任务的调度(schedule)
    class SpoolingThread extends Thread {
        /**
         * A PrintRuntimeException is logged and the loop goes on; any other exception ends the
         * thread.
         */
        @Override
        public void run() {
            while (!mQuit) {
                try {
                    schedule();
                } catch (PrintRuntimeException pe) {
                    PRTLog.e(TAG, "ScheduleEntity -> schedule exception", pe);
                }
            }
        }
    }
}
