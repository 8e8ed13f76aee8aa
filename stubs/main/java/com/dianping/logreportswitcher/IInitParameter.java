// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.logreportswitcher;

public interface IInitParameter {
    boolean isDebug();

    String getUnionId();

    String getAppId();
}
