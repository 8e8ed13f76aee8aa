/*
 * Per-thread span recording contract implemented by Tracer; each record must be closed by a flush
 * on the same thread.
 */
package com.meituan.mtrace;

/**
 * Records spans of the current thread: record starts one, the setters fill it, flush ends it.
 */
public interface ITracer {
    void record(String spanName);

    void info(String key, String value, long timestamp);

    void addAnnotation(String key, String value, long timestamp);

    void setForce(boolean force);

    void setStatus(Tracer.STATUS status);

    void setInfraName(String infraName);

    void flush();
}
