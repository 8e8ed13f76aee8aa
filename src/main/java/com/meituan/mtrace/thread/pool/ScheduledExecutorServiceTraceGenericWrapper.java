/*
 * Scheduled executor decorator that wraps every scheduled Runnable with TraceRunnable.get and
 * every Callable with TraceCallable.get, inheriting submit, invoke and lifecycle handling from the
 * service wrapper.
 */
package com.meituan.mtrace.thread.pool;

import com.meituan.mtrace.thread.TraceCallable;
import com.meituan.mtrace.thread.TraceRunnable;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * ScheduledExecutorServiceTraceGenericWrapper
 *
 */
public class ScheduledExecutorServiceTraceGenericWrapper<T extends ScheduledExecutorService>
    extends ExecutorServiceTraceGenericWrapper<T> implements ScheduledExecutorService {

    /**
     * Third reference to the same delegate, typed as T so get returns the scheduled service
     * directly.
     */
    final T scheduledExecutorService;

    @Override
    public T get() {
        return scheduledExecutorService;
    }

    protected ScheduledExecutorServiceTraceGenericWrapper(T scheduledExecutorService) {
        super(scheduledExecutorService);
        this.scheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduledExecutorService.schedule(TraceRunnable.get(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return scheduledExecutorService.schedule(TraceCallable.get(callable), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // One wrapper is built per call, so every periodic run installs the same snapshot taken
        // when scheduling, not the state of whichever thread happens to run it.
        return scheduledExecutorService
            .scheduleAtFixedRate(TraceRunnable.get(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Initial delay, delay and unit reach the delegate unchanged.
        return scheduledExecutorService
            .scheduleWithFixedDelay(TraceRunnable.get(command), initialDelay, delay, unit);
    }
}
