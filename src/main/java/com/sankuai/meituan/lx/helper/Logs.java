/*
 * Static log helpers that forward to the LogService in ConfigManager's current config. Every call
 * does nothing until a config with a non-null log has been accepted.
 */
package com.sankuai.meituan.lx.helper;

import com.sankuai.meituan.lx.configuration.ConfigManager;

/**
 * 将日志输出到配置中的LogService
 */
public class Logs {

    public static void info(String msg) {
        if (isLogEnabled()) {
            ConfigManager.getInstance().getConfig().getLog().info(msg);
        }
    }

    public static void error(String msg) {
        if (isLogEnabled()) {
            ConfigManager.getInstance().getConfig().getLog().error(msg);
        }
    }

    public static void error(String msg, Throwable e) {
        if (isLogEnabled()) {
            ConfigManager.getInstance().getConfig().getLog().error(msg, e);
        }
    }

    /**
     * Checked before each forward, so a missing config or log never causes a NullPointerException
     * here.
     */
    public static boolean isLogEnabled() {
        return ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getConfig().getLog() != null;
    }
}
