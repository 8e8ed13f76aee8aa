/*
 * Base for agent printers, holding the printer address, the device id and a single job callback.
 * Registering a callback replaces the previous one, and release clears it. Subclasses provide
 * init, job status, addJob and updateAddress.
 */
package com.sankuai.erp.print.access;

import com.sankuai.erp.print.schedule.PrintJobCallback;

/**
 * AbstractAgentPrinter
 */

public abstract class AbstractAgentPrinter implements IAgentPrinter {

    /**
     * 打印IP地址，格式为：XX.XX.XX.XX
     */
    protected String mAddress;

    /**
     * 设备号
     */
    protected final String mDeviceId;

    /**
     * 回调打印调度
     */
    protected PrintJobCallback mPrintJobCallback;

    protected AbstractAgentPrinter(String address, String deviceId) {
        mAddress = address;
        mDeviceId = deviceId;
    }

    @Override
    public void release() {
        mPrintJobCallback = null;
    }

    @Override
    public void registerPrintJobCallback(PrintJobCallback printJobCallback) {
        // There is one callback slot; PrintManager fills it once with a fan-out to all of its
        // listeners.
        mPrintJobCallback = printJobCallback;
    }

    public String getAddress() {
        return mAddress;
    }
}
