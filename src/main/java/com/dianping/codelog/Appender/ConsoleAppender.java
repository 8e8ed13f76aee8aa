/*
 * Logcat output target, kept as one lazily created instance, whose i and e pass only tag and
 * message to android.util.Log and drop the type.
 */
package com.dianping.codelog.Appender;

import android.util.Log;

/**
 * 输出到 logcat。
 */
public class ConsoleAppender implements Appender {
    private static ConsoleAppender instance;

    private ConsoleAppender() {
    }

    public static ConsoleAppender getInstance() {
        if (instance == null) {
            instance = new ConsoleAppender();
        }
        return instance;
    }

    @Override
    public void open() {
    }

    @Override
    public void i(String type, String tag, String m) {
        Log.i(tag, m);
    }

    @Override
    public void e(String type, String tag, String m) {
        Log.e(tag, m);
    }
}
