/*
 * Output target contract: open prepares the target, then i and e write info and error entries.
 */
package com.dianping.codelog.Appender;

/**
 * 真正打印日志的输出端，NovaCodeLog 根据配置创建并依次调用。
 */
public interface Appender {

    void open();

    void i(String type, String tag, String m);

    void e(String type, String tag, String m);
}
