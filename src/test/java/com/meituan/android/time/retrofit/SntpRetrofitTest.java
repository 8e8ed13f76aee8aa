/*
 * Checks that SntpRetrofit sends its GET through the transport handed in, here SntpExample's
 * HttpURLConnection factory routed by the proxy properties to a MockWebServer. It also checks that
 * success and error answers are mapped the way Retrofit maps them.
 */
package com.meituan.android.time.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sankuai.meituan.retrofit2.Response;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SntpRetrofitTest {

    @Test
    public void standardNetTimeGoesThroughTheCallersTransport() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"time\":1234567890123}"));
        // The second answer is a 503 with an HTML body that Gson could not parse, so it must stay
        // unconverted.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("<html>busy</html>"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            SntpRetrofit sntp = SntpRetrofit.getInstance(SntpExample.URL_CONNECTION_FACTORY);

            Response<SntpNetWorkResult> response = sntp.getStandardNetTime().execute();
            assertEquals(200, response.code());
            assertEquals(1234567890123L, response.body().getTime());
            // Through a proxy the request line carries the absolute url, which shows the call went
            // by way of the proxy properties.
            assertEquals("GET http://api.mobile.example/time/standard HTTP/1.1", server.takeRequest().getRequestLine());

            // An error answer keeps its code and is not converted.
            response = sntp.getStandardNetTime().execute();
            assertEquals(503, response.code());
            assertNull(response.body());
        } finally {
            // Clearing the properties keeps later tests in this JVM from being routed to the
            // closed server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.shutdown();
        }
    }
}
