/*
 * Executor decorator that wraps each command with TraceRunnable.get, so it runs under the trace
 * state of the thread calling execute.
 */
package com.meituan.mtrace.thread.pool;

import com.meituan.mtrace.thread.TraceRunnable;

import java.util.concurrent.Executor;

/**
 * ExecutorTraceGenericWrapper
 *
 */
public class ExecutorTraceGenericWrapper<T extends Executor> implements Executor {

    final T executor;

    public T get() {
        return executor;
    }

    protected ExecutorTraceGenericWrapper(T executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(TraceRunnable.get(command));
    }
}
