/*
 * Factory for trace-propagating executor wrappers. Each non-generic method returns null, or an
 * argument already of the wrapper type it would build, unchanged and otherwise wraps it; each
 * generic method wraps any non-null argument, even one that is already a wrapper.
 */
package com.meituan.mtrace.thread.pool;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * TraceExecutors
 *
 */
public final class TraceExecutors {
    public static Executor getTraceExecutor(Executor executor) {
        if (executor == null || executor instanceof ExecutorTraceWrapper) {
            return executor;
        } else {
            return new ExecutorTraceWrapper(executor);
        }
    }

    public static <T extends Executor> ExecutorTraceGenericWrapper<T> getExecTraceGenWrapper(T executor) {
        if (executor == null) {
            return null;
        } else {
            return new ExecutorTraceGenericWrapper<T>(executor);
        }
    }

    public static ExecutorService getTraceExecutorService(ExecutorService executorService) {
        // A ScheduledExecutorServiceTraceWrapper is not an ExecutorServiceTraceWrapper, so passing
        // one here adds a second layer; TraceRunnable.get still keeps a Runnable from being
        // wrapped twice.
        if (executorService == null || executorService instanceof ExecutorServiceTraceWrapper) {
            return executorService;
        } else {
            return new ExecutorServiceTraceWrapper(executorService);
        }
    }

    public static <T extends ExecutorService> ExecutorServiceTraceGenericWrapper<T>
    getExecSerTraceGenWrapper(T executorService) {
        if (executorService == null) {
            return null;
        } else {
            // Built even when the argument is already a wrapper, unlike getTraceExecutorService.
            return new ExecutorServiceTraceGenericWrapper<T>(executorService);
        }
    }

    public static ScheduledExecutorService getTraceScheduledExecutorService(
        ScheduledExecutorService scheduledExecutorService
    ) {
        if (scheduledExecutorService == null ||
                scheduledExecutorService instanceof ScheduledExecutorServiceTraceWrapper) {
            return scheduledExecutorService;
        } else {
            return new ScheduledExecutorServiceTraceWrapper(scheduledExecutorService);
        }
    }

    public static <T extends ScheduledExecutorService> ScheduledExecutorServiceTraceGenericWrapper<T>
    getSchExecSerTraceGenWrapper(T scheduledExecutorService) {
        if (scheduledExecutorService == null) {
            return null;
        } else {
            return new ScheduledExecutorServiceTraceGenericWrapper<T>(scheduledExecutorService);
        }
    }

    /**
     * Private constructor blocks instantiation; the class exposes only static methods.
     */
    private TraceExecutors() {
    }
}
