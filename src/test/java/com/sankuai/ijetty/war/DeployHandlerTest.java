/*
 * Binds IJettyService and wraps the returned binder in a Messenger. It sends commands 12, 13, 11
 * and 10, each with a replyTo Messenger whose handler runs on the main looper. Each command must
 * get one reply in order, whose what echoes the command and whose arg1 is 20. Jetty must then be
 * serving the default webapp.
 */
package com.sankuai.ijetty.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sankuai.ijetty.AndroidHost;
import com.sankuai.ijetty.IJettyService;
import com.sankuai.ijetty.deployer.ServerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeployHandlerTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() throws InterruptedException {
        host.shutdown(() -> !ServerManager.getInstance(RuntimeEnvironment.getApplication()).hasServer());
    }

    @Test
    public void messengerCommandsAreDoneAndAnswered() throws Exception {
        Messenger service = new Messenger(host.bind(new Intent(RuntimeEnvironment.getApplication(), IJettyService.class)));
        final List<Message> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, because Android recycles a Message once handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        });
        for (int command : new int[] {12, 13, 11, 10}) {
            Message message = Message.obtain(null, command);
            message.replyTo = client;
            service.send(message);
            // Pumped twice so that the command and then the reply it sends are both handled before
            // the next command goes out.
            host.pump();
            host.pump();
        }
        assertEquals(4, replies.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(new int[] {12, 13, 11, 10}[i], replies.get(i).what);
            assertEquals(20, replies.get(i).arg1);
        }
        // The sequence ends with Jetty running, so the default webapp must come up.
        assertTrue(host.await(() -> AndroidHost.serves("http://127.0.0.1:8080/localServer/", "localServer"), 30000));
    }
}
