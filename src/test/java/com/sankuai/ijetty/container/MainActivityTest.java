package com.sankuai.ijetty.container;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sankuai.ijetty.AndroidHost;
import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.deployer.ServerManager;
import com.sankuai.ijetty.war.DeployManager;
import com.sankuai.ijetty.war.Installer;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URI = "ijetty://container?";
    private static final String LOCAL_SERVER = "http://127.0.0.1:8080/localServer/";
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() throws InterruptedException {
        host.shutdown(() -> !ServerManager.getInstance(RuntimeEnvironment.getApplication()).hasServer());
    }

    @Test
    public void uriStartsRestartsByStoppingFirstAndStops() throws Exception {
        // Command 12 finishes the activity during launch itself, without waiting for Jetty to come
        // up.
        assertTrue(host.launch(MainActivity.class, URI + "command=12").isFinishing());
        assertTrue(host.await(() -> AndroidHost.serves(LOCAL_SERVER, "localServer"), 30000));
        // Lets late broadcasts from the start settle before the counts are snapshotted.
        host.await(() -> false, 500);

        int stops = host.broadcasts(DeployManager.STOP_ACTION);
        int starts = host.broadcasts(DeployManager.START_ACTION);
        MainActivity restart = host.launch(MainActivity.class, URI + "command=11");
        // The restart activity stays open while the stop and the new start run.
        assertFalse(restart.isFinishing());
        // Passes only when both a stop and a start are counted after the snapshot and the activity
        // has finished, which shows the stop came first.
        assertTrue(host.await(() -> host.broadcasts(DeployManager.STOP_ACTION) > stops
                && host.broadcasts(DeployManager.START_ACTION) > starts && restart.isFinishing(), 30000));
        assertTrue(host.await(() -> AndroidHost.serves(LOCAL_SERVER, "localServer"), 30000));
        host.await(() -> false, 500);

        int stopsBefore = host.broadcasts(DeployManager.STOP_ACTION);
        MainActivity stop = host.launch(MainActivity.class, URI + "command=13");
        assertTrue(host.await(() -> host.broadcasts(DeployManager.STOP_ACTION) > stopsBefore && stop.isFinishing(), 30000));
        assertTrue(host.await(() -> !AndroidHost.isOpen(8080), 5000));
    }

    /** On a new device: no Jetty home yet, so no webapps/ for the war until it is installed. */
    @Test
    public void warUrlIsDownloadedInstalledAndServed() throws Exception {
        Installer.delete(IJettyApplication.JETTY_DIR);
        ByteArrayOutputStream war = new ByteArrayOutputStream();
        // Builds in memory a one-entry war whose index.html the deployed context must serve.
        try (ZipOutputStream zip = new ZipOutputStream(war)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>hello war</p>".getBytes());
        }
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(war.toByteArray())));
            // Port 0 lets the OS pick a free port on loopback.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            // The war file name hello.war becomes the context path /hello/ checked below.
            MainActivity activity = host.launch(MainActivity.class,
                    URI + "war_url=" + server.url("/apps/hello.war"));
            // The wait stays inside the try so the mock server is still up while the download
            // runs.
            assertTrue(host.await(activity::isFinishing, 30000));
        }
        assertTrue(host.await(() -> AndroidHost.serves("http://127.0.0.1:8080/hello/", "<p>hello war</p>"), 30000));
        // The default webapp is served too, so the missing Jetty home was set up as well.
        assertTrue(host.await(() -> AndroidHost.serves(LOCAL_SERVER, "localServer"), 30000));
    }
}
