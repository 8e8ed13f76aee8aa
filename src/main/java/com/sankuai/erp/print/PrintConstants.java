package com.sankuai.erp.print;

/**
 * Constants 管理
 */

public class PrintConstants {

    /**
     * 当前Print Schedule版本号，规则XX:v1.1.0
     */
    public static final String SCHEDULE_VERSION = "v1.1.0";

    /**
     * 坐标AIDL打印
     */
    public static final String AGENT_PRINTER_TYPE_AIDL = "aidl";

    /**
     * 坐标SOCKET打印
     */
    public static final String AGENT_PRINTER_TYPE_SOCKET = "socket";

}
