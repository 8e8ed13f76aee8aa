/*
 * Routes each OkHttp request through an NVNetworkService first and falls back to the rest of the
 * interceptor chain when that attempt fails. intercept converts the request (buffered body, header
 * map with added gzip and length headers) and runs it synchronously with execSync. A thrown error,
 * a null response or an unsuccessful one sends the original request on with chain.proceed. A
 * success is turned into an OkHttp Response, gunzipped as it is read, and returned without calling
 * the chain. Each interceptor, made only through create, owns one service built from the Context.
 */
package com.sankuai.ijetty.shark;

import android.content.Context;

import com.dianping.nvnetwork.NVDefaultNetworkService;
import com.dianping.nvnetwork.NVNetworkService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SharkInterceptor implements Interceptor {
    private static final String HEADER_POST_FAIL_OVER = "post-fail-over";
    private static final Logger logger = LogManager.getLogger(SharkInterceptor.class);
    private NVNetworkService nvNetworkService;

    /**
     * Private, so instances come only from create, and each one builds its own service.
     */
    private SharkInterceptor(Context context) {
        nvNetworkService = new NVDefaultNetworkService.Builder(context).build();
    }

    public static SharkInterceptor create(Context context) {

        return new SharkInterceptor(context);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        try {
            Request request = chain.request();
            // convertRequest returns null on failure, and that null is still passed to execSync; a
            // throw from execSync is logged and handled like a null response.
            com.dianping.nvnetwork.Request dpRequest = convertRequest(request);
            com.dianping.nvnetwork.Response dpResponse = null;
            try {
                dpResponse = nvNetworkService.execSync(dpRequest);
            } catch (Throwable throwable) {
                logger.error("execute() error {}", throwable.getMessage());
            }
            // The service threw (or was handed no request): fall back to the regular chain
            if (dpResponse == null) {
                // The fallback sends the caller's original request, so the chain never sees the
                // Accept-Encoding or length headers added only to the converted copy.
                return chain.proceed(request);
            }
            IOException exception = getExceptionFromDpResponse(dpResponse);
            if (exception != null) {
                // Shark reported an error: fall back to the regular chain
                logger.error("execute() error {}", exception.getMessage());
                // The chain is reached only on these failures, so a successful service response
                // skips every later interceptor and the network call.
                return chain.proceed(request);
            } else {
                // Any IOException raised while building this Response propagates instead of
                // falling back to the chain.
                return convertResponse(request, dpResponse);
            }
        } catch (IOException e) {
            // Rethrows unchanged, so IOExceptions from proceed or convertResponse reach the caller
            // as they are; other exception types are not caught here.
            throw e;
        }
    }

    /**
     * Copies the whole body into memory, so the body is written once here and again if the chain
     * is used as a fallback.
     */
    private com.dianping.nvnetwork.Request convertRequest(Request originRequest) {
        try {
            String postFailOver = originRequest.header(HEADER_POST_FAIL_OVER);
            ByteArrayOutputStream out = null;
            if (originRequest.body() != null) {
                out = new ByteArrayOutputStream();
                BufferedSink sink = Okio.buffer(Okio.sink(out));
                originRequest.body().writeTo(sink);
                // Flushes the buffered sink into out before the bytes are taken; an empty body
                // then attaches no input.
                sink.emit();
            }
            com.dianping.nvnetwork.Request.Builder builder = new com.dianping.nvnetwork.Request.Builder();
            builder.url(originRequest.url().toString())
                    .method(originRequest.method())
                    .headers(convertHeaders(originRequest));
            if (out != null && out.size() > 0) {
                builder.input(new ByteArrayInputStream(out.toByteArray()));
            }
            // Only the exact value "true" enables post fail-over; a missing header or any other
            // value disables it.
            if (postFailOver != null && postFailOver.equals("true")) {
                builder.isPostFailOver(true);
            } else {
                builder.isPostFailOver(false);
            }
            return builder.build();
        } catch (Throwable throwable) {
            logger.error("convertRequest() error {}", throwable.getMessage());
        }
        // Reached only when conversion threw; the null result goes on to execSync in intercept.
        return null;
    }

    /**
     * A repeated header name keeps only its last value, and gzip is requested unless
     * Accept-Encoding or Range is already present.
     */
    private HashMap<String, String> convertHeaders(Request request) {
        Headers requestHeaders = request.headers();
        HashMap<String, String> headers = new HashMap<>();
        int size = requestHeaders.size();
        for (int i = 0; i < size; i++) {
            headers.put(requestHeaders.name(i), requestHeaders.value(i));
        }
        try {
            if (headers.get("Accept-Encoding") == null && headers.get("Range") == null) {
                headers.put("Accept-Encoding", "gzip");
            }
            RequestBody requestBody = request.body();
            if (requestBody == null) {
                return headers;
            }

            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                headers.put("Content-Type", contentType.toString());
            }

            long contentLength = requestBody.contentLength();
            // A known length replaces Transfer-Encoding with Content-Length. At -1 (unknown) the
            // body goes chunked.
            if (contentLength != -1L) {
                headers.put("Content-Length", Long.toString(contentLength));
                headers.remove("Transfer-Encoding");
            } else {
                headers.put("Transfer-Encoding", "chunked");
            }
        } catch (Throwable throwable) {
            logger.error("convertHeaders() error {}", throwable.getMessage());
        }
        return headers;
    }

    /**
     * Returns null for success; otherwise a Throwable error becomes the cause, another object its
     * toString message, and a missing error a fixed message.
     */
    private IOException getExceptionFromDpResponse(com.dianping.nvnetwork.Response dpResponse) {
        if (dpResponse.isSuccess()) {
            return null;
        }
        Object error = dpResponse.error();
        if (error == null) {
            return new IOException("error not found");
        } else if (error instanceof Throwable) {
            return new IOException((Throwable) error);
        } else {
            return new IOException(error.toString());
        }
    }

    /**
     * The Response is tied to the intercepted request, so callers see it as the answer to what
     * they sent.
     */
    private Response convertResponse(Request request, com.dianping.nvnetwork.Response dpResponse) throws IOException {
        try {
            ResponseBody body = ResponseBody.create(null, new byte[0]);
            // An answer without Content-Type keeps its body with no media type.
            String contentType = dpResponse.headers().get("Content-Type");
            MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
            // The match ignores case, so "GZIP" also triggers decoding; the length header goes
            // too, because the decompressed body is streamed with length -1.
            if ("gzip".equalsIgnoreCase(dpResponse.headers().get("Content-Encoding")) && dpResponse.result() != null) {
                dpResponse.headers().remove("Content-Encoding");
                dpResponse.headers().remove("Content-Length");

                // Decompress the gzip payload while it is read; the length is unknown
                Source source = Okio.source(new ByteArrayInputStream(dpResponse.result()));
                GzipSource gzipSource = new GzipSource(source);
                body = ResponseBody.create(mediaType, -1L, Okio.buffer(gzipSource));
            } else if (dpResponse.result() != null && dpResponse.result().length > 0) {
                // An empty or missing payload without gzip keeps the default empty body.
                body = ResponseBody.create(mediaType, dpResponse.result());
            }
            // The protocol is fixed to HTTP/1.1 and the message left empty; the map-based headers
            // hold one value per name.
            return new Response.Builder().request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .headers(Headers.of(dpResponse.headers()))
                    .code(dpResponse.statusCode())
                    .body(body)
                    .message("")
                    .build();
        } catch (Throwable throwable) {
            logger.error("convertResponse() error {}", throwable.getMessage());
            throw new IOException(throwable);
        }
    }
}
