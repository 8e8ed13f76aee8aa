/*
 * Concrete scheduled wrapper that TraceExecutors returns and recognises, letting an already
 * wrapped scheduled service pass through unchanged.
 */
package com.meituan.mtrace.thread.pool;

import java.util.concurrent.ScheduledExecutorService;

/**
 * ScheduledExecutorServiceTraceWrapper
 *
 */
public class ScheduledExecutorServiceTraceWrapper
    extends ScheduledExecutorServiceTraceGenericWrapper<ScheduledExecutorService> {
    public ScheduledExecutorServiceTraceWrapper(ScheduledExecutorService scheduledExecutorService) {
        super(scheduledExecutorService);
    }

}
