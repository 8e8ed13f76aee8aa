/*
 * Fork/join action that runs compute under the trace state captured when the task object was
 * built, then restores the worker's own state even if compute throws.
 */
package com.meituan.mtrace.thread;

import com.meituan.mtrace.context.TransmissibleContext;

import java.util.concurrent.ForkJoinTask;

public abstract class TraceRecursiveAction extends ForkJoinTask<Void> {

    /**
     * Captured at construction, so a subtask created inside compute inherits the context its
     * parent installed.
     */
    private final TransmissibleContext traceContext = TraceContextHandler.getTransContext();

    @Override
    protected final boolean exec() {
        TransmissibleContext context = TraceContextHandler.backupAndSetTransContext(traceContext);
        try {
            compute();
        } finally {
            TraceContextHandler.restoreBackupTransContext(context);
        }
        return true;
    }

    protected abstract void compute();

    @Override
    public final Void getRawResult() {
        return null;
    }

    @Override
    protected final void setRawResult(Void value) {
    }
}
