/*
 * Collector that accepts spans and the active flag but does nothing with either.
 */
package com.meituan.mtrace.spi.collector;

import com.meituan.mtrace.Span;

/**
 * 空的数据收集代理
 *
 */
public class NullCollector implements ICollector {

    public void collect(Span span) {
    }

    public void setActive(boolean active) {
    }
}
