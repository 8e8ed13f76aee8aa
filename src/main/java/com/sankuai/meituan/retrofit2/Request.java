/*
 * Immutable HTTP request value. The constructor checks url and method and freezes the headers, and
 * the accessors expose the fields. Builder creates new instances, or starts from an existing
 * request's fields through newBuilder(), so a changed copy can be made without touching the
 * original. Besides url, method, headers and body, it carries an auto-downgrade flag and an
 * OperatorOrigin that describes how cached data should be used.
 */
package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.cache.OperatorOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Retrofit Request, contain url, headers and body.
 */
public final class Request {
    private final String url;
    private final String method;
    private final List<Header> headers;
    private final RequestBody body;
    private final boolean isAutoDowngrade;
    private final OperatorOrigin origin;

    /**
     * Kept for existing callers; it fixes auto-downgrade to false and attaches an OperatorOrigin
     * built with all builder defaults.
     */
    @Deprecated
    public Request(String url, String method, List<Header> headers, RequestBody body) {
        this(url, method, headers, body, false, new OperatorOrigin.Builder().build());
    }

    Request(String url,
            String method,
            List<Header> headers,
            RequestBody body,
            boolean isAutoDowngrade,
            OperatorOrigin origin) {
        // Only url and method are required; body and origin may be null.
        if (url == null) {
            throw new NullPointerException("URL must not be null.");
        }
        if (method == null) {
            throw new NullPointerException("Method must not be null.");
        }
        this.url = url;
        this.method = method;
        if (headers == null) {
            this.headers = Collections.emptyList();
        } else {
            // The headers are copied into a new list and wrapped read-only, so later changes to
            // the caller's list do not reach this request and callers of headers() cannot modify
            // it; a null list becomes an empty one.
            this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
        }
        this.body = body;
        this.isAutoDowngrade = isAutoDowngrade;
        this.origin = origin;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public List<Header> headers() {
        return headers;
    }

    boolean isAutoDowngrade() {
        return isAutoDowngrade;
    }

    public OperatorOrigin operatorOrigin() {
        return origin;
    }

    /**
     * Case-insensitive lookup that returns the first match: with headers [Accept: a, accept: b],
     * header("ACCEPT") returns "a". A null name or no match gives null.
     */
    public String header(String name) {
        if (name != null && headers != null && !headers.isEmpty()) {
            for (Header header : headers) {
                if (name.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }

        return null;
    }

    public RequestBody body() {
        return body;
    }

    public static final class Builder {
        private String url;
        private String method;
        private Headers.Builder headersBuilder;
        private RequestBody body;
        private boolean isAutoDowngrade;
        private OperatorOrigin origin;

        /**
         * A new builder defaults to GET with no headers, auto-downgrade off and a null origin.
         */
        public Builder() {
            method = "GET";
            headersBuilder = new Headers.Builder();
        }

        Builder(Request request) {
            this.url = request.url();
            this.method = request.method();
            this.body = request.body();
            this.headersBuilder = Headers.of(request.headers()).newBuilder();
            this.isAutoDowngrade = request.isAutoDowngrade;
            this.origin = request.origin;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder header(String name, String value) {
            headersBuilder.set(name, value);
            return this;
        }

        public Builder headers(List<Header> headers) {
            // Replaces the whole header set, discarding earlier header() and addHeader() calls on
            // this builder.
            this.headersBuilder = Headers.of(headers).newBuilder();
            return this;
        }

        public Builder addHeader(String name, String value) {
            headersBuilder.add(name, value);
            return this;

        }

        public Builder removeHeader(String name) {
            headersBuilder.removeAll(name);
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        public Builder operatorOrigin(OperatorOrigin origin) {
            this.origin = origin;
            return this;
        }

        public Request build() {
            // A null url is only caught here, by the constructor's check.
            return new Request(url, method, headersBuilder.build().get(), body, isAutoDowngrade, origin);
        }
    }
}
