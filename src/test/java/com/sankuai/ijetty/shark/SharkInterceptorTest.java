/*
 * Puts SharkInterceptor first in an OkHttp client and a stub interceptor after it. A 299 answer
 * therefore shows that the Shark interceptor passed the request down the chain instead of
 * answering itself. The tests check that a reachable server is answered through the service with
 * gzip decoded, that a refused connection or a throwing service falls back to the chain, and that
 * an answer without Content-Type keeps its body. The @Config avoids the manifest application's
 * startup.
 */
package com.sankuai.ijetty.shark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharkInterceptorTest {
    /** Answers 299 in place of the network, so a test sees when the chain was reached. */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(SharkInterceptor.create(RuntimeEnvironment.getApplication()))
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) {
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(299).message("chain").body(ResponseBody.create(null, "")).build();
                }
            })
            .build();

    @Test
    public void answersThroughServiceWithDecodedGzip() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-type", "application/json").setHeader("Content-encoding", "gzip").setHeader("X-Reply", "yes")
                .setBody(SharkCallFactoryTest.gzip("unzipped")));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute();

            // 200 rather than 299 proves the service answered and the chain was never reached.
            assertEquals(200, response.code());
            assertEquals("yes", response.header("X-Reply"));
            // Decoding removes Content-Encoding, as in the factory.
            assertNull(response.header("Content-Encoding"));
            assertEquals("unzipped", response.body().string());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void refusedConnectionFallsBackToChain() throws IOException {
        Request request = new Request.Builder().url(SharkCallFactoryTest.refusedUrl()).build();

        // The service's connection is refused, so the interceptor hands the request on to the
        // stub.
        assertEquals(299, client.newCall(request).execute().code());
    }

    @Test
    public void serviceThatThrowsFallsBackToChain() throws Exception {
        // Interceptors keep the order they were added in, so index 0 is the SharkInterceptor whose
        // service gets replaced.
        SharkCallFactoryTest.failingService(client.interceptors().get(0));
        Request request = new Request.Builder().url(SharkCallFactoryTest.refusedUrl()).build();

        assertEquals(299, client.newCall(request).execute().code());
    }

    @Test
    public void answerWithoutContentTypeKeepsItsBody() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("plain"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            assertEquals("plain", client.newCall(new Request.Builder().url(server.url("/")).build()).execute().body().string());
        } finally {
            server.shutdown();
        }
    }
}
