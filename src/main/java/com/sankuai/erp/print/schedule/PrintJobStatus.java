/*
 * Job states with codes 0 to 7; ScheduleEntity maps printer-reported codes to them through
 * fromCode.
 */
package com.sankuai.erp.print.schedule;

/**
 * 能力提供方任务调度-打印任务当前状态
 *
 */
public enum PrintJobStatus {
    INIT(0, "新添加"),
    WAITING(1, "等待中"),
    SUBMIT(2, "提交打印"),
    SUBMIT_ING(3, "打印提交中"),
    FAULT(4, "错误"),
    DONE(5, "完成"),
    PRINTER_NOT_EXIST(6, "打印机不存在"),
    JOB_NOT_EXISTS(7, "任务不存在");

    private int code;
    private String status;

    PrintJobStatus(int code, String status) {
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Linear scan of values(); a code outside 0 to 7, such as 9, yields WAITING rather than null
     * or an exception.
     */
    public static PrintJobStatus fromCode(int code) {
        PrintJobStatus[] printJobStatus = PrintJobStatus.values();
        for (PrintJobStatus status : printJobStatus) {
            if (code == status.getCode()) {
                return status;
            }
        }
        return WAITING;
    }
}
