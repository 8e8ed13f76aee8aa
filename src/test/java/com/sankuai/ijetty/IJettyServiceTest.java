/*
 * Drives the Jetty service end to end under Robolectric through DeployManager's start and stop
 * calls. Each test checks the results over real loopback sockets and through the broadcast counts
 * that AndroidHost keeps. tearDown shuts the host down only once ServerManager reports no server,
 * so no test leaves Jetty running for the next one. AndroidHost.await polls a condition until a
 * timeout; given a condition that never holds, it simply spends the whole timeout and serves as a
 * pause.
 */
package com.sankuai.ijetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;

import com.sankuai.ijetty.deployer.ServerManager;
import com.sankuai.ijetty.war.DeployManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IJettyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default webapp context; tests match a fragment of its page body.
     */
    private static final String LOCAL_SERVER = "http://127.0.0.1:8080/localServer/";
    /**
     * Broadcast action the service sends on POS connection changes; key_type 1 comes on connect
     * and 2 on disconnect, as the second test checks.
     */
    private static final String MESSENGER = "com.sankuai.erp.cashier.messenger";
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() throws InterruptedException {
        host.shutdown(() -> !ServerManager.getInstance(app).hasServer());
    }

    @Test
    public void serviceStartServesDefaultWebappAndStopStopsJetty() throws Exception {
        DeployManager.startJettyService(app);
        // The start runs asynchronously, so the page is polled for up to 30 s instead of being
        // fetched once.
        assertTrue(host.await(() -> AndroidHost.serves(LOCAL_SERVER, "<h1>localServer</h1>"), 30000));
        // At least one rather than exactly one, since a failing start may be retried and broadcast
        // again.
        assertTrue(host.broadcasts(DeployManager.START_ACTION) >= 1);
        // The same webapp must also answer on port 7983, a second listener beside 8080.
        assertTrue(AndroidHost.serves("http://127.0.0.1:7983/localServer/", "<h1>localServer</h1>"));
        // Files the first start lays out in the Jetty home, version.code included.
        for (String path : new String[] {"webapps/localServer.war", "etc/webdefault.xml",
                "etc/realm.properties", "etc/keystore", "contexts/localServer", "version.code"}) {
            assertTrue(path, new File(IJettyApplication.JETTY_DIR, path).exists());
        }

        // Snapshot taken before stopping, because earlier stops may already be counted; only
        // growth past it proves this stop.
        int stops = host.broadcasts(DeployManager.STOP_ACTION);
        DeployManager.stopJettyService(app);
        assertTrue(host.await(() -> host.broadcasts(DeployManager.STOP_ACTION) > stops, 30000));
        // The stop broadcast can come before the socket closes, so port 8080 gets its own 5 s
        // poll.
        assertTrue(host.await(() -> !AndroidHost.isOpen(8080), 5000));
    }

    @Test
    public void posAliveServiceConnectAndDisconnectBroadcastLoginAndLogout() throws Exception {
        // Registers a fake POS service that the package manager resolves by its action and that
        // binds to a plain Binder, so the service's bind succeeds and onServiceConnected fires.
        ComponentName pos = new ComponentName("com.sankuai.cashier", IJettyService.POS_SERVICE_PACKAGE_NAME);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(pos);
        shadowOf(app.getPackageManager()).addIntentFilterForService(pos,
                new IntentFilter(IJettyService.POS_SERVICE_PACKAGE_NAME));
        shadowOf(app).setComponentNameAndServiceForBindService(pos, new Binder());

        DeployManager.startJettyService(app);
        // Waits for the start too, so that no retried start is left when the service is destroyed.
        assertTrue(host.await(() -> host.broadcasts(MESSENGER) == 1 && AndroidHost.serves(LOCAL_SERVER, "localServer"), 30000));
        // Simulates the POS service going away on the first bound connection.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(pos);
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> MESSENGER.equals(intent.getAction())).collect(Collectors.toList());
        // Exactly two: the connect broadcast and the disconnect one, in that order.
        assertEquals(2, sent.size());
        assertEquals(1, sent.get(0).getIntExtra("key_type", 0));
        assertEquals(2, sent.get(1).getIntExtra("key_type", 0));
    }

    @Test
    public void startWhileStartedDoesNothing() throws Exception {
        DeployManager.startJettyService(app);
        assertTrue(host.await(() -> AndroidHost.serves(LOCAL_SERVER, "localServer"), 30000));
        // Lets any broadcasts still pending from the first start land before the counts are taken.
        host.await(() -> false, 500);
        int starts = host.broadcasts(DeployManager.START_ACTION);
        int stops = host.broadcasts(DeployManager.STOP_ACTION);
        // A second start while the server is up; neither START nor STOP may grow within the next
        // second.
        DeployManager.startJettyService(app);
        host.await(() -> false, 1000);
        assertEquals(starts, host.broadcasts(DeployManager.START_ACTION));
        assertEquals(stops, host.broadcasts(DeployManager.STOP_ACTION));
    }

    /**
     * INIT and the START of the start command may each fail and be retried, so the number of
     * stops depends on how they interleave; the retries of each run out all the same.
     */
    @Test
    public void failingStartIsStoppedAndRetriedUntilTheRetriesRunOut() throws Exception {
        // Holding 8080 on loopback makes every Jetty start fail to bind; try-with-resources
        // releases the port when the test ends.
        try (ServerSocket busy = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            DeployManager.startJettyService(app);
            // At least MAX_RETRY_TIMES stops show the failing starts were stopped and retried that
            // often.
            assertTrue(host.await(() -> host.broadcasts(DeployManager.STOP_ACTION) >= IJettyService.MAX_RETRY_TIMES, 30000));
            // Waits until the stop count stays the same across a 3 s window, for at most 30 s. For
            // example, counts of 3 then 4 loop again, while 4 then 4 end the loop.
            long end = System.currentTimeMillis() + 30000;
            int stops;
            do {
                stops = host.broadcasts(DeployManager.STOP_ACTION);
                host.await(() -> false, 3000);
            } while (host.broadcasts(DeployManager.STOP_ACTION) != stops && System.currentTimeMillis() < end);
            // Fails if the loop ended on the deadline while stops were still coming, that is, if
            // the retries never ran out.
            assertEquals(stops, host.broadcasts(DeployManager.STOP_ACTION));
        }
    }
}
