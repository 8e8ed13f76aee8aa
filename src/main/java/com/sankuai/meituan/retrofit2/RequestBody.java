/*
 * Abstract hooks only: a subclass reports its content type and byte length and writes its bytes
 * into the given stream.
 */
package com.sankuai.meituan.retrofit2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request body, written to the transport's OutputStream.
 */
public abstract class RequestBody {
    public abstract String contentType();

    public abstract long contentLength();

    public abstract void writeTo(OutputStream sink) throws IOException;
}
