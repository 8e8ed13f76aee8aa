/*
 * A manual example rather than a check. It initializes Reporter with a complete Config, reports
 * three events with an Extra, then sleeps so the background sender can post them.
 */
package com.sankuai.meituan.lx;

import com.sankuai.meituan.lx.entity.Config;
import com.sankuai.meituan.lx.entity.Device;
import com.sankuai.meituan.lx.entity.DeviceType;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.entity.Extra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README example, run on demand (-Dtest=ReporterExample): reports three events to the gateway,
 * to the offline one with -Dlx.online=false.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ReporterExample {

    @Test
    public void reportThreeEvents() throws InterruptedException {
        // lx.online defaults to true; false makes Reporter use the offline gateway.
        Reporter.initialize(Config.build()
                .setOnline(Boolean.parseBoolean(System.getProperty("lx.online", "true")))
                .setDevice(Device.build().setUuid("pos-0001").setDeviceType(DeviceType.build().setValue("POS")))
                .setChannel("demo").setAppName("example").setAppVersion("1.0"));
        for (int i = 1; i <= 3; i++) {
            Reporter.report(Event.build().setBusinessType("order").setBid("b_" + i),
                    Extra.build().setPoiId(1001).setAction("pay"));
        }
        // The sender posts every 5 s.
        Thread.sleep(7000);
    }
}
