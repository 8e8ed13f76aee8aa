/*
 * Crash-report strategy that turns every switch on and approves every report, whatever type, flag
 * or application is passed in.
 */
package com.sankuai.ijetty.container.base;

import android.app.Application;

import com.dianping.crashreport.Strategy;

public class CatCrashStrategy implements Strategy {

    @Override
    public boolean isSwitcherOn(int type) {
        return true;
    }

    @Override
    public boolean needReport(int type, boolean enableReport, Application context) {
        return true;
    }
}
