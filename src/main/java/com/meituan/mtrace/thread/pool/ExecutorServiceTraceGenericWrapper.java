/*
 * ExecutorService decorator that wraps each submitted Runnable with TraceRunnable.get and passes
 * each Callable or Callable collection through TraceCallable.get or gets before delegating.
 * Lifecycle and status calls go straight to the wrapped service. The delegate is stored both here
 * and in the superclass, whose execute wraps commands the same way.
 */
package com.meituan.mtrace.thread.pool;

import com.meituan.mtrace.thread.TraceCallable;
import com.meituan.mtrace.thread.TraceRunnable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ExecutorServiceTraceGenericWrapper<T extends ExecutorService> extends ExecutorTraceGenericWrapper<T>
        implements ExecutorService {
    /**
     * Same object as the superclass's executor field, kept with type T so the overridden get
     * returns it without a cast.
     */
    final T executorService;

    @Override
    public T get() {
        return executorService;
    }

    protected ExecutorServiceTraceGenericWrapper(T executorService) {
        super(executorService);
        this.executorService = executorService;
    }

    @Override
    public <E> Future<E> submit(Callable<E> task) {
        return executorService.submit(TraceCallable.get(task));
    }

    @Override
    public <E> Future<E> submit(Runnable task, E result) {
        // The result value is handed to the delegate untouched; only the task is wrapped.
        return executorService.submit(TraceRunnable.get(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executorService.submit(TraceRunnable.get(task));
    }

    @Override
    public <E> List<Future<E>> invokeAll(Collection<? extends Callable<E>> tasks) throws InterruptedException {
        return executorService.invokeAll(TraceCallable.gets(tasks));
    }

    @Override
    public <E> List<Future<E>> invokeAll(
        Collection<? extends Callable<E>> tasks, long timeout, TimeUnit unit
    ) throws InterruptedException {
        // Timeout and unit pass through unchanged; only the task collection is rewrapped.
        return executorService.invokeAll(TraceCallable.gets(tasks), timeout, unit);
    }

    @Override
    public <E> E invokeAny(
        Collection<? extends Callable<E>> tasks
    ) throws InterruptedException, ExecutionException {
        return executorService.invokeAny(TraceCallable.gets(tasks));
    }

    @Override
    public <E> E invokeAny(
        Collection<? extends Callable<E>> tasks, long timeout, TimeUnit unit
    ) throws InterruptedException, ExecutionException, TimeoutException {
        return executorService.invokeAny(TraceCallable.gets(tasks), timeout, unit);
    }

    @Override
    public void shutdown() {
        executorService.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Returns the delegate's list as is, so tasks queued through this wrapper are not
        // unwrapped back to the caller's originals.
        return executorService.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executorService.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executorService.awaitTermination(timeout, unit);
    }
}
