/*
 * Boots the container app: after the parent setup, onCreate fills BaseConfig's static device
 * fields and then wires up crash reporting. initCrashReport gives LogReportSwitcher the debug
 * flag, app id and the "poiId" system property. It then initializes CrashReportManager with a
 * CrashReportData and a CatCrashStrategy, and only after that registers the individual catchers.
 * Each catcher forwards what it catches to CrashReportManager.sendCrash with its own type code.
 * The JUECatcher is registered with this object as its handler, so handlerExceptionAble decides
 * when recovery applies.
 */
package com.sankuai.ijetty.container;

import android.content.Context;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.dianping.anr.AnrCatchManager;
import com.dianping.core.CatchRecoverConfig;
import com.dianping.core.Reporter;
import com.dianping.crashreport.CrashReportManager;
import com.dianping.crashreport.Strategy;
import com.dianping.crashreport.init.BaseCrashReportData;
import com.dianping.jue.JUECatcher;
import com.dianping.logreportswitcher.IInitParameter;
import com.dianping.logreportswitcher.LogReportSwitcher;
import com.dianping.logreportswitcher.utils.AppUtils;
import com.meituan.snare.ExceptionHandler;
import com.meituan.snare.ExceptionHandlerManager;
import com.meituan.snare.ReportData;
import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.container.base.BaseConfig;
import com.sankuai.ijetty.container.base.CatCrashStrategy;
import com.sankuai.ijetty.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerApplication extends IJettyApplication implements JUECatcher.HandlerException {

    private Strategy strategy;
    private AnrCatchManager anrCatchManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills BaseConfig's static fields, and the versionName and versionCode system properties,
        // before any crash reporting is set up.
        BaseConfig.initBaseConfig(this);
        initCrashReport();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext, ahead of onCreate, so classes in secondary
        // dex files can be loaded by the time onCreate and the crash setup run.
        MultiDex.install(this);
    }

    @Override
    protected void initLog() {
        L.disableDebug();
    }

    private void initCrashReport() {
        LogReportSwitcher.instance().init(this, new IInitParameter() {
            @Override
            public boolean isDebug() {
                return BuildConfig.DEBUG;
            }

            @Override
            public String getUnionId() {
                // The default is the four-letter text "null", not a Java null, so an unset poiId
                // still yields a string.
                return System.getProperty("poiId", "null");
            }

            @Override
            public String getAppId() {
                return "42";
            }
        });

        final CrashReportData crashReportData = new CrashReportData();
        // The strategy is kept in a field so the isSwitcherOn checks below query the same instance
        // that CrashReportManager was given; CatCrashStrategy answers true for every type, so all
        // three catchers get registered.
        strategy = new CatCrashStrategy();
        CrashReportManager.initialize(this, crashReportData, strategy);

        // This recovery config is built up front but is only passed to the JUECatcher.
        CatchRecoverConfig catchRecoverConfig = new CatchRecoverConfig.Builder()
                .setAutoRecovery(true).recoverInBackground(true).recoverInSubThread(true).build();
        // 1: Java 异常，3: ANR，2: native 崩溃
        if (strategy.isSwitcherOn(1)) {
            JUECatcher jueCatcher = new JUECatcher(catchRecoverConfig);
            jueCatcher.register(this, this, new Reporter() {
                @Override
                public void report(Thread thread, String content) {
                    CrashReportManager.sendCrash(1, content, thread.getName());
                }
            });
        }
        if (strategy.isSwitcherOn(3)) {
            // The ANR catcher is set up only in the main process; in any other process
            // anrCatchManager stays null.
            if (AppUtils.isMainProcess(getApplicationContext())) {
                anrCatchManager = new AnrCatchManager();
                anrCatchManager.register(getApplicationContext(), "com.sankuai.ijetty", new Reporter() {
                    @Override
                    public void report(Thread thread, String content) {
                        CrashReportManager.sendCrash(3, content, null);
                    }
                });
                // Catching starts only after register has supplied the reporter, so every ANR it
                // reports has somewhere to go.
                anrCatchManager.startAnrCatch();
            }
        }
        if (strategy.isSwitcherOn(2)) {
            ExceptionHandlerManager.register(new ExceptionHandler
                    .Builder(this, new com.meituan.snare.Reporter() {
                @Override
                public void report(ReportData reportData) {
                    // This reporter may receive other report types; only type 2 is forwarded, with
                    // its log as the content and no thread name.
                    if (2 == reportData.getType()) {
                        CrashReportManager.sendCrash(2, reportData.getLog(), null);
                    }
                }
            }).build());
        }
        // The no-argument sendCrash is called last, after every catcher registration above.
        CrashReportManager.sendCrash();
    }

    @Override
    public boolean handlerExceptionAble() {
        // Recovery is allowed only in the main process and on the main thread; Looper.myLooper()
        // is null on a thread without a looper, so the comparison is false there.
        return AppUtils.isMainProcess(this) && Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Inner class that supplies the app id, debug flag and user info to CrashReportManager.
     */
    private class CrashReportData implements BaseCrashReportData {

        @Override
        public String getAppId() {
            return "42";
        }

        @Override
        public boolean isDebug() {
            return BuildConfig.DEBUG;
        }

        @Override
        public String getSchemas() {
            return null;
        }

        @Override
        public JSONObject getUserInfo() {
            // Every value is read from system properties when this is called, so properties set
            // after startup are picked up; missing ones become "null", except _offline, which
            // defaults to "false". A JSONException stops the filling, and the partly filled object
            // is returned.
            JSONObject userJson = new JSONObject();
            try {
                userJson.put("_versionName",BuildConfig.VERSION_NAME);
                userJson.put("_poiId",System.getProperty("poiId", "null"));
                userJson.put("_tenantId",System.getProperty("tenantId", "null"));
                userJson.put("_deviceId",System.getProperty("deviceId", "null"));
                userJson.put("_os",System.getProperty("os", "null"));
                userJson.put("_masterPos",System.getProperty("masterPos", "null"));
                userJson.put("_poiName",System.getProperty("poiName", "null"));
                userJson.put("_offline", System.getProperty("offline", "false"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userJson;
        }
    }
}
