/*
 * Exposes one flag that is read from a JVM system property when the class loads.
 */
package com.meituan.mtrace.api;

/**
 * Mtrace Configuration
 */
public class Configuration {

    private static final String IGNORE_CONTEXT_EXCEPTION_KEY = "mtrace.ignore.context.exception";

    /**
     * Boolean.getBoolean is true only for the value "true", case ignored; later property changes
     * have no effect.
     */
    private static final boolean ignoreContextException = Boolean.getBoolean(IGNORE_CONTEXT_EXCEPTION_KEY);

    private Configuration() {
    }

    /**
     * 是否忽略上下文异常，由系统属性 mtrace.ignore.context.exception 决定
     *
     * @return true or false
     */
    public static boolean isIgnoreContextException() {
        return ignoreContextException;
    }

}
