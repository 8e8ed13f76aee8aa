package com.sankuai.meituan.retrofit2.raw;

import android.support.annotation.Nullable;

import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.ResponseBody;

import java.util.List;

/**
 * Response as returned by the transport. headers() may be null, so callers check before iterating.
 */
public interface RawResponse {

    /**
     * Code returned by the server.
     */
    int code();

    /**
     * Reason string returned by the server.
     */
    String reason();

    /**
     * Url of the resource.
     */
    String url();

    /**
     * List of HTTP headers.
     */
    @Nullable
    List<Header> headers();

    /**
     * Body of the response
     */
    ResponseBody body();
}
