/*
 * Exercises SharkCallFactory, whose newCall(Request) returns an OkHttp Call carried out through an
 * NVNetworkService. Every request goes to a MockWebServer on loopback. The tests check status
 * codes, headers and bodies, gzip decoding, single execution, the mapping of failures to
 * IOException, resending of POSTs and async enqueue. The helpers gzip, refusedUrl and
 * failingService are package-visible and shared with SharkInterceptorTest.
 */
package com.sankuai.ijetty.shark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dianping.nvnetwork.NVNetworkService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharkCallFactoryTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in setUp and
     * shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private SharkCallFactory factory;

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The class-level @Config makes Robolectric build a plain Application, so the manifest's
        // ContainerApplication startup does not run for these tests.
        factory = SharkCallFactory.create(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Gzips text for a response body. The byte count passed is text.length(), which equals the
     * UTF-8 length only for ASCII text: "unzipped" gives 8 chars and 8 bytes. close() writes the
     * gzip trailer, and without it the body is truncated.
     */
    static Buffer gzip(String text) throws IOException {
        Buffer gzipped = new Buffer();
        GzipSink sink = new GzipSink(gzipped);
        sink.write(new Buffer().writeUtf8(text), text.length());
        sink.close();
        return gzipped;
    }

    private Request post(String url) {
        // OkHttp appends charset=utf-8 to a String body's media type, which is why the recorded
        // header reads "text/plain; charset=utf-8".
        return new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("text/plain"), "ping")).build();
    }

    @Test
    public void executeSendsRequestAndReturnsAnswer() throws Exception {
        // Status 201 and a custom header check that non-200 codes and arbitrary headers pass
        // through unchanged.
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setHeader("X-Reply", "yes").setBody("pong"));

        Response response = factory.newCall(post(server.url("/echo").toString())).execute();

        assertEquals(201, response.code());
        assertEquals("yes", response.header("X-Reply"));
        assertEquals("pong", response.body().string());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST /echo HTTP/1.1", recorded.getRequestLine());
        assertEquals("ping", recorded.getBody().readUtf8());
        assertEquals("text/plain; charset=utf-8", recorded.getHeader("Content-Type"));
    }

    /** Header names are found whatever case the server wrote them in. */
    @Test
    public void gzipAnswerIsDecoded() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-type", "application/json").setHeader("Content-encoding", "gzip").setBody(gzip("unzipped")));

        Response response = factory.newCall(new Request.Builder().url(server.url("/")).build()).execute();

        assertEquals("unzipped", response.body().string());
        // The factory drops Content-Encoding once it has decoded the body, so a caller will not
        // try to decode it again.
        assertNull(response.header("Content-Encoding"));
        // The factory itself asks for gzip on the outgoing request.
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void secondExecuteThrows() throws Exception {
        server.enqueue(new MockResponse());
        Call call = factory.newCall(new Request.Builder().url(server.url("/")).build());
        call.execute();
        try {
            call.execute();
            fail();
        } catch (RuntimeException expected) {
            // Only one request reached the server, so the second execute was refused before any
            // network use.
            assertEquals(1, server.getRequestCount());
        }
    }

    /**
     * Binds a free loopback port, then closes the socket before the URL is used, so nothing
     * listens there and a connection is refused.
     */
    static String refusedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test(expected = IOException.class)
    public void refusedConnectionThrowsIOException() throws Exception {
        factory.newCall(new Request.Builder().url(refusedUrl()).build()).execute();
    }

    /** Puts a service that throws on every request in place of the one the object built. */
    static void failingService(Object owner) throws Exception {
        // getDeclaredField looks only in the object's own class, so owner must declare
        // nvNetworkService itself; it works for both SharkCallFactory and the interceptor.
        Field field = owner.getClass().getDeclaredField("nvNetworkService");
        field.setAccessible(true);
        field.set(owner, new NVNetworkService() {
            @Override
            public com.dianping.nvnetwork.Response execSync(com.dianping.nvnetwork.Request request) {
                // An unchecked exception from the service; the tests using this helper expect an
                // IOException from the factory and a chain fallback from the interceptor.
                throw new IllegalStateException("connection failed");
            }

            @Override
            public void abort(com.dianping.nvnetwork.Request request) {
            }
        });
    }

    @Test(expected = IOException.class)
    public void serviceThatThrowsGivesIOException() throws Exception {
        failingService(factory);
        factory.newCall(new Request.Builder().url(server.url("/")).build()).execute();
    }

    /** Neither an answer without Content-Type nor a body of unknown length loses its data. */
    @Test
    public void contentTypeMayBeMissingFromAnswerAndUnknownLengthBodyKeepsIt() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        RequestBody unknownLength = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("text/plain");
            }

            @Override
            public long contentLength() {
                // -1 marks a body of unknown length, which must still be sent in full.
                return -1L;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("streamed");
            }
        };

        Response response = factory.newCall(new Request.Builder().url(server.url("/")).post(unknownLength).build()).execute();

        assertEquals("plain", response.body().string());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("streamed", recorded.getBody().readUtf8());
        // Exact "text/plain" here, since contentType() gives the media type directly and no
        // charset is appended.
        assertEquals("text/plain", recorded.getHeader("Content-Type"));
    }

    /** A POST whose kept-alive connection drops is sent again only when its header asks for it. */
    @Test
    public void postIsSentAgainOnlyWithPostFailOverHeader() throws Exception {
        // The first GET leaves a kept-alive connection. The next queued response drops the
        // connection after reading the POST, so two requests are counted and no answer comes back.
        Request get = new Request.Builder().url(server.url("/")).build();
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        factory.newCall(get).execute();
        try {
            factory.newCall(post(server.url("/").toString())).execute();
            fail();
        } catch (IOException expected) {
            assertEquals(2, server.getRequestCount());
        }

        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // With post-fail-over set, the dropped POST is sent again and gets this third response.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("second"));
        factory.newCall(get).execute();
        Request request = post(server.url("/").toString()).newBuilder().header("post-fail-over", "true").build();
        assertEquals("second", factory.newCall(request).execute().body().string());
    }

    @Test
    public void enqueueAnswersCallback() throws Exception {
        // Collects either the body string or the IOException from the callback thread; poll waits
        // up to 10 s for each.
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answers.add(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answers.add(response.body().string());
            }
        };
        server.enqueue(new MockResponse().setHeader("Content-type", "application/json").setHeader("Content-encoding", "gzip").setBody(gzip("async")));

        factory.newCall(new Request.Builder().url(server.url("/")).build()).enqueue(callback);
        assertEquals("async", answers.poll(10, TimeUnit.SECONDS));
        factory.newCall(new Request.Builder().url(refusedUrl()).build()).enqueue(callback);
        // A refused connection must reach onFailure with an IOException, not onResponse.
        assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof IOException);
    }
}
