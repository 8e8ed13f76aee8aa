/*
 * Bridges Jetty's logging interface to two sinks: every call goes first to a log4j logger named
 * after the instance, then to L, which writes to logcat only while its debug flag is on. Jetty
 * obtains further named loggers through getLogger, and each call creates a new instance.
 */
package com.sankuai.ijetty.util;

import org.apache.logging.log4j.LogManager;

/**
 * 控制台LOG
 */
public class AndroidLog implements org.eclipse.jetty.util.log.Logger {
    public String name;

    private final org.apache.logging.log4j.Logger logger;

    /**
     * This no-argument constructor is the one used when the class is chosen by name, as
     * DeployManager.initProperties does through the org.eclipse.jetty.util.log.class property.
     */
    public AndroidLog() {
        this("com.sankuai.ijetty.util.AndroidLog");
    }

    private AndroidLog(String name) {
        this.logger = LogManager.getLogger(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void warn(Throwable thrown) {
        logger.warn("", thrown);

        L.w("", thrown);
    }

    /**
     * log4j fills the {} placeholders from args, but L receives only the raw template, so logcat
     * shows the placeholders unfilled.
     */
    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
        L.w(msg);
    }

    public void warn(String msg, Throwable thrown) {
        logger.warn(msg, thrown);

        L.w(msg, thrown);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);

        L.i(msg);
    }

    public void info(Throwable thrown) {
        logger.info("", thrown);

        L.i("", thrown);
    }

    public void info(String msg, Throwable thrown) {
        logger.info(msg, thrown);

        L.i(msg, thrown);
    }

    public boolean isDebugEnabled() {
        return true;
    }

    public void setDebugEnabled(boolean enabled) {
    }

    @Override
    public void debug(Throwable thrown) {
        logger.debug("", thrown);

        L.d("", thrown);
    }

    @Override
    public void debug(String msg, Throwable thrown) {
        logger.debug(msg, thrown);

        L.d(msg, thrown);
    }

    @Override
    public void debug(String msg, Object... args) {
        logger.debug(msg, args);

        L.d(msg);
    }

    @Override
    public org.eclipse.jetty.util.log.Logger getLogger(String name) {
        return new AndroidLog(name);
    }

    /**
     * Ignored throwables go only to L, never to log4j, so they are recorded nowhere while debug is
     * off.
     */
    public void ignore(Throwable ignored) {
        L.w("IGNORED", ignored);
    }

}
