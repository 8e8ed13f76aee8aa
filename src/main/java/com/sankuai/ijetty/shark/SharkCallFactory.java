/*
 * Lets OkHttp callers send requests through an NVNetworkService instead of OkHttp's own transport.
 * newCall wraps each request in a NetCall, which converts it straight away into the service's
 * request type. The whole body is buffered, the headers are copied into a map, and gzip and length
 * headers are added. execute sends that converted request synchronously with execSync. An
 * unsuccessful service response becomes an IOException, and a successful one is rebuilt as an
 * OkHttp Response whose gzip payload is decompressed as it is read. enqueue runs execute on a new
 * thread, and every call from one factory shares the single service built from the Context.
 */
package com.sankuai.ijetty.shark;

import android.content.Context;

import com.dianping.nvnetwork.NVDefaultNetworkService;
import com.dianping.nvnetwork.NVNetworkService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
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

public class SharkCallFactory implements Call.Factory {
    /**
     * Read in convertRequest; only the exact, case-sensitive value "true" turns on isPostFailOver,
     * so "TRUE" or "1" leaves it off.
     */
    private static final String HEADER_POST_FAIL_OVER = "post-fail-over";
    private static final String TAG = "SharkCallFactory";
    private static final Logger logger = LogManager.getLogger(SharkCallFactory.class);
    /**
     * Built once in the constructor and handed to every NetCall this factory creates, including
     * clones.
     */
    private NVNetworkService nvNetworkService;

    public static SharkCallFactory create(Context context) {
        return new SharkCallFactory(context);
    }

    public SharkCallFactory(Context context) {
        nvNetworkService = new NVDefaultNetworkService.Builder(context).build();
    }


    @Override
    public Call newCall(Request request) {
        return new NetCall(nvNetworkService, request);
    }

    /**
     * The conversion result is fixed at construction, so a call whose conversion failed keeps a
     * null dpRequest and every execute on it fails in checkDpRequest.
     */
    class NetCall implements Call {
        private NVNetworkService nvNetworkService;
        private Request originalRequest;
        private com.dianping.nvnetwork.Request dpRequest;
        private boolean canceled = false;
        private boolean executed = false;

        public NetCall(NVNetworkService nvNetworkService, Request originalRequest) {
            this.nvNetworkService = nvNetworkService;
            this.originalRequest = originalRequest;
            // The body is written out here, when the call is created, not when it runs; a
            // conversion failure leaves dpRequest null.
            this.dpRequest = convertRequest(originalRequest);
        }

        public Request request() {
            return originalRequest;
        }

        public Response execute() throws IOException {
            // The lock makes check-and-set atomic, so of two threads entering execute only one
            // proceeds; the other gets a RuntimeException, not an IOException.
            synchronized (this) {
                if (executed) {
                    throw new RuntimeException("Request is executed!");
                }
                executed = true;
            }
            // The flag is checked once, before sending; stopping a call already inside execSync
            // depends on abort.
            if (canceled) {
                throw new IOException("Already canceled");
            }
            checkDpRequest();
            com.dianping.nvnetwork.Response dpResponse = null;
            try {
                dpResponse = nvNetworkService.execSync(dpRequest);
            } catch (Throwable throwable) {
                logger.error("SharkCallFactoryexecute() error {}", throwable.getMessage());
                // Every Throwable from the service, runtime errors included, is wrapped, so
                // callers of execute see only IOException from the send itself.
                throw new IOException(throwable);
            }
            // A null service response is returned as a null Response rather than an exception;
            // enqueue then passes that null to onResponse.
            if (dpResponse == null) {
                return null;
            }
            IOException exception = getExceptionFromDpResponse(dpResponse);
            if (exception != null) {
                throw exception;
            } else {
                return convertResponse(dpResponse);
            }
        }

