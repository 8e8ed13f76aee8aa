// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.core;

public interface Reporter {
    void report(Thread thread, String content);
}
