/*
 * Three callbacks: info, error, and error with the Throwable that caused it.
 */
package com.sankuai.meituan.lx.service;

/**
 * 日志输出，由调用方通过Config.setLog提供
 */
public interface LogService {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable e);
}
