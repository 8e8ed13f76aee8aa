/*
 * Reply body of SntpTimeService; time has no setter, so it stays 0 unless parsing fills it.
 */
package com.meituan.android.time.retrofit;

/**
 * The time server's answer: its current time, in milliseconds since the epoch.
 */
public class SntpNetWorkResult {

    private long time;

    public long getTime() {
        return time;
    }
}
