/*
 * Static logging front that forwards i, d and the two e forms to the current ILogger.
 */
package com.sankuai.erp.print.log;

/**
 * 打印调度日志入口，未设置时使用DefaultLogger
 */
public class PRTLog {

    /**
     * volatile, so a logger set on one thread is used by all; after setLogger(null), later calls
     * throw NullPointerException.
     */
    private static volatile ILogger sLogger = new DefaultLogger();

    public static void setLogger(ILogger logger) {
        sLogger = logger;
    }

    public static void i(String tag, String msg) {
        sLogger.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        sLogger.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        sLogger.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        sLogger.e(tag, msg, throwable);
    }
}
