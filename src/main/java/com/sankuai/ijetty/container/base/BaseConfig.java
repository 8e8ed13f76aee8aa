/*
 * Gathers device, app, display and network facts once into public static fields that other code
 * reads. initBaseConfig runs each initializer in turn on the calling thread. Most initializers
 * catch their own exceptions, so one failure leaves that field at its default without stopping the
 * rest. The uuid may be filled in later by a background thread, so it can still be empty just
 * after init. The version name and code are also copied into system properties.
 */
package com.sankuai.ijetty.container.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sankuai.ijetty.util.L;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BaseConfig {

    /**
     * Until initBaseConfig runs, model is "" and the other fields are null or zero.
     */
    public static String model = "";
    public static String mac;
    public static String deviceId;
    public static String uuid;
    public static String networkType;
    public static String networkSubtype;
    public static String networkOperator;
    public static int width;
    public static int height;
    public static int sdk;
    public static int densityDpi;
    public static float density;
    public static String versionName;
    public static String iccId;
    public static String imsi;
    public static int versionCode;
    public static String channel;

    public static void initBaseConfig(Application application) {
        initVersionInfo(application);
        sdk = Build.VERSION.SDK_INT;
        model = Build.MODEL;

        channel = getChannel(application);
        initUUID(application);
        initDisplay(application);
        initNetwork(application);
        initImsi(application);
        initMac(application);
        initDeviceId(application);
    }

    /**
     * The cached value is taken from SharedPreferences on the calling thread. If it is empty, a
     * new thread runs the fuller lookup, which also reads external storage, and writes the result
     * into the field when done. The result can still be "" if nothing valid is found.
     */
    private static void initUUID(final Context context){
        uuid = UUIDGetter.getUUIDLocalCache(context.getApplicationContext());

        if (TextUtils.isEmpty(uuid)) {
            new Thread() {
                @Override
                public void run() {
                    uuid = UUIDGetter.getUUID(context.getApplicationContext());
                }
            }.start();
        }
    }

    private static void initVersionInfo(Application application) {
        PackageManager packageManager = application.getPackageManager();
        try {
            // If the package lookup throws, versionName, versionCode and the two system properties
            // keep their previous values.
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
            System.setProperty("versionName", versionName);
            versionCode = packageInfo.versionCode;
            System.setProperty("versionCode",String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // it is impossible
        }
    }

    @SuppressLint("HardwareIds")
    private static void initDeviceId(Application application) {
        // Lookup order: the telephony device id, then ANDROID_ID, then "". Any exception from the
        // telephony call (for example when permission is missing) is swallowed so the fallbacks
        // still run, and the field always ends up non-null.
        deviceId = null;
        try {
            //try to get deviceId
            final TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getDeviceId() != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (Exception e) {
        }

        //try to get AndroidId
        if (deviceId == null) {

            deviceId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (deviceId == null) {
            deviceId = "";
        }
    }

    private static String getChannel(Context context) {
        return getChannel(context, "META-INF/mtchannel");
    }

    private static String getChannel(Context context, String channelPrefix) {
        // The APK is opened as a zip and its entries are scanned in order; the first entry whose
        // name starts with the prefix is taken.
        final String apkPath = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        String channel = "";

        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<?> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(channelPrefix)) {
                   channel = entryName;
                   break;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Example: an entry "META-INF/mtchannel_store_a" splits into three parts, so everything
        // after the first underscore, "store_a", is returned. With no matching entry the name is
        // "", and with no underscore there is a single part; both cases give "jenkins".
        String[] splits = channel.split("_");

        if (splits.length >= 2) {
            channel = channel.substring(splits[0].length() + 1);
        } else {
            channel = "jenkins";
        }

        return channel;
    }

    private static void initDisplay(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = metrics.density;
        densityDpi = metrics.densityDpi;
    }

    private static void initNetwork(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

            // With no active network, type and subtype become empty strings instead of null.
            networkType = networkInfo == null ? "" : networkInfo.getTypeName();
            networkSubtype = networkInfo == null ? "" : networkInfo.getSubtypeName();
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            networkOperator = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            L.e("Init network error", e);
        }
    }

    @SuppressLint("HardwareIds")
    private static void initMac(Context context) {
        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                // Colons are removed and letters uppercased, so the stored mac is a bare run of
                // hex characters; it stays null if no address is reported.
                mac = wifiInfo.getMacAddress().replaceAll(":", "").toUpperCase(Locale.CHINA);
            }
        } catch (Exception e) {
            L.e("Init mac error", e);
        }
    }

    @SuppressLint("HardwareIds")
    private static void initImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Both values come from one TelephonyManager call site; an exception, such as a
            // permission denial, leaves both fields unchanged.
            iccId = tm.getSimSerialNumber();
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            L.e("Init imsi error", e);
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMACAddress(Context context){
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo ();
        return info.getMacAddress();
    }
}
