// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
// ANRs are not watched for: startAnrCatch does nothing.
package com.dianping.anr;

import android.content.Context;

import com.dianping.core.Reporter;

public class AnrCatchManager {
    private Reporter reporter;

    public void register(Context context, String packageName, Reporter reporter) {
        this.reporter = reporter;
    }

    public void startAnrCatch() {
    }
}
