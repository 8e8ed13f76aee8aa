/*
 * Pairs a span with a thread-local context in one object, both untyped, so callers must cast them
 * back.
 */
package com.meituan.mtrace.context;

/**
 * Transmissible Context
 */

public class TransmissibleContext {

    /**
     * Both fields are mutable and accept null; the setters replace them without any check.
     */
    private Object span;

    private Object threadLocalContext;

    public TransmissibleContext(Object span, Object threadLocalContext) {
        this.span = span;
        this.threadLocalContext = threadLocalContext;
    }

    public Object getSpan() {
        return span;
    }

    public void setSpan(Object span) {
        this.span = span;
    }

    public Object getThreadLocalContext() {
        return threadLocalContext;
    }

    public void setThreadLocalContext(Object threadLocalContext) {
        this.threadLocalContext = threadLocalContext;
    }

}
