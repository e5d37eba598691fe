/*
 * Lazily created singleton that returns a device identifier: it tries the telephony device id
 * first and falls back to ANDROID_ID.
 */
package com.evdalio.sdk.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class XDeviceManager {
    private static XDeviceManager sInstance;

    public static synchronized XDeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new XDeviceManager();
        }
        return sInstance;
    }

    /**
     * 设备 id, 取不到时用 ANDROID_ID, 都没有时为 ""
     */
    public String getImei(Context context) {
        String id = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw, e.g. a SecurityException without phone-state permission, and
            // that failure is treated as no id.
            id = manager.getDeviceId();
        } catch (Exception e) {
            id = null;
        }
        // Both null and empty count as missing and move on to ANDROID_ID.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return TextUtils.isEmpty(id) ? "" : id;
    }
}
