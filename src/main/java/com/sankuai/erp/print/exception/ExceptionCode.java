/*
 * Lists the error categories, each pairing a numeric code with a readable message.
 * UNKNOWN_EXCEPTION is the -1 default used by both print exception classes.
 */
package com.sankuai.erp.print.exception;

/**
 * 异常枚举
 *
 */
public enum ExceptionCode {
    UNKNOWN_EXCEPTION(-1, "未标记的异常"),
    DB_EXCEPTION(0, "数据库操作发生异常"),
    SCHEDULE_EXCEPTION(1, "错误参数导致调度内部逻辑异常"),
    PRINT_SDK_EXCEPTION(2, "打印sdk连接或内部异常");

    private int code;
    private String errMsg;

    ExceptionCode(int code, String errorMsg) {
        this.code = code;
        this.errMsg = errorMsg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return errMsg;
    }
}
