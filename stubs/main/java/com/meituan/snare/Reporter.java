// Stand-in for the native crash catcher of the crash-report SDK (served by no registry): the members the app calls. No native crash is caught.
package com.meituan.snare;

public interface Reporter {
    void report(ReportData reportData);
}
