/*
 * Three priorities whose numbers run the other way: HIGH is 0, DEFAULT 1, LOW 2.
 */
package com.sankuai.erp.print.schedule;

/**
 * 能力提供方任务调度-打印任务优先级：定义了三种任务的优先级
 *
 */
public enum PrintJobPriority {
    /**
     * 打印任务优先级
     */
    HIGH(0), DEFAULT(1), LOW(2);

    private int priority;

    PrintJobPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
