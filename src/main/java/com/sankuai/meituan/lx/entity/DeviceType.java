/*
 * Wraps one string; setValue returns this for chaining, and toString returns the bare value, which
 * is what Device.toString shows.
 */
package com.sankuai.meituan.lx.entity;

/**
 * 设备类型
 */
public class DeviceType {
    /**
     * 类型值，ConfigManager要求非空
     */
    private String value;

    public static DeviceType build(){
        return new DeviceType();
    }

    public String getValue() {
        return value;
    }

    public DeviceType setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return value;
    }
}
