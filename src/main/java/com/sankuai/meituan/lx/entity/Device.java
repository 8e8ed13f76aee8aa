/*
 * Mutable bean with fluent setters: build returns an empty instance and each setter returns this,
 * so calls chain. toString quotes the uuid and prints the device type through DeviceType.toString.
 */
package com.sankuai.meituan.lx.entity;

/**
 * 设备信息
 */
public class Device {
    /**
     * 设备唯一标识
     */
    private String uuid;
    /**
     * 设备类型
     */
    private DeviceType deviceType;

    public static Device build(){
        return new Device();
    }

    public String getUuid() {
        return uuid;
    }

    public Device setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Device setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public String toString() {
        return "Device{" +
                "uuid='" + uuid + '\'' +
                ", deviceType=" + deviceType +
                '}';
    }
}
