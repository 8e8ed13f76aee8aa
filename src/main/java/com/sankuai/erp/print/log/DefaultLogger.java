/*
 * Implements every ILogger level by printing "tag: msg" to standard output. It makes no
 * distinction between levels, so verbose and error lines look the same.
 */
package com.sankuai.erp.print.log;

public class DefaultLogger implements ILogger {

    @Override
    public void v(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public void i(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public void d(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public void w(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    /**
     * The throwable is ignored here and in the matching error overload, so no stack trace is
     * printed.
     */
    @Override
    public void w(String tag, String msg, Throwable throwable) {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public void e(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        System.out.println(tag + ": " + msg);
    }
}
