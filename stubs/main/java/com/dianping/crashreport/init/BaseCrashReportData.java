// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.crashreport.init;

import org.json.JSONObject;

public interface BaseCrashReportData {
    String getAppId();

    boolean isDebug();

    String getSchemas();

    JSONObject getUserInfo();
}
