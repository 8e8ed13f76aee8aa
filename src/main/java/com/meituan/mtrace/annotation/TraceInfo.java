package com.meituan.mtrace.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Times the annotated method in the current span (see TraceAspect.infoHold).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TraceInfo {
    /**
     * true records the cost as an annotation, false as an info
     */
    boolean isIndex() default false;

    /**
     * cost in milliseconds from which the trace is forced; 0 or less forces every call
     */
    long threshold() default 0;

    /**
     * 1 for the server tracer, any other value for the client tracer
     */
    int type() default 0;
}
