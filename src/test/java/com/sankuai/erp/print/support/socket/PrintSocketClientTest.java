/*
 * Connects a PrintSocketClient to a local PrintServer and checks how replies reach
 * sendMessageWithResponse callbacks. A status query for an unknown job id comes back as
 * JOB_NOT_EXISTS. A second query, whose callback is cancelled by its UUID right after sending,
 * delivers nothing within two seconds. The client disconnects and the server stops in finally, so
 * the port is freed even when an assertion fails.
 */
package com.sankuai.erp.print.support.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.sankuai.erp.print.schedule.PrintJobStatus;
import com.sankuai.erp.print.server.PrintServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintSocketClientTest {

    /** cancelResponse with the caller's UUID removes the reply subscription. */
    @Test
    public void cancelledReplyIsNotDelivered() throws Exception {
        PrintServer server = new PrintServer("127.0.0.1", 9103);
        server.start();
        // Building the client opens nothing; connect below does that, and the latch holds the test
        // until onConnect fires so that no message goes out before the link exists.
        PrintSocketClient client = new PrintSocketClient(null, 9103);
        try {
            final CountDownLatch connected = new CountDownLatch(1);
            client.addConnectionCallback(new ConnectionCallback() {
                @Override
                public void onConnect() {
                    connected.countDown();
                }

                @Override
                public void onDisconnect() {
                }
            });
            client.connect("127.0.0.1", 9103);
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            int query = SocketActionEnum.QUERY_PRINTJOB_STATUS.getAction();
            // The body is the JSON form of a status query for job id "job", which the server has
            // never printed.
            String content = new Gson().toJson(RequestBeanGenerator.generateQueryPrintjobStatusTO("job"));
            BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();

            client.sendMessageWithResponse(query, content, reply(replies));
            assertEquals(Integer.valueOf(PrintJobStatus.JOB_NOT_EXISTS.getCode()), replies.poll(10, TimeUnit.SECONDS));

            UUIDResponseCallback<Integer> cancelled = reply(replies);
            client.sendMessageWithResponse(query, content, cancelled);
            client.cancelResponse(cancelled.getUuid());
            // An empty queue after two seconds shows the reply subscription under that UUID was
            // removed.
            assertNull(replies.poll(2, TimeUnit.SECONDS));
        } finally {
            client.disConnect();
            server.stop();
        }
    }

    /**
     * Each callback has its own UUID through getUuid; on a reply it puts the response content into
     * the shared queue.
     */
    private static UUIDResponseCallback<Integer> reply(final BlockingQueue<Integer> replies) {
        return new UUIDResponseCallback<Integer>() {
            @Override
            public void onResponse(Response<Integer> response) {
                replies.add(response.getContent());
            }
        };
    }
}
