/*
 * Maps the numeric action codes used on the socket to named operations, each with a Chinese
 * description.
 */
package com.sankuai.erp.print.support.socket;

public enum SocketActionEnum {
    HEART_BEAT(0, "心跳"),
    CREATE_PRINTER(1, "创建打印机"),
    CREATE_SUNMI_PRINTER(2, "创建商米打印机"),
    DELETE_PRINTER(3, "删除打印机"),
    GET_USB_DEVICES(4, "获取USB设备列表"),
    ADD_PRINT_JOB(5, "添加打印任务"),
    OPEN_DRAWER(6, "开钱箱"),
    SET_PRINT_CODE(7, "设置防漏码"),
    PRINTER_STATUS_CHANGE(9, "打印机状态变更"),
    PRINTJOB_STATUS_CHANGE(10, "打印任务状态变更"),
    QUERY_PRINTER_STATUS(11, "打印机状态查询"),
    QUERY_PRINTJOB_STATUS(12, "打印任务状态查询"),
    UPDATE_PRINTER_STATUS(13, "更新打印机状态"),
    ;

    private int action;
    private String message;

    SocketActionEnum(int action, String message) {
        this.action = action;
        this.message = message;
    }

    public int getAction() {
        return action;
    }

    /**
     * Scans all values in turn. A code that matches no constant, such as 8, returns HEART_BEAT
     * instead of null, so a switch on the result never receives null.
     */
    public static SocketActionEnum fromAction(int action) {
        for (SocketActionEnum socketActionEnum : SocketActionEnum.values()) {
            if (action == socketActionEnum.getAction()) {
                return socketActionEnum;
            }
        }
        return HEART_BEAT;
    }
}
