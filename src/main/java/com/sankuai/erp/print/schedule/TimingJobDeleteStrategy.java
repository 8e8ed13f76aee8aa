/*
 * Base class that runs deleteExpiredPrintJob on a background schedule, first after one minute and
 * then 30 minutes after each run ends. The constructor also writes the cache time into the
 * PrintContext singleton as the max job time ScheduleEntity uses to drop old jobs, so the most
 * recently built instance sets that limit.
 */
package com.sankuai.erp.print.schedule;

import com.sankuai.erp.print.context.PrintContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 定时删除打印任务 - 在规定时间之后不在对打印任务进行检查
 *
 */
public abstract class TimingJobDeleteStrategy implements JobDeleteStrategy {
    /**
     * 1,800,000 ms, thirty minutes.
     */
    private static final int DEFAULT_JOB_CACHE_TIME = 30 * 60 * 1000;
    private ScheduledExecutorService mExecutorService;

    private int mJobCacheTime;

    public TimingJobDeleteStrategy() {
        this(DEFAULT_JOB_CACHE_TIME);
    }

    public TimingJobDeleteStrategy(int jobCacheTime) {
        mJobCacheTime = jobCacheTime;
        PrintContext.getInstance().setMaxJobTime(jobCacheTime);
    }

    /**
     * 启动打印任务缓存删除算法
     */
    @Override
    public void startDeleteAlgorithm() {
        // Each start builds a new executor, and stopDeleteAlgorithm shuts down only the latest
        // one.
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
        mExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                deleteExpiredPrintJob();
            }
        }, 1, 30, TimeUnit.MINUTES);
    }

    /**
     * 停止打印任务缓存删除算法
     */
    @Override
    public void stopDeleteAlgorithm() {
        mExecutorService.shutdown();
    }

    /**
     * 删除过期的任务
     */
    protected abstract void deleteExpiredPrintJob();
}
