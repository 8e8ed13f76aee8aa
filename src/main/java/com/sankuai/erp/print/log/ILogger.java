/*
 * Pluggable logging contract used by PRTLog; the second w and e forms also carry a Throwable.
 */
package com.sankuai.erp.print.log;

/**
 * 日志接口，调用方可通过PrintManager.setLogger设置自己的实现
 */
public interface ILogger {

    void v(String tag, String msg);

    void i(String tag, String msg);

    void d(String tag, String msg);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable throwable);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable throwable);
}
