// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.jue;

import android.content.Context;
import android.util.Log;

import com.dianping.core.CatchRecoverConfig;
import com.dianping.core.Reporter;

/**
 * Hands an uncaught Java exception to the reporter when the app allows it, then to the handler
 * that was installed before.
 */
public class JUECatcher {
    private final CatchRecoverConfig config;

    public interface HandlerException {
        boolean handlerExceptionAble();
    }

    public JUECatcher(CatchRecoverConfig config) {
        this.config = config;
    }

    public void register(Context context, final HandlerException handlerException, final Reporter reporter) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (handlerException.handlerExceptionAble()) {
                    reporter.report(thread, Log.getStackTraceString(throwable));
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
