/*
 * Reads one value from a classpath properties file whose base name is also the key looked up.
 */
package com.sankuai.erp.print.util;

import com.sankuai.erp.print.log.PRTLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
    private static final String TAG = "PropertiesUtils";

    /**
     * 获取代理打印机的名字
     */
    public static String getAgentPrinterName(String propertiesName) {
        // For "agent", loads agent.properties and returns its "agent" entry. A missing resource or
        // key gives null; a load error is logged, and the lookup proceeds on whatever was loaded.
        InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(propertiesName + ".properties");
        Properties pps = new Properties();
        if (in == null) {
            return null;
        }
        try {
            pps.load(in);
        } catch (IOException e) {
            PRTLog.e(TAG, "PropertiesUtils load agent printer name exception", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                PRTLog.e(TAG, "PropertiesUtils close exception", e);
            }
        }
        return pps.getProperty(propertiesName);
    }
}
