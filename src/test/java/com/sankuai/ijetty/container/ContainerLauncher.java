package com.sankuai.ijetty.container;

import android.content.Intent;
import android.net.Uri;

import com.sankuai.ijetty.AndroidHost;
import com.sankuai.ijetty.IJettyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would (Robolectric creates ContainerApplication from the manifest),
 * delivers the data URI -Duri=... to MainActivity and keeps serving until interrupted.
 * Run: mvn -q test -Dtest=ContainerLauncher -Duri='ijetty://container?command=12'
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerLauncher {

    @Test
    public void run() throws InterruptedException {
        String uri = System.getProperty("uri", "ijetty://container?command=12");
        System.out.println("JETTY_DIR: " + IJettyApplication.JETTY_DIR);
        System.out.println("URI: " + uri);
        AndroidHost host = new AndroidHost();
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create();
        while (!Thread.currentThread().isInterrupted()) {
            host.pump();
            if (activity.get().isFinishing() && !activity.get().isDestroyed()) {
                activity.destroy();
                System.out.println("MainActivity finished");
            }
            Thread.sleep(100);
        }
    }
}
