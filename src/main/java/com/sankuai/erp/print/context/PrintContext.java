/*
 * Process-wide print settings held in one eagerly created instance, reached only through
 * getInstance because the constructor is private. It stores the schedule count and the maximum
 * direct-connect job time. setScheduleSize checks its input against a range, while setMaxJobTime
 * stores any value.
 */
package com.sankuai.erp.print.context;

import com.sankuai.erp.print.log.PRTLog;

/**
 * 打印上下文
 */
public class PrintContext {

    private static final String TAG = "PrintContext";

    /**
     * schedule最大数量，应校验范围，默认为1，
     * 如果不是1,必须要保证必须只有一个singleSchedule，默认为前台打印schedule，其它为后台schedule，注意不要调度单设备的任务
     */
    private static final int DEFAULT_SCHEDULE_SIZE = 1;

    /**
     * Upper bound that setScheduleSize accepts.
     */
    private static final int MAX_SCHEDULE_SIZE = 10;

    /**
     * 单次直连打印任务最大时间
     */
    private static final int MAX_JOB_TIME = 1000 * 60 * 30;

    private int mScheduleSize = DEFAULT_SCHEDULE_SIZE;
    private int mMaxJobTime = MAX_JOB_TIME;

    private static PrintContext sDefaultContext = new PrintContext();

    public static PrintContext getInstance() {
        return sDefaultContext;
    }

    private PrintContext() {

    }

    /**
     * 设置schedule数量
     *
     * @param scheduleSize
     * @return true, 设置成功，false，设置失败
     */
    public boolean setScheduleSize(int scheduleSize) {
        // Accepts only 1 to 10. For example, 0 or 11 logs an error, returns false and leaves the
        // previous count in place.
        if (scheduleSize > 0 && scheduleSize <= MAX_SCHEDULE_SIZE) {
            mScheduleSize = scheduleSize;
            return true;
        }
        PRTLog.e(TAG, "The Schedule size set is invalid");
        return false;
    }

    public int getScheduleSize() {
        return mScheduleSize;
    }

    /**
     * Has no range check, so zero or negative values are stored as given.
     */
    public void setMaxJobTime(int jobTime) {
        mMaxJobTime = jobTime;
    }

    public int getMaxJobTime() {
        return mMaxJobTime;
    }
}
