/*
 * Lazily builds one process-wide IConfig from the class TraceManager reports, falling back to
 * NullConfig when no class is given or that class cannot be instantiated or cast to IConfig.
 */
package com.meituan.mtrace.spi.config;

import com.meituan.mtrace.TraceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigSingleton {
    /**
     * Volatile so the double-checked read in getConfig sees a fully built instance; once set it is
     * never replaced, so the config class must be known before the first getConfig call.
     */
    private static volatile IConfig config;
    private static Logger logger = LoggerFactory.getLogger(ConfigSingleton.class);

    public static IConfig getConfig() {
        if (config == null) {
            synchronized (ConfigSingleton.class) {
                if (config == null) {
                    config = createConfig();
                }
            }
        }
        return config;
    }

    private static IConfig createConfig() {
        Class<?> configClass = TraceManager.getConfigClass();
        if (configClass != null) {
            try {
                IConfig config = configClass.asSubclass(IConfig.class).newInstance();
                logger.debug("[MTrace] create config {}", config.getClass().getName());
                return config;
            } catch (Exception e) {
                logger.debug("[MTrace] unable create config {} because of {}", configClass.getName(), e);
            }
        }
        logger.debug("[MTrace] create config {}", NullConfig.class.getName());
        return new NullConfig();
    }
}
