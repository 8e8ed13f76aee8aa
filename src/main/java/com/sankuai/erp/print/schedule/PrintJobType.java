/*
 * Payload kinds with codes 1 to 4; ScheduleEntity passes fromCode's result to the agent printer.
 */
package com.sankuai.erp.print.schedule;

/**
 * 能力提供方任务调度-打印任务类型：定义了四种不同打印任务的类型
 */
public enum PrintJobType {
    /**
     * 打印任务类型
     */
    STRING(1, "字符串"),
    ESC_XML(2, "esc指令模板数据"),
    TSPL_XML(3, "tspl指令模板数据"),
    RAW_DATA(4, "字节流数组");

    private int code;
    private String intro;

    PrintJobType(int code, String intro) {
        this.code = code;
        this.intro = intro;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the intro text, not a job status.
     */
    public String getStatus() {
        return intro;
    }

    /**
     * An unknown code such as 0 or 5 falls back to STRING instead of failing.
     */
    public static PrintJobType fromCode(int code) { // 检查类型
        PrintJobType[] printJobType = PrintJobType.values();
        for (PrintJobType type : printJobType) {
            if (code == type.getCode()) {
                return type;
            }
        }
        return STRING;
    }

}
