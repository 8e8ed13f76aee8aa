/*
 * Checks that a request body built from bytes or from a file reports its length and type and
 * writes exactly its bytes, and that ResponseBody.string decodes with the charset its content type
 * names. The helper written collects a body's output in memory so the tests can compare bytes.
 */
package com.sankuai.meituan.retrofit2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BodyTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] written(RequestBody body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void requestBodiesWriteTheBytesAndLengthsTheyPromise() throws IOException {
        byte[] content = {1, 2, 3, 4, 5};
        RequestBody bytes = RequestBodyBuilder.build(content, "application/octet-stream");
        assertEquals(5, bytes.contentLength());
        assertArrayEquals(content, written(bytes));
        assertEquals("application/octet-stream", bytes.contentType());

        File file = folder.newFile();
        Files.write(file.toPath(), content);
        // A type string that is not a valid media type is expected to give null, not to be passed
        // through.
        RequestBody fileBody = RequestBodyBuilder.build(file, "no type");
        assertNull(fileBody.contentType());
        assertEquals(5, fileBody.contentLength());
        assertArrayEquals(content, written(fileBody));
        // Written again, the file is read anew.
        assertArrayEquals(content, written(fileBody));
    }

    @Test
    public void responseBodyStringHonoursTheCharset() throws IOException {
        // é takes one byte in ISO-8859-1 but two in UTF-8, so café is 4 bytes here and 5 in the
        // UTF-8 case below.
        byte[] latin1 = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("caf\u00e9", ResponseBody.create("text/plain; charset=\"ISO-8859-1\"", 4, new ByteArrayInputStream(latin1)).string());
        byte[] utf8 = "caf\u00e9".getBytes(StandardCharsets.UTF_8);
        // With no charset parameter, the bytes are expected to decode as UTF-8.
        assertEquals("caf\u00e9", ResponseBody.create("text/plain", 5, new ByteArrayInputStream(utf8)).string());
        // An unknown charset name is expected to make string() give null rather than throw.
        assertNull(ResponseBody.create("text/plain; charset=unknown-charset", 4, new ByteArrayInputStream(latin1)).string());
    }
}
