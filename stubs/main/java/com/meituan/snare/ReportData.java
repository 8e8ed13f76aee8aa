// Stand-in for the native crash catcher of the crash-report SDK (served by no registry): the members the app calls. No native crash is caught.
package com.meituan.snare;

public class ReportData {
    private int type;
    private String log;

    public int getType() {
        return type;
    }

    public String getLog() {
        return log;
    }
}
