/*
 * Base Application for the embedded Jetty host. Loading the class sets the log4j system properties
 * and then runs DeployManager.initProperties. onCreate publishes the instance in a static field,
 * configures log4j and Jetty logging, lets the subclass add its own logging through initLog,
 * creates the deploy and status handlers that IJettyService reads, and initializes NVGlobal.
 */
package com.sankuai.ijetty;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.dianping.nvnetwork.NVGlobal;
import com.sankuai.ijetty.log.AndroidLog4jHelper;
import com.sankuai.ijetty.util.AndroidLog;
import com.sankuai.ijetty.war.DeployHandler;
import com.sankuai.ijetty.war.DeployManager;
import com.sankuai.ijetty.war.StatusHandler;

import java.io.File;

import org.eclipse.jetty.util.log.Log;

public abstract class IJettyApplication extends Application {

    static {
        // Set in a static block so they are in place before any log4j code in the process reads
        // them.
        System.setProperty("Log4jContextSelector", "com.sankuai.ijetty.log.AndroidContextSelector");
        System.setProperty("log4j2.disable.jmx", "true");
    }

    /**
     * A "jetty" folder under the external storage root, resolved once when the class loads.
     */
    public static final File JETTY_DIR =
            new File(Environment.getExternalStorageDirectory(), "jetty");
    /**
     * Null until onCreate runs; deployHandler() and statusHandler() likewise return null before
     * then.
     */
    public static IJettyApplication application;
    private static DeployHandler deployHandler;
    private static StatusHandler statusHandler;

    static {
        DeployManager.initProperties();
    }

    public static Handler deployHandler() {
        return deployHandler;
    }

    public static Handler statusHandler() {
        return statusHandler;
    }

    /**
     * 初始化日志
     */
    protected abstract void initLog();

    @Override
    public void onCreate() {
        super.onCreate();
        IJettyApplication.application = this;

        AndroidLog4jHelper.initialise(getApplicationContext(), R.raw.log4j_config);
        Log.setLog(new AndroidLog());
        // Runs after log4j and Jetty's Log are configured, so the subclass's logging setup can
        // rely on both.
        initLog();

        IJettyApplication.deployHandler = new DeployHandler();
        IJettyApplication.statusHandler = new StatusHandler();
        NVGlobal.setMultiProcessSupport(true);
        // The union id callback reports the device serial number.
        NVGlobal.init(getApplicationContext(), 42, new NVGlobal.UnionidCallback() {
            @Override
            public String unionid() {
                return Build.SERIAL;
            }
        });
        NVGlobal.setBackgroundMode(false);
    }
}
