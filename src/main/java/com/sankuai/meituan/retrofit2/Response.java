/*
 * Immutable pair of code and body; the constructor is package-private, so only code in this
 * package, such as Retrofit, creates one.
 */
package com.sankuai.meituan.retrofit2;

/**
 * The code returned by the server and the converted body, which is null unless the code is 2xx.
 */
public final class Response<T> {
    private final int code;
    private final T body;

    Response(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public T body() {
        return body;
    }
}
