package com.melvirix.ecard.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The card addresses kept in their own preference file ("current_addr", "latest_addr"), and the
 * hex form of frames for logs.
 */
public final class DeviceAddressStore {
    private static final String FILE = "device_address_store";

    private DeviceAddressStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** [0] current address, [1] latest address; "" when unset. */
    public static String[] getAddresses(Context context) {
        SharedPreferences p = prefs(context);
        return new String[] {p.getString("current_addr", ""), p.getString("latest_addr", "")};
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /** [0] current card address, [1] this phone's details. */
    public static String[] getCurrentDeviceInfo(Context context) {
        return new String[] {getAddresses(context)[0],
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE};
    }

    /** Bytes as upper-case hex pairs separated by single spaces, e.g. "90 00 31". */
    public static String toHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
