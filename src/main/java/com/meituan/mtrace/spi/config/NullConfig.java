/*
 * Config that samples nothing and answers null for every key and for the local swimlane.
 */
package com.meituan.mtrace.spi.config;

import com.meituan.mtrace.Span;

public class NullConfig implements IConfig {
    @Override
    public boolean isSample(Span span) {
        return false;
    }

    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public String getLocalSwimlane() {
        return null;
    }
}
