/*
 * Gzip-compresses the UTF-8 bytes of a string into an in-memory byte array. Null or empty input
 * and any encoding or I/O failure all yield null instead of an exception, so callers must check
 * for null.
 */
package com.sankuai.meituan.lx.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * gzip util
 */

public class Gzips {

    /**
     * gzip内容
     *
     * @param content content
     * @return gzip字节数组
     */
    public static byte[] gzipContent(String content) {
        if (content == null || "".equals(content)) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gzipOut = null;
        try {
            baos = new ByteArrayOutputStream();
            gzipOut = new GZIPOutputStream(baos);
            // ByteArrayOutputStream needs no I/O, so a failure here comes from the gzip stream
            // itself.
            gzipOut.write(content.getBytes("UTF-8"));
            gzipOut.flush();
            baos.close();
            // Closing the gzip stream writes the gzip trailer that flush alone does not, so
            // toByteArray must come after this. Closing baos first has no effect on a
            // ByteArrayOutputStream.
            gzipOut.close();
            return baos.toByteArray();
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Matters when write throws before the explicit closes; after a normal return these
            // repeat closes on streams already closed.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (gzipOut != null) {
                try {
                    gzipOut.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

}
