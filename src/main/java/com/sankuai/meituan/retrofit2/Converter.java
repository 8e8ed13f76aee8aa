/*
 * A converter maps one value to another and may throw IOException. Retrofit asks each Factory in
 * turn for a ResponseBody converter and uses the first non-null one.
 */
package com.sankuai.meituan.retrofit2;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Converts a response body into the type a service method declares.
 */
public interface Converter<F, T> {
    T convert(F value) throws IOException;

    abstract class Factory {
        /**
         * Returns null if this factory cannot convert to the type.
         */
        public abstract Converter<ResponseBody, ?> responseBodyConverter(Type type);
    }
}
