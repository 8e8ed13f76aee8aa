/*
 * Singleton cache of agent printers, keyed by printer type joined with device id.
 * createAgentPrinter looks up the class name configured for the type, builds it by reflection
 * through its two-String constructor and stores it under the same key that getAgentPrinter reads.
 */
package com.sankuai.erp.print.access;

import com.sankuai.erp.print.exception.ExceptionCode;
import com.sankuai.erp.print.exception.PrintRuntimeException;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.util.PrintUtils;
import com.sankuai.erp.print.util.PropertiesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * AgentPrinters的获取
 */

public class AgentPrinterFactory {

    private static final String TAG = "AgentPrinterFactory";

    private static volatile AgentPrinterFactory sInstance;

    private Map<String, AbstractAgentPrinter> agentPrinters = new HashMap<>();

    public static AgentPrinterFactory getInstance() {
        if (sInstance == null) {
            synchronized (AgentPrinterFactory.class) {
                if (sInstance == null) {
                    sInstance = new AgentPrinterFactory();
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取缓存中的底层打印机交互处理类
     *
     * @param agentPrinterType 打印机类型，AIDL or SOCKET
     * @param deviceId         打印机MAC地址
     * @return 底层打印机交互处理类
     */
    public AbstractAgentPrinter getAgentPrinter(String agentPrinterType, String deviceId) {
        // Returns null when no printer has been created for this type and device pair.
        return agentPrinters.get(PrintUtils.jointString(agentPrinterType, deviceId));
    }

    /**
     * 创建底层打印交互类
     *
     * @param agentPrinterType 打印机类型，AIDL or SOCKET
     * @param deviceId         打印机MAC地址
     * @param ip               打印机Ip地址
     * @return AbstractAgentPrinter
     */
    public AbstractAgentPrinter createAgentPrinter(String agentPrinterType, String deviceId, String ip) {
        String newAgentPrinterName = PropertiesUtils.getAgentPrinterName(agentPrinterType);
        AbstractAgentPrinter newAgentPrinter = null;
        try {
            // Arguments go in as ip, then deviceId, to match AbstractAgentPrinter(address,
            // deviceId). getConstructor only finds a public (String, String) constructor.
            newAgentPrinter = (AbstractAgentPrinter) Class.forName(newAgentPrinterName)
                    .getConstructor(String.class, String.class).newInstance(ip, deviceId);
            // An existing entry with the same key is replaced by the new instance.
            agentPrinters.put(PrintUtils.jointString(agentPrinterType, deviceId), newAgentPrinter);
            return newAgentPrinter;
        } catch (Exception e) {
            PRTLog.e(TAG, "Can not get agent printer by name: " + newAgentPrinterName, e);
            throw new PrintRuntimeException(ExceptionCode.SCHEDULE_EXCEPTION, "createAgentPrinter failed", e);
        }
    }

    public void clearAgentPrinter() {
        // After clearing, the next job for a device creates a new printer with a new callback.
        agentPrinters.clear();
    }

}
