package com.meituan.mtrace.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Records the annotated method as a client span (see TraceAspect.methodHold).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TraceMethod {
    /**
     * span name; empty gives "SimpleName.method"
     */
    String name() default "";

    /**
     * infra name of the span
     */
    String type();
}
