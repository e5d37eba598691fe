/*
 * Stores and reads single values in one private SharedPreferences file. It picks the typed put or
 * get from the runtime class of the value or of the default.
 */
package com.evdalio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Description: SharedPreferences 存取, 值的类型由默认值决定
 */
public class XPreferenceUtil {
    private static final String PREFERENCE_NAME = "yx_sdk_preference";

    public static void savePreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        // Boolean, Integer, Long and Float keep their type. Anything else is stored as its
        // toString text, e.g. a Double 1.5 becomes "1.5", and null removes the key, as putString
        // with null does.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPreference(Context context, String key, T defValue) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Object value;
        // The default picks the getter, so reading a key saved with another type throws
        // ClassCastException from SharedPreferences, and a null default is read as a string.
        if (defValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            value = sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            value = sp.getFloat(key, (Float) defValue);
        } else {
            value = sp.getString(key, (String) defValue);
        }
        // Unchecked: the result has the default's class, so T must match it or the caller gets a
        // ClassCastException when it assigns the value.
        return (T) value;
    }
}
