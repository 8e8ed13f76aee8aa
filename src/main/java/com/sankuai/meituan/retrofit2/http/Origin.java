/*
 * Runtime method annotation choosing one of four cache Modes plus validity, save-net and key
 * options; its defaults match OperatorOrigin.Builder's, except key, which defaults to an empty
 * string rather than null.
 */
package com.sankuai.meituan.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * how to operate on cache data
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Origin {
    enum Mode {
        NET, LOCAL, NET_LOCAL, LOCAL_NET
    }

    Mode mode() default Mode.NET;

    long validMillis() default -1;

    boolean saveNet() default false;

    String key() default "";
}
