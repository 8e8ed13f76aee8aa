/*
 * A manual runner, not a check: it asserts nothing and prints what each launch left behind. It
 * prints whether port 8080 is open and what the Jetty home holds.
 */
package com.sankuai.ijetty.container;

import com.sankuai.ijetty.AndroidHost;
import com.sankuai.ijetty.IJettyApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (Robolectric creates ContainerApplication from the manifest),
 * delivers each data URI of -Duri="URI [URI ...]" to MainActivity, the next one 3 s after the
 * previous activity finished, and keeps serving until interrupted.
 * Run: mvn -q test -Dtest=ContainerLauncher -Duri='ijetty://container?command=12'
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerLauncher {

    @Test
    public void run() throws InterruptedException {
        System.out.println("JETTY_DIR: " + IJettyApplication.JETTY_DIR);
        AndroidHost host = new AndroidHost();
        // Without the property it sends a single start URI; several URIs are split on runs of
        // whitespace.
        for (String uri : System.getProperty("uri", "ijetty://container?command=12").trim().split("\\s+")) {
            System.out.println("URI: " + uri);
            MainActivity activity = host.launch(MainActivity.class, uri);
            // Waits up to 60 s for MainActivity to finish handling the URI.
            host.await(activity::isFinishing, 60000);
            host.await(() -> false, 3000);
            System.out.println("MainActivity finished; port 8080 open: " + AndroidHost.isOpen(8080) + "; JETTY_DIR holds "
                    + Arrays.toString(IJettyApplication.JETTY_DIR.list()));
        }
        // Calls pump every 100 ms until the thread is interrupted, so the server stays reachable
        // for manual requests.
        while (!Thread.currentThread().isInterrupted()) {
            host.pump();
            Thread.sleep(100);
        }
    }
}
