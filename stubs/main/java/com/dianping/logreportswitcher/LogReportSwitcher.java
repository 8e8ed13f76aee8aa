// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.logreportswitcher;

import android.content.Context;

public class LogReportSwitcher {
    private static final LogReportSwitcher INSTANCE = new LogReportSwitcher();
    private IInitParameter parameter;

    public static LogReportSwitcher instance() {
        return INSTANCE;
    }

    public void init(Context context, IInitParameter parameter) {
        this.parameter = parameter;
    }
}
