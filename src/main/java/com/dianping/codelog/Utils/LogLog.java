/*
 * Logcat-only diagnostics for codelog itself; UploadUtils reports its format and upload failures
 * here.
 */
package com.dianping.codelog.Utils;

import android.util.Log;

/**
 * codelog 自身的诊断日志，只输出到 logcat。
 */
public class LogLog {

    public static void i(String tag, String m) {
        Log.i(tag, m);
    }

    public static void e(String tag, String m) {
        Log.e(tag, m);
    }
}
