// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
// Reports are not sent anywhere: they are written to the log.
package com.dianping.crashreport;

import android.content.Context;
import android.util.Log;

import com.dianping.crashreport.init.BaseCrashReportData;

public class CrashReportManager {
    private static final String TAG = "CrashReportManager";
    private static BaseCrashReportData reportData;
    private static Strategy strategy;

    public static void initialize(Context context, BaseCrashReportData data, Strategy crashStrategy) {
        reportData = data;
        strategy = crashStrategy;
    }

    public static void sendCrash(int type, String content, String threadName) {
        Log.e(TAG, "crash type " + type + " thread " + threadName + " user " + reportData.getUserInfo()
                + ": " + content);
    }

    public static void sendCrash() {
        Log.i(TAG, "no stored crash to send");
    }
}
