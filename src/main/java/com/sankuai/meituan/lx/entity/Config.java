/*
 * Mutable holder for global SDK settings. Each setter returns this, so a config is chained from
 * build(). ConfigManager.initialize checks device, channel, appName and appVersion before
 * accepting it. online defaults to true, which selects REPORT_URL. A null log leaves all Logs
 * output disabled.
 */
package com.sankuai.meituan.lx.entity;

import com.sankuai.meituan.lx.service.LogService;

/**
 * 全局配置 Config
 */
public class Config {
    /**
     * 是否线上环境
     */
    private Boolean online = true;
    /**
     * 设备信息
     */
    private Device device;
    /**
     * 渠道
     */
    private String channel;
    /**
     * app名称
     */
    private String appName;
    /**
     * app版本号
     */
    private String appVersion;
    /**
     * 日志
     */
    private LogService log = null;

    public static Config build(){
        return new Config();
    }

    /**
     * Returns a boxed Boolean, but the field starts as true and setOnline takes a primitive, so it
     * is never null when getReportUrl unboxes it.
     */
    public Boolean isOnline() {
        return online;
    }

    /**
     * false makes ConfigManager.getReportUrl return REPORT_URL_OFFLINE.
     */
    public Config setOnline(boolean online) {
        this.online = online;
        return this;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * The device must have a non-empty uuid and device type value, or ConfigManager rejects the
     * whole config.
     */
    public Config setDevice(Device device) {
        this.device = device;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public Config setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public Config setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Config setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public LogService getLog() {
        return log;
    }

    /**
     * The LogService that Logs forwards to; null makes every Logs call a no-op.
     */
    public Config setLog(LogService log) {
        this.log = log;
        return this;
    }

    @Override
    public String toString() {
        // online is not part of this text.
        return "Config{" +
                "device=" + device +
                ", channel='" + channel + '\'' +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", log=" + log +
                '}';
    }
}
