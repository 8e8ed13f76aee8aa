/*
 * Small platform probes: isAndroid detects the Android runtime by reflecting on Build.VERSION, and
 * getSign returns the calling app's signing certificate as a character string.
 */
package com.sankuai.erp.print.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sankuai.erp.print.log.PRTLog;

import java.lang.reflect.Field;
import java.util.List;

public class PlatformUtils {

    private static final String TAG = "PlatformUtils";

    /**
     * Any exception while loading the class, instantiating it or reading SDK_INT counts as not
     * Android; the version value itself is only logged.
     */
    public static boolean isAndroid() {
        try {
            Class versionClass = Class.forName("android.os.Build$VERSION");
            Object instance = versionClass.newInstance();
            Field field = versionClass.getDeclaredField("SDK_INT");
            int version = field.getInt(instance);
            PRTLog.i(TAG, "version: " + version);
            return true;
        } catch (Exception e) {
            // not running on Android
        }
        return false;
    }

    public static String getSign(Context context) {
        try {
            PackageManager pm = context.getPackageManager(); // 获得pm对象
            // Scans every installed package, with signatures, and returns the first signature of
            // the one whose name matches this app; the result is null when none matches or
            // anything throws.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
            for (PackageInfo pi : packages) {
                // 过滤出当前应用签名
                if (StringUtils.safeEquals(pi.packageName, context.getPackageName())) {
                    return pi.signatures[0].toCharsString();
                }
            }
            return null;
        } catch (Exception e) {
            // ignore exception
            return null;
        }
    }

}
