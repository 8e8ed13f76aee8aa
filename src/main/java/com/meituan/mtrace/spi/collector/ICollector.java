/*
 * Receives spans that Tracer.flush has ended; TraceManager holds the instance in use.
 */
package com.meituan.mtrace.spi.collector;

import com.meituan.mtrace.Span;

/**
 * 数据收集代理：接收结束的 span
 */
public interface ICollector {
    void collect(Span span);

    void setActive(boolean active);
}
