/*
 * A lazily created singleton owns one OkHttpClient and posts report bodies with it, returning only
 * the status code. The body must already be gzip-compressed: this class only labels it with the
 * Content-Encoding header.
 */
package com.sankuai.meituan.lx.network;

import com.sankuai.meituan.lx.network.dto.RealResponse;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 通过OkHttp上报
 */
public class OkHttpServiceImpl {
    private static volatile OkHttpServiceImpl instance = null;

    private OkHttpClient client;

    private OkHttpServiceImpl() {
        client = new OkHttpClient();
    }

    public static OkHttpServiceImpl getInstance() {
        // Double-checked locking: volatile on instance makes the fully built object visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (OkHttpServiceImpl.class) {
                if (instance == null) {
                    instance = new OkHttpServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * POST已gzip的body到url，返回HTTP状态码
     */
    public RealResponse postData(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Encoding", "gzip")
                .post(body)
                .build();
        // execute blocks; try-with-resources closes the response and releases its connection,
        // since the body is never read.
        try (Response response = client.newCall(request).execute()) {
            RealResponse result = new RealResponse();
            result.status = response.code();
            return result;
        }
    }
}
