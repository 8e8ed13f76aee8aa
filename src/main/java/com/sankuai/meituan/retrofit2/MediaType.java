/*
 * Keeps the original string unchanged for toString and extracts only the first charset parameter.
 */
package com.sankuai.meituan.retrofit2;

import java.nio.charset.Charset;

/**
 * A content type such as "text/plain; charset=UTF-8".
 */
public final class MediaType {
    private final String mediaType;
    private final String charset;

    private MediaType(String mediaType, String charset) {
        this.mediaType = mediaType;
        this.charset = charset;
    }

    /**
     * Returns null if the string is null or has no "type/subtype" before its parameters.
     */
    public static MediaType parse(String string) {
        if (string == null) {
            return null;
        }
        String[] parts = string.split(";");
        String type = parts[0].trim();
        int slash = type.indexOf('/');
        // Rejects a type with no slash, a leading slash or a trailing slash: "text", "/json" and
        // "text/" all give null.
        if (slash <= 0 || slash == type.length() - 1) {
            return null;
        }
        String charset = null;
        for (int i = 1; i < parts.length && charset == null; i++) {
            String[] parameter = parts[i].split("=", 2);
            if (parameter.length == 2 && parameter[0].trim().equalsIgnoreCase("charset")) {
                // For "text/html; charset=\"UTF-8\"" the second part splits into charset and
                // "UTF-8" with its quotes removed; the loop stops at the first charset found.
                charset = parameter[1].trim().replace("\"", "");
            }
        }
        return new MediaType(string, charset);
    }

    /**
     * Returns null if there is no charset parameter; throws if the charset is not supported.
     */
    public Charset charset() {
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for a
        // bad name.
        return charset == null ? null : Charset.forName(charset);
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
