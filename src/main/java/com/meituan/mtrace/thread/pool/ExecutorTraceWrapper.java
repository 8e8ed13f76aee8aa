/*
 * Executor-typed form of ExecutorTraceGenericWrapper; all behaviour comes from the generic parent.
 */
package com.meituan.mtrace.thread.pool;

import java.util.concurrent.Executor;

/**
 * ExecutorTraceWrapper
 *
 */
public class ExecutorTraceWrapper extends ExecutorTraceGenericWrapper<Executor> {
    /**
     * Non-generic form; getTraceExecutor does not wrap instances of this class again.
     */
    public ExecutorTraceWrapper(Executor executor) {
        super(executor);
    }
}
