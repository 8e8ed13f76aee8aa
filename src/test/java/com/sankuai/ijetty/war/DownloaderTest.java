/*
 * Checks Downloader. getWarFileName keeps the last path segment of a URL. startDownload reports
 * through InstalledCallbacks, and on a refused connection, a non-200 answer or a failed write it
 * must call onError, skip onFinish and install nothing into webapps.
 */
package com.sankuai.ijetty.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sankuai.ijetty.IJettyApplication;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Test
    public void warFileNameIsTheLastPathSegment() {
        assertEquals("shop.war", Downloader.getWarFileName("http://127.0.0.1:9000/a/b/shop.war"));
        // A name without any slash comes back whole.
        assertEquals("shop.war", Downloader.getWarFileName("shop.war"));
    }

    @Test
    public void failedConnectionNon200AndFailedWriteCallOnErrorAndInstallNothing() throws Exception {
        Callbacks refused = new Callbacks();
        // Loopback port 1 is expected to refuse, giving the connection-failure case.
        Downloader.startDownload("http://127.0.0.1:1/refused.war", refused);
        assertTrue(refused.error.await(20, TimeUnit.SECONDS));

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            Callbacks missing = new Callbacks();
            Downloader.startDownload(server.url("/missing.war").toString(), missing);
            // Waits until the mock server has received the request, so the 404 was really served
            // before the callbacks are checked.
            server.takeRequest(20, TimeUnit.SECONDS);
            assertTrue(missing.error.await(20, TimeUnit.SECONDS));
            // onFinish must not follow the error; one second is allowed for it to fire wrongly.
            assertFalse(missing.finish.await(1, TimeUnit.SECONDS));

            // A folder where the download goes makes every write fail.
            assertTrue(new File(IJettyApplication.JETTY_DIR, DeployManager.TMP_DIR + "/unwritable.war").mkdirs());
            server.enqueue(new MockResponse().setBody("war bytes"));
            Callbacks unwritable = new Callbacks();
            Downloader.startDownload(server.url("/unwritable.war").toString(), unwritable);
            assertTrue(unwritable.error.await(20, TimeUnit.SECONDS));
            assertFalse(unwritable.finish.await(1, TimeUnit.SECONDS));
        }
        // Failed downloads leave nothing under webapps.
        assertFalse(new File(IJettyApplication.JETTY_DIR, "webapps/missing.war").exists());
        assertFalse(new File(IJettyApplication.JETTY_DIR, "webapps/unwritable.war").exists());
    }

    /**
     * Each latch counts down once, so await returns true only if that callback fired.
     */
    private static class Callbacks implements Downloader.InstalledCallbacks {
        final CountDownLatch finish = new CountDownLatch(1);
        final CountDownLatch error = new CountDownLatch(1);

        @Override
        public void onFinish() {
            finish.countDown();
        }

        @Override
        public void onError() {
            error.countDown();
        }
    }
}
