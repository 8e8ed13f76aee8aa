/*
 * Creates RequestBody instances from a file or a byte array, parsing the content-type string with
 * MediaType.parse; when parsing yields null, the body reports a null content type.
 */
package com.sankuai.meituan.retrofit2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okio.Buffer;

public final class RequestBodyBuilder {
    public static RequestBody build(File file, String contentType) {
        if (file == null) {
            throw new NullPointerException("file == null");
        }

        final MediaType mediaType = MediaType.parse(contentType);

        return new RequestBody() {
            @Override
            public String contentType() {
                return mediaType == null ? null : mediaType.toString();
            }

            @Override
            public long contentLength() {
                // The file's length is read on each call, so the result follows the file's size at
                // the moment it is asked for.
                return file.length();
            }

            @Override
            public void writeTo(OutputStream sink) throws IOException {
                InputStream source = null;
                try {
                    // A fresh stream is opened on every writeTo call, so the body can be written
                    // more than once. The whole file is loaded into a Buffer before anything
                    // reaches the sink, and a failure while closing is ignored.
                    source = new FileInputStream(file);
                    Buffer buffer = new Buffer();
                    buffer.readFrom(source);
                    buffer.writeTo(sink);
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        };
    }

    public static RequestBody build(byte[] content, String contentType) {
        return build(MediaType.parse(contentType), content);
    }

    /**
     * The array is captured without a copy, so changes made to it before writing show up in the
     * written bytes.
     */
    static RequestBody build(final MediaType contentType, final byte[] content) {
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        return build(contentType, content, 0, content.length);
    }

    private static RequestBody build(final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
        Utils.checkOffsetAndCount(content.length, offset, byteCount);
        return new RequestBody() {
            @Override
            public String contentType() {
                return contentType == null ? null : contentType.toString();
            }

            @Override
            public long contentLength() {
                // The length is the slice size, not the array size; through the public overloads
                // the slice is always the full array, so a 10-byte array gives offset 0 and
                // byteCount 10.
                return byteCount;
            }

            @Override
            public void writeTo(OutputStream sink) throws IOException {
                sink.write(content, offset, byteCount);
            }
        };
    }
}
