/*
 * Wraps a Callable so it runs with the trace context of the thread that built the wrapper.
 * TraceContextHandler supplies that context when the wrapper is constructed and installs it around
 * the call. Afterwards the running thread's own previous context is put back.
 */
package com.meituan.mtrace.thread;

import com.meituan.mtrace.context.TransmissibleContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * TraceCallable
 *
 */
public class TraceCallable<V> implements Callable<V> {
    /**
     * TraceContext
     */
    private final TransmissibleContext traceContext = TraceContextHandler.getTransContext();

    /**
     * 被切面的 Callable
     */
    private final Callable<V> callable;

    /**
     * The context is captured by the field initializer during construction, so the wrapper must be
     * built on the thread whose context should be carried.
     */
    public TraceCallable(final Callable<V> callable) {
        this.callable = callable;
    }

    @Override
    public V call() throws Exception {
        // Returns the worker's previous context, which the finally block needs.
        TransmissibleContext context = TraceContextHandler.backupAndSetTransContext(traceContext);
        try {
            return callable.call();
        } finally {
            // Runs even when the callable throws, so a pooled thread never keeps the task's
            // context.
            TraceContextHandler.restoreBackupTransContext(context);
        }
    }

    /**
     * Null stays null, and an existing TraceCallable is returned as is.
     */
    public static <T> TraceCallable<T> get(Callable<T> callable) {
        if (callable == null) {
            return null;
        }
        if (callable instanceof TraceCallable) {
            // An existing wrapper is returned unwrapped again, keeping the context it captured
            // when it was first built.
            return (TraceCallable<T>) callable;
        }
        return new TraceCallable<T>(callable);
    }

    /**
     * Null gives an empty list; null elements become null entries.
     */
    public static <T> List<TraceCallable<T>> gets(Collection<? extends Callable<T>> callables) {
        if (callables == null) {
            return Collections.emptyList();
        }
        List<TraceCallable<T>> tracables = new ArrayList<>();
        for (Callable<T> c : callables) {
            // Order is kept, one entry per element; a null element gives a null entry through get.
            tracables.add(get(c));
        }
        return tracables;
    }
}
