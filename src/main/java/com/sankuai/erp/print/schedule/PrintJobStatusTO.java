/*
 * Lombok @Data supplies accessors; pairs a job id with its status for PrintJobManager's notify
 * queue.
 */
package com.sankuai.erp.print.schedule;

import lombok.Data;

/**
 * 打印状态对象类
 *
 */
@Data
public class PrintJobStatusTO {
    private String jobId;
    private PrintJobStatus printJobStatus;
}
