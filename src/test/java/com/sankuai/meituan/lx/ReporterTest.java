/*
 * Reporter queues events and posts them as gzipped JSON batches to a fixed online or offline URL.
 * These tests read each batch back from the MockWebServer and parse it with Gson. Tests b to d
 * each call Reporter.initialize again and queue one gateway response per post they expect.
 */
package com.sankuai.meituan.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sankuai.meituan.lx.entity.Config;
import com.sankuai.meituan.lx.entity.Device;
import com.sankuai.meituan.lx.entity.DeviceType;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.entity.Extra;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway is a MockWebServer reached as the JVM's HTTP proxy, as the fixed URLs stay. Reporter keeps
 * its state for the whole JVM, so the rejected-config test runs first (name order).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReporterTest {
    /**
     * Static because every test shares it, and the proxy properties name its port.
     */
    private static MockWebServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new MockWebServer();
        gateway.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        // Clears the proxy properties before stopping the server, so later classes in the same JVM
        // do not try the stopped gateway.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        gateway.shutdown();
    }

    /**
     * A complete config; the first test breaks one field at a time.
     */
    private static Config config() {
        return Config.build().setDevice(Device.build().setUuid("pos-1").setDeviceType(DeviceType.build().setValue("POS")))
                .setChannel("ch").setAppName("app").setAppVersion("1.0");
    }

    private static Event event(String bid) {
        return Event.build().setBusinessType("order").setBid(bid);
    }

    /**
     * A null request means takeRequest timed out with no post. The body is checked to be gzip and
     * then parsed as a single JSON object.
     */
    private static JsonObject takeBatch(RecordedRequest request) throws Exception {
        assertNotNull("no batch posted", request);
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        return JsonParser.parseReader(new InputStreamReader(new GZIPInputStream(request.getBody().inputStream()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void a_incompleteConfigIsRejectedAndInitializeThrows() {
        // An empty app version is rejected.
        assertThrows(RuntimeException.class, () -> Reporter.initialize(config().setAppVersion("")));
        // A device type without a value is rejected as well.
        assertThrows(RuntimeException.class, () -> Reporter.initialize(config().setDevice(
                Device.build().setUuid("pos-1").setDeviceType(DeviceType.build()))));
        // Both failed initializations leave Reporter uninitialized.
        assertFalse(Reporter.isInitialized());
    }

    @Test
    public void b_reportedEventsArriveAsOneBatch() throws Exception {
        gateway.enqueue(new MockResponse());
        Reporter.initialize(config());
        for (int i = 0; i < 3; i++) {
            Reporter.report(event("b" + i), Extra.build().setPoiId(42));
        }
        RecordedRequest request = gateway.takeRequest(10, TimeUnit.SECONDS);
        JsonObject batch = takeBatch(request);
        assertEquals(Constants.REPORT_URL, request.getPath());
        assertEquals("app", batch.get("appName").getAsString());
        assertEquals("pos-1", batch.getAsJsonObject("device").get("uuid").getAsString());
        JsonArray events = batch.getAsJsonArray("events");
        assertEquals(3, events.size());
        // setPoiId shows up as poi_id under the event's extra.
        assertEquals(42, events.get(2).getAsJsonObject().getAsJsonObject("extra").get("poi_id").getAsLong());
    }

    @Test
    public void c_incompleteEventsDroppedEmptyExtraFieldsLeftOutOfflineUrlUsed() throws Exception {
        gateway.enqueue(new MockResponse());
        Reporter.initialize(config().setOnline(false));
        // No business type or bid: dropped.
        Reporter.report(Event.build(), Extra.build().setPoiId(1));
        // An Extra with a tenant but no poi_id: dropped.
        Reporter.report(event("no-poi"), Extra.build().setTenantId(5));
        // The event's own empty extra lacks poi_id too: dropped.
        Reporter.report(event("own-extra-without-poi").setExtra(new JsonObject()));
        // Kept, but the empty action and zero tenant id are left out of its extra.
        Reporter.report(event("kept"), Extra.build().setPoiId(7).setUniqueKey("k").setAction("").setTenantId(0));
        RecordedRequest request = gateway.takeRequest(10, TimeUnit.SECONDS);
        JsonArray events = takeBatch(request).getAsJsonArray("events");
        assertEquals(Constants.REPORT_URL_OFFLINE, request.getPath());
        assertEquals(1, events.size());
        // Compared as a string, so the key order unique_key then poi_id matters too.
        assertEquals("{\"unique_key\":\"k\",\"poi_id\":7}", events.get(0).getAsJsonObject().get("extra").toString());
    }

    @Test
    public void d_fiftyEventsGoOutWithoutWaitingAndNon200IsRetried() throws Exception {
        gateway.enqueue(new MockResponse());
        Reporter.initialize(config());
        // This first post restarts the send interval.
        Reporter.report(event("tick"), Extra.build().setPoiId(1));
        takeBatch(gateway.takeRequest(10, TimeUnit.SECONDS));
        // The interval has just restarted: 50 events must not wait for the next one.
        gateway.enqueue(new MockResponse().setResponseCode(500));
        gateway.enqueue(new MockResponse());
        for (int i = 0; i < 50; i++) {
            Reporter.report(event("e" + i), Extra.build().setPoiId(1));
        }
        // The 2 s timeout is shorter than the sender's interval, so the batch must have gone out
        // once the 50th event arrived.
        assertEquals(50, takeBatch(gateway.takeRequest(2, TimeUnit.SECONDS)).getAsJsonArray("events").size());
        assertEquals(50, takeBatch(gateway.takeRequest(2, TimeUnit.SECONDS)).getAsJsonArray("events").size());
    }
}
