/*
 * Per-thread slot for the server span: ServerTracer writes it, and ClientTracer reads it to find a
 * parent.
 */
package com.meituan.mtrace.context;

/**
 * Holds the server context (the current server span) of each thread.
 */
public class Context {
    /**
     * Typed as Object, so readers check for Span before using the value.
     */
    private static final ThreadLocal<Object> SERVER_CONTEXT = new ThreadLocal<Object>();

    private Context() {
    }

    public static Object getServerContext() {
        return SERVER_CONTEXT.get();
    }

    public static void setServerContext(Object serverContext) {
        SERVER_CONTEXT.set(serverContext);
    }
}
