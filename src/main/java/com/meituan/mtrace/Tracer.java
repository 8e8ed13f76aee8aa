/*
 * Base of ClientTracer and ServerTracer. Subclasses decide where the current span is stored and
 * how a new one is made, while this class keeps a per-thread stack of the spans that were current
 * before each record. record pushes the old span and installs a new one. info, addAnnotation and
 * the setters write to the current span and do nothing when there is none. flush ends the current
 * span, pops the previous one back, and passes the ended span to the collector when it is forced
 * or sampled.
 */
package com.meituan.mtrace;

import com.meituan.mtrace.spi.config.ConfigSingleton;

import java.util.LinkedList;

/**
 * Keeps, per thread, the span before each record so that flush returns to it.
 */
public abstract class Tracer implements ITracer {

    public enum STATUS {
        SUCCESS, EXCEPTION
    }

    /**
     * initialValue gives each thread its own empty stack, so threads never share one.
     */
    private final ThreadLocal<LinkedList<Span>> before = new ThreadLocal<LinkedList<Span>>() {
        @Override
        protected LinkedList<Span> initialValue() {
            return new LinkedList<Span>();
        }
    };

    protected abstract Span getCurrentSpan();

    protected abstract void setCurrentSpan(Span span);

    protected abstract Span newSpan(String spanName);

    @Override
    public void record(String spanName) {
        // The pushed value may be null when no span was current, and flush then restores the null.
        before.get().push(getCurrentSpan());
        setCurrentSpan(newSpan(spanName));
    }

    @Override
    public void info(String key, String value, long timestamp) {
        Span span = getCurrentSpan();
        if (span != null) {
            span.addInfo(key, value, timestamp);
        }
    }

    @Override
    public void addAnnotation(String key, String value, long timestamp) {
        Span span = getCurrentSpan();
        if (span != null) {
            span.addAnnotation(key, value, timestamp);
        }
    }

    @Override
    public void setForce(boolean force) {
        Span span = getCurrentSpan();
        if (span != null) {
            span.setForce(force);
        }
    }

    @Override
    public void setStatus(STATUS status) {
        Span span = getCurrentSpan();
        if (span != null) {
            span.setStatus(status);
        }
    }

    @Override
    public void setInfraName(String infraName) {
        Span span = getCurrentSpan();
        if (span != null) {
            span.setInfraName(infraName);
        }
    }

    /**
     * Ends the current span, hands it to the collector when it is sampled or forced, and returns
     * to the span before it.
     */
    @Override
    public void flush() {
        Span span = getCurrentSpan();
        if (span == null) {
            return;
        }
        span.setEnd(System.currentTimeMillis());
        LinkedList<Span> spans = before.get();
        // An empty stack, as after a flush with no matching record, leaves the thread with no
        // current span.
        setCurrentSpan(spans.isEmpty() ? null : spans.pop());
        // force skips sampling; for unforced spans the config from ConfigSingleton decides. The
        // previous span is already restored here, so the thread is back to it even if isSample or
        // collect throws.
        if (span.isForce() || ConfigSingleton.getConfig().isSample(span)) {
            TraceManager.getCollector().collect(span);
        }
    }
}
