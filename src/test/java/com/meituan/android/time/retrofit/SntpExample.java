/*
 * Shows a caller plugging its own HTTP stack into SntpRetrofit. URL_CONNECTION_FACTORY builds each
 * RawCall over HttpURLConnection. main starts the time server on the port named by the
 * http.proxyPort system property, fetches the standard time once, and prints it with the local
 * clock's offset.
 */
package com.meituan.android.time.retrofit;

import com.meituan.android.time.server.TimeServer;
import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * README example: the stand-in time server runs on 127.0.0.1 at http.proxyPort, and a caller's
 * RawCall.Factory over HttpURLConnection reaches it through the JVM proxy setting.
 */
public class SntpExample {

    /**
     * The caller's transport: runs each GET on an HttpURLConnection.
     */
    static final RawCall.Factory URL_CONNECTION_FACTORY = request -> () -> {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        int code = connection.getResponseCode();
        // getInputStream throws for error codes, so codes from 400 up read the error stream
        // instead; this is how the 503 body in SntpRetrofitTest arrives.
        try (InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ResponseBody body = ResponseBody.create(connection.getContentType(), connection.getContentLengthLong(), stream);
            return new RawResponse() {
                public int code() { return code; }
                public String reason() { return null; }
                public String url() { return request.url(); }
                // Headers and reason stay null; Retrofit reads only the code and the body.
                public List<Header> headers() { return null; }
                public ResponseBody body() { return body; }
            };
        }
    };

    public static void main(String[] args) throws IOException {
        HttpServer server = TimeServer.start(Integer.getInteger("http.proxyPort"));
        try {
            long time = SntpRetrofit.getInstance(URL_CONNECTION_FACTORY).getStandardNetTime().execute().body().getTime();
            // The difference is positive when the local clock is ahead of the fetched time.
            System.out.println("standard net time " + time + ", local clock differs by "
                    + (System.currentTimeMillis() - time) + " ms");
        } finally {
            // stop(0) stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
