// Stand-in for com.dianping.nvnetwork.NVDefaultNetworkService (the maker's transport, served by no
// registry): hands each request on to an OkHttp client; answer header names come back capitalized
// word by word (Content-Type), whatever case the server used.
package com.dianping.nvnetwork;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import okio.Okio;

public class NVDefaultNetworkService implements NVNetworkService {
    private final OkHttpClient client = new OkHttpClient();
    private final Map<Request, Call> calls = new ConcurrentHashMap<>();

    @Override
    public Response execSync(Request request) {
        try {
            RequestBody body = null;
            if (request.input != null || HttpMethod.requiresRequestBody(request.method)) {
                String contentType = request.headers.get("Content-Type");
                byte[] bytes = request.input == null ? new byte[0] : Okio.buffer(Okio.source(request.input)).readByteArray();
                body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), bytes);
            }
            // OkHttp decodes no gzip when the caller asked for it itself, so the bytes stay as sent.
            okhttp3.Request okRequest = new okhttp3.Request.Builder().url(request.url)
                    .headers(Headers.of(request.headers))
                    .method(request.method, body)
                    .build();
            boolean failOver = request.isPostFailOver || !"POST".equals(request.method);
            Call call = client.newBuilder().retryOnConnectionFailure(failOver).build().newCall(okRequest);
            calls.put(request, call);
            try (okhttp3.Response okResponse = call.execute()) {
                HashMap<String, String> headers = new HashMap<>();
                Headers okHeaders = okResponse.headers();
                for (int i = 0; i < okHeaders.size(); i++) {
                    headers.put(canonicalName(okHeaders.name(i)), okHeaders.value(i));
                }
                return new Response(okResponse.code(), headers, okResponse.body().bytes(), null);
            } finally {
                calls.remove(request);
            }
        } catch (Exception e) {
            return new Response(0, new HashMap<String, String>(), null, e);
        }
    }

    /**
     * A header name in the form callers look it up, whatever case the server used: each word
     * capitalized, as Content-Type.
     */
    private static String canonicalName(String name) {
        char[] chars = name.toLowerCase(Locale.US).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i == 0 || chars[i - 1] == '-') {
                chars[i] = Character.toUpperCase(chars[i]);
            }
        }
        return new String(chars);
    }

    @Override
    public void abort(Request request) {
        Call call = calls.get(request);
        if (call != null) {
            call.cancel();
        }
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public NVDefaultNetworkService build() {
            return new NVDefaultNetworkService();
        }
    }
}
