package com.sankuai.meituan.lx;

import com.sankuai.meituan.lx.entity.Config;
import com.sankuai.meituan.lx.entity.Device;
import com.sankuai.meituan.lx.entity.DeviceType;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.entity.Extra;

/**
 * README example: reports three events; with argument "offline" they go to the offline gateway.
 */
public class ReporterExample {

    public static void main(String[] args) throws Exception {
        Reporter.initialize(Config.build()
                .setOnline(!(args.length > 0 && "offline".equals(args[0])))
                .setDevice(Device.build().setUuid("pos-0001").setDeviceType(DeviceType.build().setValue("POS")))
                .setChannel("demo").setAppName("example").setAppVersion("1.0"));
        for (int i = 1; i <= 3; i++) {
            Reporter.report(Event.build().setBusinessType("order").setBid("b_" + i),
                    Extra.build().setPoiId(1001).setAction("pay"));
        }
        Thread.sleep(7000);
        System.exit(0);
    }
}
