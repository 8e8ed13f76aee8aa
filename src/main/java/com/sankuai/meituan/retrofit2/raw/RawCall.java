/*
 * Separates Retrofit from any HTTP stack: the Factory makes a RawCall for a Request, and execute
 * returns its RawResponse or throws IOException.
 */
package com.sankuai.meituan.retrofit2.raw;

import com.sankuai.meituan.retrofit2.Request;

import java.io.IOException;

/**
 * One request on the caller's transport.
 */
public interface RawCall {
    RawResponse execute() throws IOException;

    /**
     * The transport, handed in by the caller.
     */
    interface Factory {
        RawCall get(Request request);
    }
}
