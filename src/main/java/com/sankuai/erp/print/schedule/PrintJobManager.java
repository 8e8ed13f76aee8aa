/*
 * Routes print jobs to one ScheduleEntity per deviceId and puid pair and passes their status
 * changes to an outside listener. checkScheduleEntity must create a pair's entity before
 * addPrintJob can place that pair's jobs. addPrintJob records each placed job id in cachedJobList
 * so the same id is not scheduled twice, and deletePrintJob removes it from both the entity and
 * that cache. init starts a sweeper that ages out cache entries and a single notify thread, which
 * delivers the changes queued by onPrintJobStatusChange. release stops the strategy, both threads
 * and every entity.
 */
package com.sankuai.erp.print.schedule;

import com.sankuai.erp.print.access.AbstractAgentPrinter;
import com.sankuai.erp.print.access.AgentPrinterFactory;
import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.exception.ExceptionCode;
import com.sankuai.erp.print.exception.PrintRuntimeException;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.util.PrintUtils;
import com.sankuai.erp.print.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * 能力提供方任务调度管理-负责打印任务的管理：调度系统的核心类
 *
 */
public class PrintJobManager implements PrintJobStatusListener {
    private static final String TAG = "PrintJobManager";

    /*调度核心类*/
    private Map<String, ScheduleEntity> mScheduleEntities = new HashMap<>();
    /*打印任务缓存删除*/
    private static final int MAX_JOB_CACHE_TIME = 30 * 60 * 1000;

    /**
     * Maps a job id to the job's own timestamp, not the time it was cached; a ConcurrentHashMap
     * because the sweeper thread removes entries while callers add and delete.
     */
    private ConcurrentHashMap<String, Long> cachedJobList = new ConcurrentHashMap<>();

    private ScheduledExecutorService mExecutorService;
    /*缓存清理编码方法*/
    private JobDeleteStrategy mJobDeleteStrategy;

    /*打印任务状态变化回调*/
    private PrintJobStatusListener mPrintJobStatusListener;
    private ExecutorService mJobStatusNotifyService;
    /**
     * Unbounded, so put in onPrintJobStatusChange never waits for space; the notify thread drains
     * it in arrival order.
     */
    private BlockingQueue<PrintJobStatusTO> mJobsToNotify = new LinkedBlockingQueue<>();

    private boolean mQuit;

