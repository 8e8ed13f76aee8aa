/*
 * Static helpers that share no state. One looks up running services by class name and one compares
 * strings while tolerating null. One shrinks a window to one pixel at the top start corner, and
 * one turns an implicit service Intent into an explicit one when exactly one service matches it.
 */
package com.sankuai.ijetty.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

/**
 * 通用工具方法
 */
public class Util {

    /**
     * 判断指定类名的服务是否正在运行
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so false comes back only after all of
        // them were checked; className must be fully qualified, as ComponentName.getClassName
        // returns it.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * null 安全的字符串比较
     */
    public static boolean equals(String a, String b) {
        // Two nulls count as equal; a null and a non-null never do.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 把窗口缩成左上角一个像素，Activity 不显示界面
     */
    public static void makeSmallWindow(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
    }

    /**
     * 隐式 Intent 转为显式 Intent（API 21 起 bindService 只接受显式 Intent）；
     * 找不到唯一的服务时返回 null
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Zero matches and several matches both give null, so a caller has to check the result
        // before bindService.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        // The copy keeps the implicit intent's action, data and extras; only the component is
        // added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName,
                serviceInfo.serviceInfo.name));
        return explicitIntent;
    }
}
