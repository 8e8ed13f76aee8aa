/*
 * Tracer for incoming calls. It keeps its current span in Context's per-thread server context, so
 * ClientTracer spans created on the same thread become its children. Each new span is a fresh root
 * with its own trace id.
 */
package com.meituan.mtrace;

import com.meituan.mtrace.context.Context;

/**
 * Records server spans: each is a new root span that becomes the thread's server context.
 */
public class ServerTracer extends Tracer {
    private static final ServerTracer INSTANCE = new ServerTracer();

    private ServerTracer() {
    }

    public static ServerTracer getInstance() {
        return INSTANCE;
    }

    @Override
    protected Span getCurrentSpan() {
        Object serverContext = Context.getServerContext();
        // A context value that is not a Span is treated as no current span.
        return serverContext instanceof Span ? (Span) serverContext : null;
    }

    @Override
    protected void setCurrentSpan(Span span) {
        Context.setServerContext(span);
    }

    @Override
    protected Span newSpan(String spanName) {
        return new Span(spanName);
    }
}
