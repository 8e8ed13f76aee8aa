package com.sankuai.erp.print.schedule;

/**
 * 打印任务状态变化监听器
 *
 */
public interface PrintJobStatusListener {
    /**
     * 打印任务状态变化监听器
     * @param printJobId 打印任务id
     * @param printJobStatus 当前打印状态
     */
    void onPrintJobStatusChange(String printJobId, PrintJobStatus printJobStatus);
}