        public void enqueue(final Callback callback) {
            // Each enqueue starts its own thread named by TAG, with no pool limiting how many run
            // at once; both callbacks run on that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Response response;
                    try {
                        response = execute();
                    } catch (IOException e) {
                        // Cancel, conversion and send failures all end here, and the return keeps
                        // onResponse from also being called.
                        callback.onFailure(NetCall.this, e);
                        return;
                    }
                    try {
                        callback.onResponse(NetCall.this, response);
                    } catch (IOException e) {
                        // An IOException thrown by the callback's own onResponse is only logged,
                        // because this thread has no caller to rethrow to.
                        logger.error("SharkCallFactoryenqueue() error {}", e.getMessage());
                    }
                }
            }, TAG).start();
        }

        public void cancel() {
            try {
                // abort receives this call's converted request; if abort throws, canceled stays
                // false and a later execute still proceeds.
                nvNetworkService.abort(dpRequest);
                canceled = true;
            } catch (Throwable throwable) {
                logger.error("SharkCallFactorycancel() error {}", throwable.getMessage());
            }
        }

        public boolean isExecuted() {
            return executed;
        }

        public boolean isCanceled() {
            return canceled;
        }

        public Call clone() {
            // The clone starts unexecuted and uncanceled and converts the original request again,
            // writing its body a second time.
            return new NetCall(nvNetworkService, originalRequest);
        }

        private com.dianping.nvnetwork.Request convertRequest(Request originRequest) {

            try {
                String postFailOver = originRequest.header(HEADER_POST_FAIL_OVER);
                ByteArrayOutputStream out = null;
                if (originRequest.body() != null) {
                    out = new ByteArrayOutputStream();
                    BufferedSink sink = Okio.buffer(Okio.sink(out));
                    originRequest.body().writeTo(sink);
                    // emit pushes the buffered bytes into out; without it toByteArray could miss
                    // data still held in the sink's buffer.
                    sink.emit();
                }
                com.dianping.nvnetwork.Request.Builder builder = new com.dianping.nvnetwork.Request.Builder();
                builder.url(originRequest.url().toString())
                        .method(originRequest.method())
                        .headers(convertHeaders(originRequest));
                // A body that wrote zero bytes attaches no input at all.
                if (out != null && out.size() > 0) {
                    builder.input(new ByteArrayInputStream(out.toByteArray()));
                }
                if (postFailOver != null && postFailOver.equals("true")) {
                    builder.isPostFailOver(true);
                } else {
                    builder.isPostFailOver(false);
                }
                return builder.build();
            } catch (Throwable throwable) {
                // Any failure, such as writeTo throwing, is logged and yields null, which
                // checkDpRequest later turns into an IOException.
                logger.error("SharkCallFactoryconvertRequest() error {}", throwable.getMessage());
            }
            return null;
        }

        private Response convertResponse(com.dianping.nvnetwork.Response dpResponse) throws IOException {
            try {
                // The default empty body gives an answer with no payload a non-null body.
                ResponseBody body = ResponseBody.create(null, new byte[0]);
                // An answer without Content-Type keeps its body with no media type.
                String contentType = dpResponse.headers().get("Content-Type");
                MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
                if ("gzip".equalsIgnoreCase(dpResponse.headers().get("Content-Encoding")) && dpResponse.result() != null) {
                    // These headers are dropped before being copied into the Response because the
                    // body handed on is decompressed, so the original encoding and length no
                    // longer describe it.
                    dpResponse.headers().remove("Content-Encoding");
                    dpResponse.headers().remove("Content-Length");

                    // Decompress the gzip payload while it is read; the length is unknown
                    Source source = Okio.source(new ByteArrayInputStream(dpResponse.result()));
                    GzipSource gzipSource = new GzipSource(source);
                    body = ResponseBody.create(mediaType, -1L, Okio.buffer(gzipSource));
                } else if (dpResponse.result() != null && dpResponse.result().length > 0) {
                    body = ResponseBody.create(mediaType, dpResponse.result());
                }
                // The protocol is fixed to HTTP/1.1 and the message left empty; headers come from
                // the service's map, so each name carries a single value.
                return new Response.Builder().request(originalRequest)
                        .protocol(Protocol.HTTP_1_1)
                        .headers(Headers.of(dpResponse.headers()))
                        .code(dpResponse.statusCode())
                        .body(body)
                        .message("")
                        .build();
            } catch (Throwable throwable) {
                logger.error("SharkCallFactoryconvertResponse() error {}", throwable.getMessage());
                // A failure while building the Response reaches the caller of execute as an
                // IOException.
                throw new IOException(throwable);
            }
        }

        /**
         * Copying into a HashMap keeps only the last value of a repeated name: headers "Accept: a"
         * and "Accept: b" leave just "b".
         */
        private HashMap<String, String> convertHeaders(Request request) {
            Headers requestHeaders = request.headers();
            HashMap<String, String> headers = new HashMap<>();
            int size = requestHeaders.size();
            for (int i = 0; i < size; i++) {
                headers.put(requestHeaders.name(i), requestHeaders.value(i));
            }
            try {
                // Adding gzip here is what makes convertResponse decode gzip; it is skipped when
                // the caller chose an encoding or sent a Range header.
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
                // Example: a 12-byte body sets Content-Length to "12" and drops any
                // Transfer-Encoding the caller set.
                if (contentLength != -1L) {
                    headers.put("Content-Length", Long.toString(contentLength));
                    headers.remove("Transfer-Encoding");
                } else {
                    // A length of -1 means unknown. In that case the body is sent chunked.
                    headers.put("Transfer-Encoding", "chunked");
                }
            } catch (Throwable throwable) {
                // A failure reading the body's type or length is logged, and the headers built so
                // far are still returned.
                logger.error("SharkCallFactoryconvertHeaders() error {}", throwable.getMessage());
            }
            return headers;
        }

        private void checkDpRequest() throws IOException {
            if (dpRequest == null) {
                throw new IOException("convert com.dianping.nvnetwork.Request failed");
            }
        }

        /**
         * A Throwable error becomes the cause, any other error object supplies its toString as the
         * message, and a missing error gives a fixed message.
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
    }
}
