/*
 * Abstract response body exposing a content type, a length and a byte stream. string() decodes the
 * stream to text, and create() wraps an InputStream by first reading it fully into memory.
 */
package com.sankuai.meituan.retrofit2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okio.Buffer;

/**
 * Response body, for InputStream I/O and conversion only.
 */
public abstract class ResponseBody implements Closeable {
    public abstract String contentType();

    public abstract long contentLength();

    public abstract InputStream source();

    /**
     * No-op by default; the body made by create() overrides it to close its buffer.
     */
    public void close() {
    }

    public String string() {
        InputStream stream = null;
        String result = null;
        // Any failure, including an unknown charset name or a read error, is swallowed and yields
        // null; the stream is closed either way.
        try {
            // The charset comes from the Content-Type's charset parameter, else UTF-8:
            // "text/plain; charset=GBK" decodes as GBK and "application/json" as UTF-8.
            String charset = null;
            if (contentType() != null) {
                MediaType contentType = MediaType.parse(contentType());
                charset = contentType == null ? null : (contentType.charset() == null ? null : contentType.charset().name());
            }
            if (charset == null) {
                charset = "UTF-8";
            }
            stream = source();
            Buffer buffer = new Buffer();
            buffer.readFrom(stream);
            result = new String(buffer.readByteArray(), charset);
        } catch (Throwable ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return result;
    }

    public static ResponseBody create(final String contentType,
                                      final long contentLength,
                                      final InputStream stream)
            throws IOException {
        // The whole stream is drained here, so read errors surface from create(). The caller's
        // stream is not closed, a null stream gives an empty body, and the reported length is the
        // given value, not the buffered size.
        final Buffer buffer = new Buffer();
        if (stream != null) {
            buffer.readFrom(stream);
        }

        return new ResponseBody() {
            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public InputStream source() {
                // Reading this stream consumes the buffered bytes, so the content can be read in
                // full only once.
                return buffer.inputStream();
            }

            @Override
            public void close() {
                buffer.close();
            }
        };
    }
}
