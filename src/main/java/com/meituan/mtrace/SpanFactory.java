/*
 * Creates tracing spans: a virtual placeholder, or a client child span whose identity and contexts
 * are derived from a parent span.
 */
package com.meituan.mtrace;

public class SpanFactory {

    private SpanFactory() {
    }

    public static Span getVirtualSpan() {
        Span span = new Span();
        span.setVirtual(true);
        return span;
    }

    public static Span genClientSpan(Span parent, String spanName) {
        // A null parent yields a bare named span, and no contexts are copied.
        if (parent == null)
            return new Span(spanName);
        String spanId;
        Span span;
        // A virtual parent gives no trace or span id to inherit, so the child starts fresh but
        // still copies the contexts below.
        if (parent.isVirtual()) {
            span = new Span(spanName);
        } else {
            // The child id extends the parent's; for example, parent "0.1" with nextSpanNum
            // returning 2 gives "0.1.2".
            spanId = new StringBuilder().append(parent.getSpanId()).append(".").append(parent.nextSpanNum()).toString();
            span = new Span(parent.getTraceId(), spanId, spanName);
            span.setLocal(parent.getLocalAppKey(), parent.getLocalIp(), parent.getLocalPort());
            span.setParent(parent);
            // 传递是否Debug的属性
            if (parent.isDebug()) {
                span.setDebug(true);
            }
        }
        // 传递自定义Context
        // forever
        span.getForeverContext().putAll(parent.getForeverContext());
        // transient oneStep
        span.getRemoteOneStepContext().putAll(parent.getLocalOneStepContext());
        // The parent's local one-step context becomes the child's remote one.
        return span;
    }

}
