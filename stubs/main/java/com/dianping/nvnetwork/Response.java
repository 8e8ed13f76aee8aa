// Stand-in for com.dianping.nvnetwork.Response (the maker's transport, served by no registry): only
// the members that com.sankuai.ijetty.shark calls.
package com.dianping.nvnetwork;

import java.util.HashMap;

public class Response {
    private final int statusCode;
    private final HashMap<String, String> headers;
    private final byte[] result;
    private final Object error;

    Response(int statusCode, HashMap<String, String> headers, byte[] result, Object error) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
        this.error = error;
    }

    public int statusCode() {
        return statusCode;
    }

    /**
     * The answer's headers, each name capitalized word by word (Content-Type).
     */
    public HashMap<String, String> headers() {
        return headers;
    }

    /**
     * The body bytes exactly as received, still encoded if the server encoded them.
     */
    public byte[] result() {
        return result;
    }

    /**
     * True when an HTTP answer came back, whatever its status.
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * What failed when no answer came back.
     */
    public Object error() {
        return error;
    }
}
