/*
 * Result-bearing fork/join task that runs compute with the trace state captured at construction
 * installed, stores its value in result and restores the worker's previous state afterwards.
 */
package com.meituan.mtrace.thread;

import com.meituan.mtrace.context.TransmissibleContext;

import java.util.concurrent.ForkJoinTask;

public abstract class TraceRecursiveTask<T> extends ForkJoinTask<T> {
    T result;

    private final TransmissibleContext traceContext = TraceContextHandler.getTransContext();

    @Override
    public final T getRawResult() {
        return result;
    }

    @Override
    protected final void setRawResult(T value) {
        result = value;
    }

    @Override
    protected final boolean exec() {
        TransmissibleContext context = TraceContextHandler.backupAndSetTransContext(traceContext);
        try {
            // If compute throws, result is not assigned and the exception propagates after the
            // finally block restores the state.
            result = compute();
        } finally {
            TraceContextHandler.restoreBackupTransContext(context);
        }
        return true;
    }

    protected abstract T compute();

}
