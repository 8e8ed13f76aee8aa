/*
 * Loads a log4j2 configuration from a raw resource and applies it with Configurator.reconfigure,
 * replacing the current logging configuration.
 */
package com.sankuai.ijetty.log;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * 用 raw 资源里的 log4j2 配置初始化日志
 */
public class AndroidLog4jHelper {

    public static void initialise(Context context, int rawId) {
        // Opened before the try, so an unknown rawId throws before any stream exists that would
        // need closing.
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            ConfigurationSource source = new ConfigurationSource(in);
            Configurator.reconfigure(ConfigurationFactory.getInstance().getConfiguration(null, source));
        } catch (IOException e) {
            // A read failure becomes an unchecked exception that carries the resource id.
            throw new IllegalStateException("log4j config " + rawId, e);
        } finally {
            // The stream is closed whether or not configuration succeeded; a close failure is only
            // printed.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
