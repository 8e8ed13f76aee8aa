/*
 * Non-generic ExecutorService wrapper whose concrete type TraceExecutors checks to avoid wrapping
 * a service twice.
 */
package com.meituan.mtrace.thread.pool;

import java.util.concurrent.ExecutorService;

/**
 * ExecutorServiceTraceWrapper
 *
 */
@SuppressWarnings("WeakerAccess")
public class ExecutorServiceTraceWrapper extends ExecutorServiceTraceGenericWrapper<ExecutorService> {
    public ExecutorServiceTraceWrapper(ExecutorService executorService) {
        super(executorService);
    }
}
