/*
 * Runs methods that are woven with TraceAspect and inspects the spans they produce. setUp installs
 * a collector that appends every finished span to a list the tests read. useConfig swaps the
 * config class that decides sampling. Under the default config, a fast successful call is not
 * collected. An exception or a TraceInfo threshold overrun marks the span as forced and gets it
 * collected anyway. With SampleAll, a server span and the client span nested in it are both
 * collected, and they share one trace.
 */
package com.meituan.mtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meituan.mtrace.annotation.TraceInfo;
import com.meituan.mtrace.annotation.TraceMethod;
import com.meituan.mtrace.annotation.TraceService;
import com.meituan.mtrace.spi.collector.ICollector;
import com.meituan.mtrace.spi.config.ConfigSingleton;
import com.meituan.mtrace.spi.config.NullConfig;
import com.meituan.mtrace.spi.config.IConfig;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** This class is compiled by ajc with TraceAspect (see the pom), as a library user would. */
public class TraceAspectTest {
    /**
     * An instance field, so each test starts with an empty list, since JUnit builds a new instance
     * for every test method.
     */
    private final List<Span> collected = new CopyOnWriteArrayList<>();

    /**
     * Samples every span, so even fast successful calls reach the collector.
     */
    public static class SampleAll extends NullConfig {
        @Override
        public boolean isSample(Span span) {
            return true;
        }
    }

    @TraceService(type = "http")
    String serve() throws InterruptedException {
        // Calling the client-traced query from inside this server-traced method makes the nested
        // span continue this one's trace.
        return query(false);
    }

    @TraceMethod(name = "db.query", type = "mysql")
    String query(boolean fail) throws InterruptedException {
        if (fail) {
            throw new IllegalStateException("down");
        }
        return "rows";
    }

    @TraceMethod(type = "rpc")
    void call() throws InterruptedException {
        slow();
    }

    /**
     * The 30 ms sleep exceeds the threshold of 20, which forces the enclosing call span and adds
     * an annotation keyed by this method.
     */
    @TraceInfo(threshold = 20, isIndex = true)
    void slow() throws InterruptedException {
        Thread.sleep(30);
    }

    @Before
    public void setUp() throws Exception {
        TraceManager.setCollector(new ICollector() {
            public void collect(Span span) {
                collected.add(span);
            }

            public void setActive(boolean active) {
            }
        });
        // Resets to the default config, so a SampleAll set by an earlier test cannot leak into
        // this one; tearDown does the same.
        useConfig(null);
    }

    @After
    public void tearDown() throws Exception {
        useConfig(null);
    }

    private static IConfig useConfig(Class<?> configClass) throws Exception {
        Field field = ConfigSingleton.class.getDeclaredField("config");
        field.setAccessible(true);
        // Clearing the cached static config makes getConfig build one from the class set next,
        // rather than returning the first one ever built.
        field.set(null, null);
        TraceManager.setConfigClass(configClass);
        return ConfigSingleton.getConfig();
    }

    @Test
    public void wovenMethodsAreTraced() throws Exception {
        assertEquals("rows", query(false));
        assertTrue("an unsampled fast call is not collected", collected.isEmpty());

        try {
            query(true);
            fail();
        } catch (IllegalStateException expected) {
        }
        // The exception forces collection even though nothing is sampled, so the failed call is
        // the first span collected.
        Span failed = collected.get(0);
        assertEquals("db.query", failed.getSpanName());
        assertEquals("mysql", failed.getInfraName());
        assertTrue(failed.isForce());
        assertEquals(Tracer.STATUS.EXCEPTION, failed.getStatus());

        call();
        Span slow = collected.get(1);
        // A TraceMethod with no name gets a span name of the class simple name, a dot, and the
        // method name.
        assertEquals("TraceAspectTest.call", slow.getSpanName());
        assertTrue(slow.isForce());
        assertEquals("M:TraceAspectTest.slow", slow.getAnnotations().get(0).getKey());
        assertEquals(Tracer.STATUS.SUCCESS, slow.getStatus());
    }

    @Test
    public void sampledSpansAreCollectedAndClientSpansContinueTheServerSpan() throws Exception {
        assertTrue(useConfig(SampleAll.class) instanceof SampleAll);
        serve();
        // The client span ends first, so it is collected before the server span. Once serve
        // returns, the server context is cleared.
        assertEquals(2, collected.size());
        Span client = collected.get(0);
        Span server = collected.get(1);
        assertEquals("TraceAspectTest.serve", server.getSpanName());
        assertEquals("http", server.getInfraName());
        assertEquals(server.getTraceId(), client.getTraceId());
        assertEquals("0.1", client.getSpanId());
        assertEquals(server, client.getParent());
        assertEquals(null, com.meituan.mtrace.context.Context.getServerContext());
    }

    @Test
    public void badConfigClassFallsBackToNullConfig() throws Exception {
        // String is not a config type, so ConfigSingleton falls back to NullConfig. NullConfig
        // does not sample, so the fast query is not collected.
        assertTrue(useConfig(String.class) instanceof NullConfig);
        query(false);
        assertTrue(collected.isEmpty());
    }
}
