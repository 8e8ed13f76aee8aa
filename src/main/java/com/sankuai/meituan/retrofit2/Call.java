/*
 * execute runs the request on the calling thread and returns the code and converted body, or
 * passes on an IOException from the transport.
 */
package com.sankuai.meituan.retrofit2;

import java.io.IOException;

/**
 * A request of a service method, run on the caller's transport.
 */
public interface Call<T> {
    Response<T> execute() throws IOException;
}
