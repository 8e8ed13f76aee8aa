/*
 * Process-wide holder for the config class and the collector. Both fields are volatile, so a value
 * set on one thread is seen by the others. The collector starts as a NullCollector, so
 * Tracer.flush has a target before any setCollector call.
 */
package com.meituan.mtrace;

import com.meituan.mtrace.spi.collector.ICollector;
import com.meituan.mtrace.spi.collector.NullCollector;

/**
 * Where the caller sets the IConfig class (read once by ConfigSingleton) and the collector that
 * receives the finished spans.
 */
public final class TraceManager {
    /**
     * Stays null until setConfigClass is called.
     */
    private static volatile Class<?> configClass;
    private static volatile ICollector collector = new NullCollector();

    private TraceManager() {
    }

    public static Class<?> getConfigClass() {
        return configClass;
    }

    public static void setConfigClass(Class<?> configClass) {
        TraceManager.configClass = configClass;
    }

    public static ICollector getCollector() {
        return collector;
    }

    public static void setCollector(ICollector collector) {
        TraceManager.collector = collector;
    }
}
