/*
 * Looks up a stored device uuid, first in the default SharedPreferences and then in two files
 * under external storage's Android directory. Both file names end in the same device fingerprint
 * from mtDeviceId. A file value is accepted only if the second file holds the MD5 hex of the
 * first, and an accepted value is cached back to SharedPreferences so later calls skip the files.
 * getUUIDLocalCache reads only the cache, while getUUID may do file I/O, which BaseConfig runs on
 * its own thread. Nothing here creates or writes the uuid files.
 */
package com.sankuai.ijetty.container.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sankuai.ijetty.util.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UUIDGetter {

    private static final String UUID_APP_DATA = "uuid";
    /**
     * The two file-name prefixes have mtDeviceId's result appended; the first file holds the uuid
     * and the second holds its hash.
     */
    private static final String UUID_SDCARD_PATH = ".mt_pos_uuid_";
    private static final String UUID_PP_SDCARD_PATH = ".mt_pos_uuid_pp_";

    private UUIDGetter() {
    }

    public static String getUUIDLocalCache(Context context) {

        // getString already defaults to "" for a missing key; TextUtils.isEmpty also maps a null
        // to "".
        String uuid = getFromSharedPreference(context);
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        } else {
            return "";
        }
    }

    public static String getUUID(Context context) {
        String uuid = getFromSharedPreference(context);
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        } else {
            uuid = getFromSdcard(context);
            if (!TextUtils.isEmpty(uuid)) {
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so the next cache read already sees the value.
                saveToSharedPreference(context, uuid);
                return uuid;
            } else {
                return "";
            }
        }
    }

    private static String getFromSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
                getString(UUID_APP_DATA, "");
    }

    private static void saveToSharedPreference(Context context, String uuid) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
                edit().putString(UUID_APP_DATA, uuid).apply();
    }

    private static String getStringMd5(String input) {
        // Null or empty input gives "", while a digest or encoding failure gives null; a null
        // never equals a stored hash in safeEquals.
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        byte[] md5;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            md5 = algorithm.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            L.e("UUIDGetter MD5 Fail", e);
            return null;
        }

        // Each byte becomes two lowercase hex digits, with bytes below 0x10 padded: 0x0a becomes
        // "0a", so 16 digest bytes give 32 characters.
        StringBuilder md5Hex = new StringBuilder(2 * md5.length);

        for (byte b : md5) {
            final int i = (b & 0xFF);
            if (i < 0x10) {
                md5Hex.append("0");
            }
            md5Hex.append(Integer.toHexString(i));
        }
        return md5Hex.toString();
    }

    private static String getFromSdcard(Context context) {
        //read UUID
        File externalDir = new File(Environment.getExternalStorageDirectory(), "Android");

        // Both file names use the same suffix, so the pair is looked up for this device's
        // fingerprint only.
        final String deviceId = mtDeviceId(context);
        final File uuidFile = new File(externalDir, UUID_SDCARD_PATH + deviceId);
        final String uuidString = readFile(uuidFile);

        final File uuidPPFile = new File(externalDir, UUID_PP_SDCARD_PATH + deviceId);
        final String uuidStringPP = readFile(uuidPPFile);

        //check uuid is null
        if (uuidString == null || uuidStringPP == null) {
            return null;
        } else {
            if (safeEquals(uuidStringPP.trim(), getStringMd5(uuidString.trim()))) {
                return uuidString.trim();
            }
            return null;
        }
    }

    private static boolean safeEquals(Object a, Object b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Returns null if the file is null, missing or fails to read partway; otherwise it returns
     * every line followed by '\n', so a one-line file "abc" gives "abc\n".
     */
    private static String readFile(File file) {
        String str = null;
        BufferedReader reader = null;
        if (file != null && file.exists()) {
            try {
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new FileReader(file));
                String tempString;
                while ((tempString = reader.readLine()) != null) {
                    builder.append(tempString);
                    builder.append('\n');
                }
                str = builder.toString();
            } catch (Exception e){
                L.e("UUIDGetter File read fail", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return str;
    }

    @SuppressLint("HardwareIds")
    private static String mtDeviceId(Context context) {

        String androidId = null;
        String macAddress = null;

        String digest = null;
        MessageDigest md = null;

        String deviceId = null;
        String m_szDevIDShort = null;
        String m_szLongID = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }

            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId.trim();
            }

            // Each Build string's length mod 10 gives one digit, so a BOARD of length 12
            // contributes "2"; with the leading "35" the result is 15 characters.
            m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                    + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                    + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                    + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                    + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                    + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                    + (Build.USER.length() % 10); // 13 位

            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                try {
                    macAddress = wifiManager.getConnectionInfo().getMacAddress();
                } catch(Exception e) {
                    L.e("UUIDGetter mac address got fail", e);
                }
            }

            // Null parts are concatenated as the text "null", so the combined string is always
            // non-null and stable for the same inputs.
            m_szLongID = deviceId + m_szDevIDShort + androidId + macAddress;

            // 做md5
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                L.e("UUIDGetter md5 get fail", e);
            }
            if(null == md) {
                return "DeviceId0";
            }

            md.update(m_szLongID.getBytes(), 0, m_szLongID.length());
            final byte p_md5Data[] = md.digest(); // 16

            String m_szUniqueID = "";
            for (int i = 0; (p_md5Data != null) && (i < p_md5Data.length); i++) {
                int b = (0xFF & p_md5Data[i]);
                // if it is a single digit, add a 0.
                if (b <= 0xF) {
                    m_szUniqueID += "0";
                }
                // add number to string
                m_szUniqueID += Integer.toHexString(b);
            } // hex string to uppercase
            // The 32 hex characters are uppercased and cut to the first 15, which is the length of
            // the fingerprint used in the uuid file names.
            m_szUniqueID = m_szUniqueID.toUpperCase();
            final int count = 15;
            if (m_szUniqueID.length() > count) {
                m_szUniqueID = m_szUniqueID.substring(0, count);
            }
            digest = m_szUniqueID.trim();
        } catch (Throwable e) {
            L.e("UUIDGetter mtDeviceId get fail", e);
        }
        if(null == digest) {
            digest = "DeviceId0";
        }

        return digest;
    }
}
