/*
 * Supplies device identifiers for analytics, each gated by a CoreContext disable check. getImei
 * and getImsi first try a value cached in the UTCommon preferences under _ie or _is, decoded
 * through ByteCodec. On a miss they ask TelephonyManager through getDeviceId or getSubscriberId,
 * fall back to generateId, and write the result back so later calls return the same string.
 * Failures while reading from the platform are swallowed and surface as null.
 */
package com.alibaba.analytics.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.alibaba.analytics.core.CoreContext;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class DeviceIdUtil {
    /**
     * Shared by every generateId call to produce its two random 32-bit fields.
     */
    private static final Random random = new Random();

    /**
     * IMEI, cached in preferences; a generated id is used when none is available
     */
    public static String getImei(Context context) {
        String imeiStr = null;
        try {
            if (null != context) {
                SharedPreferences sp = context.getSharedPreferences("UTCommon", Context.MODE_PRIVATE);
                // A missing key reads as empty and skips straight to the platform lookup.
                String b64encodedImeiStr = sp.getString("_ie", "");
                if (!StringUtils.isEmpty(b64encodedImeiStr)) {
                    // A decoding failure lands in the empty catch below and is treated like a
                    // cache miss.
                    imeiStr = new String(ByteCodec.decode(b64encodedImeiStr.getBytes(), 2), "UTF-8");
                    if (!StringUtils.isEmpty(imeiStr)) {
                        return imeiStr;
                    }
                }
            }
        } catch (Exception e) {
        }
        // With a null context nothing is read or stored, so each call returns a newly generated
        // id.
        if (null != context) {
            imeiStr = getDeviceId(context);
        }
        if (StringUtils.isEmpty(imeiStr)) {
            imeiStr = generateId();
        }

        try {
            if (null != context) {
                // Stored so the next call hits the cache; a generated id is therefore kept even if
                // a real IMEI becomes readable later.
                SharedPreferences.Editor editor = context.getSharedPreferences("UTCommon", Context.MODE_PRIVATE).edit();
                editor.putString("_ie", new String(ByteCodec.encode(imeiStr.getBytes("UTF-8"), 2)));
                editor.commit();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return imeiStr;
    }

    /**
     * IMSI, cached in preferences; a generated id is used when none is available
     */
    public static String getImsi(Context context) {
        String imsiStr = null;
        try {
            if (null != context) {
                SharedPreferences sp = context.getSharedPreferences("UTCommon", Context.MODE_PRIVATE);
                String b64encodedImsiStr = sp.getString("_is", "");
                if (!StringUtils.isEmpty(b64encodedImsiStr)) {
                    imsiStr = new String(ByteCodec.decode(b64encodedImsiStr.getBytes(), 2), "UTF-8");
                    if (!StringUtils.isEmpty(imsiStr)) {
                        return imsiStr;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (null != context) {
            imsiStr = getSubscriberId(context);
        }
        if (StringUtils.isEmpty(imsiStr)) {
            imsiStr = generateId();
        }

        try {
            if (null != context) {
                SharedPreferences.Editor editor = context.getSharedPreferences("UTCommon", Context.MODE_PRIVATE).edit();
                // Same write-back as getImei, under the _is key; an encoding error is ignored
                // here.
                editor.putString("_is", new String(ByteCodec.encode(imsiStr.getBytes("UTF-8"), 2)));
                editor.commit();
            }
        } catch (UnsupportedEncodingException e) {
        }
        return imsiStr;
    }

    /**
     * IMEI
     *
     * @param context
     * @return IMEI
     */
    public static String getDeviceId(Context context) {
        // The disable check runs before the null-context check, so a disabled flag returns null
        // for any context.
        if (CoreContext.getInstance().isDisabled(1L)) {
            return null;
        }
        String deviceId = null;
        if (context == null) {
            return null;
        }
        try {
            // Any Throwable, such as a SecurityException when the phone-state permission is not
            // held, leaves the result null.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        } catch (Throwable th) {
        }

        return deviceId;
    }

    /**
     * IMSI
     *
     * @param context
     * @return IMSI
     */
    public static String getSubscriberId(Context context) {
        if (CoreContext.getInstance().isDisabled(2L)) {
            return null;
        }
        String deviceId = null;
        if (context == null) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getSubscriberId();
            }
        } catch (Throwable th) {
        }

        return deviceId;
    }

    public static String getWifiMacAddress(Context context) {
        if (CoreContext.getInstance().isDisabled(67108864L)) {
            return null;
        }
        String deviceId = null;
        if (context == null) {
            return null;
        }
        try {
            // NetworkUtil is only called when ACCESS_WIFI_STATE is granted; otherwise the result
            // stays null.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                deviceId = NetworkUtil.getWifiMacAddress(context);
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * Builds 16 bytes: seconds since the epoch at offset 0, the low 32 bits of nanoTime at 4, and
     * two random ints at 8 and 12, then encodes them through ByteCodec with flag 2.
     */
    private static String generateId() {
        int size = 16;
        // Dividing by 1000 turns milliseconds into seconds before the int cast.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        int machineIdentifier = (int) System.nanoTime();
        int processIdentifier = random.nextInt();
        int counter = random.nextInt();

        byte[] b_timestamp = IntByteConverter.intToBytes(timestamp);
        byte[] b_machineIdentifier = IntByteConverter.intToBytes(machineIdentifier);
        byte[] b_processIdentifier = IntByteConverter.intToBytes(processIdentifier);
        byte[] b_counter = IntByteConverter.intToBytes(counter);
        byte[] buf = new byte[size];

        System.arraycopy(b_timestamp, 0, buf, 0, 4);
        System.arraycopy(b_machineIdentifier, 0, buf, 4, 4);
        System.arraycopy(b_processIdentifier, 0, buf, 8, 4);
        System.arraycopy(b_counter, 0, buf, 12, 4);

        String b64encodeStr = ByteCodec.encodeToString(buf, 2);
        return b64encodeStr;
    }
}
