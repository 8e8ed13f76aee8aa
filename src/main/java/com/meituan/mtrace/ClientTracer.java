/*
 * Tracer for outgoing calls. Its current span lives in its own per-thread slot. Each new span
 * comes from SpanFactory as a child of the thread's server span when Context holds a Span;
 * otherwise it is created with a null parent.
 */
package com.meituan.mtrace;

import com.meituan.mtrace.context.Context;

/**
 * Records client spans, children of the thread's server context.
 */
public class ClientTracer extends Tracer {
    private static final ClientTracer INSTANCE = new ClientTracer();

    private final ThreadLocal<Span> current = new ThreadLocal<Span>();

    private ClientTracer() {
    }

    public static ClientTracer getInstance() {
        return INSTANCE;
    }

    @Override
    protected Span getCurrentSpan() {
        return current.get();
    }

    @Override
    protected void setCurrentSpan(Span span) {
        current.set(span);
    }

    @Override
    protected Span newSpan(String spanName) {
        Object serverContext = Context.getServerContext();
        // A context value that is not a Span counts as no parent.
        return SpanFactory.genClientSpan(serverContext instanceof Span ? (Span) serverContext : null, spanName);
    }
}
