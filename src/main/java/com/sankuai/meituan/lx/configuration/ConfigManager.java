/*
 * Holds the process-wide Config in an eagerly created singleton. initialize stores a config only
 * when every required field is present. getReportUrl chooses the gateway from the stored config's
 * online flag.
 */
package com.sankuai.meituan.lx.configuration;

import com.sankuai.meituan.lx.Constants;
import com.sankuai.meituan.lx.entity.Config;

import org.apache.commons.lang3.StringUtils;

/**
 * ConfigManager
 */
public class ConfigManager {

    private static ConfigManager sInstance = new ConfigManager();

    private boolean init = false;

    private Config config;

    public static ConfigManager getInstance() {
        return sInstance;
    }

    public boolean isInitialized(){
        return init;
    }

    public void initialize(Config config) {
        // Requires a device with a non-empty uuid, a device type with a non-empty value, and a
        // non-empty channel, appName and appVersion. A rejected config changes nothing, so any
        // config accepted earlier, and its init flag, remain in place.
        if(config == null || config.getDevice() == null ||
                StringUtils.isEmpty(config.getDevice().getUuid()) ||
                config.getDevice().getDeviceType() == null ||
                StringUtils.isEmpty(config.getDevice().getDeviceType().getValue()) ||
                StringUtils.isEmpty(config.getChannel()) ||
                StringUtils.isEmpty(config.getAppName()) ||
                StringUtils.isEmpty(config.getAppVersion())){
            return;
        }
        this.config = config;
        this.init = true;
    }

    public Config getConfig() {
        return config;
    }

    public String getReportUrl(){
        // With no accepted config, the online gateway is used.
        if(config==null||config.isOnline()){
            return Constants.REPORT_URL;
        }else{
            return Constants.REPORT_URL_OFFLINE;
        }
    }
}
