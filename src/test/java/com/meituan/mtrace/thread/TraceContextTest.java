/*
 * Checks that wrapped executors and TraceRecursiveTask run each task with the submitting thread's
 * TransmissibleThreadLocal values and server context. The worker's own values must come back once
 * the task ends. Each pool has a single thread, so every task runs on the same worker. setOwn
 * plants worker values there first. An unwrapped task submitted afterwards shows whether those
 * values were restored. tearDown shuts both pools and clears the main thread's values, so tests
 * stay independent.
 */
package com.meituan.mtrace.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meituan.mtrace.context.Context;
import com.meituan.mtrace.context.TransmissibleThreadLocal;
import com.meituan.mtrace.thread.pool.TraceExecutors;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;

public class TraceContextTest {
    /**
     * Static and shared by all tests; tearDown removes the main thread's value after each one.
     */
    private static final TransmissibleThreadLocal<String> LOCAL = new TransmissibleThreadLocal<>();

    /**
     * One thread only, so setOwn and every later task run on the same worker.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(1);
    private final ForkJoinPool forkJoinPool = new ForkJoinPool(1);

    @After
    public void tearDown() {
        pool.shutdownNow();
        forkJoinPool.shutdownNow();
        LOCAL.remove();
        Context.setServerContext(null);
    }

    private static String seen() {
        // Joins both values as "local/server"; when neither is set the result is "null/null".
        return LOCAL.get() + "/" + Context.getServerContext();
    }

    private static Void setOwn() {
        LOCAL.set("worker");
        Context.setServerContext("worker-span");
        return null;
    }

    @Test
    public void tasksRunWithTheSubmittersContextAndWorkersGetTheirOwnBack() throws Exception {
        // Plants worker values on each pool's only thread before the main thread sets its own.
        pool.submit(TraceContextTest::setOwn).get();
        forkJoinPool.submit(TraceContextTest::setOwn).get();
        LOCAL.set("main");
        Context.setServerContext("main-span");

        ExecutorService traced = TraceExecutors.getTraceExecutorService(pool);
        assertEquals("main/main-span", traced.submit(TraceContextTest::seen).get());
        assertEquals("main/main-span", traced.invokeAny(Arrays.<Callable<String>>asList(TraceContextTest::seen)));
        // The same worker, now running an unwrapped task, sees its own values again, so the traced
        // task restored them after it ran.
        assertEquals("worker/worker-span", pool.submit(TraceContextTest::seen).get());

        TraceRecursiveTask<String> task = new TraceRecursiveTask<String>() {
            @Override
            protected String compute() {
                // Proves compute ran on a pool worker, not on the calling thread, so the values it
                // sees were carried over.
                assertTrue(Thread.currentThread() instanceof ForkJoinWorkerThread);
                return seen();
            }
        };
        assertEquals("main/main-span", forkJoinPool.invoke(task));
        assertEquals("worker/worker-span", forkJoinPool.submit(TraceContextTest::seen).get());
    }

    @Test
    public void valuesMissingFromTheCapturedContextAreRemovedWhileTheTaskRuns() throws Exception {
        pool.submit(TraceContextTest::setOwn).get();
        // The main thread has set nothing here, so the captured context is empty. The worker's
        // planted values are hidden while the task runs and then restored.
        assertEquals("null/null", TraceExecutors.getTraceExecutorService(pool).submit(TraceContextTest::seen).get());
        assertEquals("worker/worker-span", pool.submit(TraceContextTest::seen).get());
    }

    @Test
    public void wrappedExecutorsAreNotWrappedTwiceAndNullStaysNull() {
        Executor executor = TraceExecutors.getTraceExecutor(pool);
        // Wrapping an already wrapped executor returns that same instance rather than adding
        // another layer.
        assertSame(executor, TraceExecutors.getTraceExecutor(executor));
        ExecutorService service = TraceExecutors.getTraceExecutorService(pool);
        assertSame(service, TraceExecutors.getTraceExecutorService(service));
        ScheduledExecutorService scheduled =
                TraceExecutors.getTraceScheduledExecutorService(Executors.newSingleThreadScheduledExecutor());
        assertSame(scheduled, TraceExecutors.getTraceScheduledExecutorService(scheduled));
        scheduled.shutdownNow();
        assertNull(TraceExecutors.getTraceExecutor(null));

        assertNull(TraceRunnable.get(null));
        assertNull(TraceCallable.get(null));
        TraceRunnable runnable = TraceRunnable.get(() -> { });
        assertSame(runnable, TraceRunnable.get(runnable));
        // gets keeps an already wrapped element and a null element as they are. A null list gives
        // an empty list.
        assertEquals(Arrays.asList(runnable, null), TraceRunnable.gets(Arrays.asList(runnable, null)));
        assertTrue(TraceCallable.gets(null).isEmpty());
    }
}
