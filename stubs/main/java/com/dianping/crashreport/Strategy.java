// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.crashreport;

import android.app.Application;

public interface Strategy {
    boolean isSwitcherOn(int type);

    boolean needReport(int type, boolean enableReport, Application context);
}
