package com.sankuai.ijetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sankuai.ijetty.deployer.ServerManager;
import com.sankuai.ijetty.war.DeployManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IJettyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() throws InterruptedException {
        host.shutdown();
        assertTrue(host.await(() -> !ServerManager.getInstance(app).hasServer(), 20000));
    }

    @Test
    public void serviceStartServesDefaultWebappAndStopStopsJetty() throws Exception {
        DeployManager.startJettyService(app);
        assertTrue(host.await(() -> broadcasts(DeployManager.START_ACTION) == 1, 30000));
        assertTrue(get("http://127.0.0.1:8080/localServer/").contains("<h1>localServer</h1>"));
        assertTrue(get("http://127.0.0.1:7983/localServer/").contains("<h1>localServer</h1>"));
        for (String path : new String[] {"webapps/localServer.war", "etc/webdefault.xml",
                "etc/realm.properties", "etc/keystore", "contexts/localServer", "version.code"}) {
            assertTrue(path, new File(IJettyApplication.JETTY_DIR, path).exists());
        }

        DeployManager.stopJettyService(app);
        assertTrue(host.await(() -> broadcasts(DeployManager.STOP_ACTION) == 1, 30000));
        assertTrue(host.await(() -> !isOpen(8080), 5000));
    }

    @Test
    public void startWhileStartedDoesNothing() throws Exception {
        DeployManager.startJettyService(app);
        assertTrue(host.await(() -> broadcasts(DeployManager.START_ACTION) == 1, 30000));
        DeployManager.startJettyService(app);
        host.pump();
        Thread.sleep(1000);
        host.pump();
        assertEquals(1, broadcasts(DeployManager.START_ACTION));
        assertEquals(0, broadcasts(DeployManager.STOP_ACTION));
    }

    @Test
    public void failingStartIsStoppedAndRetriedFourTimes() throws Exception {
        try (ServerSocket busy = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            DeployManager.startJettyService(app);
            assertTrue(host.await(() -> broadcasts(DeployManager.STOP_ACTION) == 4, 30000));
            Thread.sleep(1000);
            host.pump();
            assertEquals(4, broadcasts(DeployManager.STOP_ACTION));
        }
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    static boolean isOpen(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
