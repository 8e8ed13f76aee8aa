/*
 * Wraps a Runnable so it runs on another thread with the trace state present where the wrapper was
 * built; get and gets wrap tasks while reusing ones already wrapped.
 */
package com.meituan.mtrace.thread;

import com.meituan.mtrace.context.TransmissibleContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * TraceRunnable
 *
 */
public class TraceRunnable implements Runnable {
    /**
     * TraceContext
     */
    private final TransmissibleContext traceContext = TraceContextHandler.getTransContext();

    /**
     * 被切面的 Runnable
     */
    private final Runnable runnable;

    /**
     * constructor method.
     */
    public TraceRunnable(final Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Installs the captured snapshot, runs the delegate, and in finally puts back whatever the
     * executing thread held before, so a pooled thread does not keep this task's trace.
     */
    @Override
    public void run() {
        //设置 Context
        TransmissibleContext context = TraceContextHandler.backupAndSetTransContext(traceContext);
        try {
            runnable.run();
        } finally {
            TraceContextHandler.restoreBackupTransContext(context);
        }
    }

    /**
     * getter method
     *
     * @see TraceRunnable#runnable
     */
    public Runnable getRunnable() {
        return runnable;
    }

    public static TraceRunnable get(Runnable runnable) {
        if (runnable == null) {
            return null;
        }
        // An existing wrapper is returned as is, keeping the context captured when it was first
        // built rather than the caller's current one.
        if (runnable instanceof TraceRunnable) {
            return (TraceRunnable) runnable;
        }
        return new TraceRunnable(runnable);
    }

    public static List<TraceRunnable> gets(Collection<? extends Runnable> runnables) {
        if (runnables == null) {
            // A null collection gives an empty list; null elements become null entries because get
            // returns null for them.
            return Collections.emptyList();
        }
        List<TraceRunnable> tracables = new ArrayList<>();
        for (Runnable r : runnables) {
            tracables.add(get(r));
        }
        return tracables;
    }
}