    public void init() {
        mQuit = false;
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first sweep runs after 60,000 ms, then each later sweep 1,800,000 ms after the
        // previous one ends. Example: a job with timestamp t seen by a sweep at t+29min is kept,
        // and the next sweep at about t+59min removes it, so an entry can stay almost an hour.
        mExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, Long>> iterator = cachedJobList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> entry = iterator.next();
                    if (System.currentTimeMillis() - entry.getValue() > MAX_JOB_CACHE_TIME) {
                        iterator.remove();
                    }
                }
            }
        }, TimeUnit.MINUTES.toMillis(1), MAX_JOB_CACHE_TIME, TimeUnit.MILLISECONDS);

        // One worker on an unbounded queue; the single loop submitted below keeps that worker busy
        // until release.
        mJobStatusNotifyService = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mJobStatusNotifyService.execute(new Runnable() {
            @Override
            public void run() {
                while (!mQuit) {
                    try {
                        // take blocks until a change arrives; a change taken while no listener is
                        // set is discarded.
                        PrintJobStatusTO statusTO = mJobsToNotify.take();
                        if (mPrintJobStatusListener != null) {
                            mPrintJobStatusListener.onPrintJobStatusChange(statusTO.getJobId(), statusTO.getPrintJobStatus());
                        }
                    } catch (InterruptedException ie) {
                        PRTLog.i(TAG, "JobStatusNotifyService is interrrupted!");
                    }
                }
            }
        });
    }

    /**
     * 释放调度管理类
     */
    public void release() {
        // Set before the shutdownNow below, so the interrupted notify loop exits instead of
        // waiting again.
        mQuit = true;
        mJobDeleteStrategy.stopDeleteAlgorithm();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        cachedJobList.clear();
        if (!mScheduleEntities.isEmpty()) {
            for (Map.Entry<String, ScheduleEntity> entry : mScheduleEntities.entrySet()) {
                // stop only sets the entity's quit flag; its spooling thread ends within one
                // two-second wait.
                entry.getValue().stop();
            }
        }
        mScheduleEntities.clear();
        if (mJobStatusNotifyService != null) {
            // shutdownNow interrupts the take, so the notify loop sees mQuit and ends.
            mJobStatusNotifyService.shutdownNow();
            mJobStatusNotifyService = null;
        }
    }

    /**
     * 向调度系统添加打印任务
     *
     * @param printJobBeans: 打印任务集合
     */
    public void addPrintJob(List<PrintJobBean> printJobBeans) {
        PrintUtils.filterPrintJobByTimeStamp(printJobBeans, MAX_JOB_CACHE_TIME);
        Iterator<PrintJobBean> iterator = printJobBeans.iterator();
        // The exception comes only after the loop, so jobs whose entity was found are already
        // scheduled and cached when it is thrown; an empty list never throws.
        boolean findScheduleEntity = true;
        while (iterator.hasNext()) {
            PrintJobBean printJob = iterator.next();
            // An id seen in an earlier call, or earlier in this list, is skipped until the sweeper
            // or deletePrintJob removes it from the cache.
            if (cachedJobList.containsKey(printJob.getJobId())) {
                // An already-cached job is skipped; the jobs after it are still added.
                continue;
            }
            ScheduleEntity scheduleEntity = getScheduleEntity(printJob.getAgentPrinterType(), printJob.getDeviceId(),
                    printJob.getPuid());
            if (scheduleEntity != null) {
                scheduleEntity.addJob(printJob);
                // Cached only after a successful add, so a job that found no entity can be
                // submitted again later.
                cachedJobList.put(printJob.getJobId(), printJob.getTimestamp());
                PRTLog.i(TAG, "print job has added to schedule jobId: " + printJob.getJobId());
            } else {
                findScheduleEntity = false;
                PRTLog.e(TAG, "Failed to add print job: " + printJob.getJobId());
            }
        }
        if (!findScheduleEntity) {
            throw new PrintRuntimeException(ExceptionCode.SCHEDULE_EXCEPTION, "Can not match the right" +
                    " scheduleEntity, make sure you have input the right deviceId & puid");
        }
    }

    /**
     * 在调度系统中删除打印任务
     *
     * @param deviceId   : 小票机deviceId
     * @param puid       : 商户id
     * @param printJobId : 打印任务id集合
     */
    public void deletePrintJob(String deviceId, String puid, List<String> printJobId) {
        PRTLog.i(TAG, "LS delete print job deviceId: " + deviceId + " puid: " + puid + "jobs: " + printJobId.toString());
        // With no entity for the pair, nothing is removed, not even from the cache.
        ScheduleEntity removeScheduleEntity = mScheduleEntities.get(PrintUtils.jointString(deviceId, puid));
        if (removeScheduleEntity == null) {
            return;
        }
        for (String jobId : printJobId) {
            // Removing the cache key lets a later addPrintJob with the same id be scheduled again.
            Iterator<Map.Entry<String, Long>> iterator = cachedJobList.entrySet().iterator();
            removeScheduleEntity.deletePrintJob(jobId);
            while (iterator.hasNext()) {
                if (StringUtils.safeEquals(jobId, iterator.next().getKey())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 设置打印任务缓存删除类
     *
     * @param jobDeleteStrategy: 对外打印任务缓存删除类
     */
    public void setJobDeleteStrategy(@NonNull JobDeleteStrategy jobDeleteStrategy) {
        if (jobDeleteStrategy == null) {
            throw new NullPointerException("jobDeleteStrategy");
        }

        // The old strategy is stopped before the new one is stored and started.
        if (mJobDeleteStrategy != null) {
            mJobDeleteStrategy.stopDeleteAlgorithm();
        }
        mJobDeleteStrategy = jobDeleteStrategy;
        mJobDeleteStrategy.startDeleteAlgorithm();
    }

    /**
     * 检查打印任务调度实体类，不存在时创建
     *
     * @param printerType printerAgent打印类型
     * @param deviceId    设备id
     * @param puid        商户id
     */
    public void checkScheduleEntity(String printerType, String deviceId, String puid) {
        // Nothing is created when the pair already has an entity, whatever printerType is, or when
        // the factory returns null; in the second case, a later addPrintJob for that pair throws.
        // A new entity starts its spooling thread at once.
        ScheduleEntity scheduleEntity = mScheduleEntities.get(PrintUtils.jointString(deviceId, puid));
        if (scheduleEntity != null) {
            return;
        }
        AbstractAgentPrinter agentPrinter = AgentPrinterFactory.getInstance().getAgentPrinter(printerType, deviceId);
        if (agentPrinter != null) {
            PRTLog.i(TAG, "create ScheduleEntity devieId: " + deviceId + " puid: " + puid);
            ScheduleEntity newScheduleEntity = new ScheduleEntity(agentPrinter, this);
            mScheduleEntities.put(PrintUtils.jointString(deviceId, puid), newScheduleEntity);
        }
    }

    /**
     * 设置打印任务状态监听器
     *
     * @param printJobStatusListener
     */
    public void setPrintJobStatusListener(PrintJobStatusListener printJobStatusListener) {
        mPrintJobStatusListener = printJobStatusListener;
    }

    /**
     * 根据 deviceId 和 puid 获取任务调度实体类
     *
     * @param printerType
     * @param deviceId
     * @param puid
     * @return
     */
    private ScheduleEntity getScheduleEntity(String printerType, String deviceId, String puid) {
        return mScheduleEntities.get(PrintUtils.jointString(deviceId, puid));
    }

    @Override
    public void onPrintJobStatusChange(String printJobId, PrintJobStatus printJobStatus) {
        PrintJobStatusTO statusTO = new PrintJobStatusTO();
        statusTO.setJobId(printJobId);
        statusTO.setPrintJobStatus(printJobStatus);

        try {
            mJobsToNotify.put(statusTO);
        } catch (InterruptedException ie) {
            PRTLog.i(TAG, "Put elementJobStatusNotifyService is interrrupted!");
        }
    }
}
