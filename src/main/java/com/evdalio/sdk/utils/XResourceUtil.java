/*
 * Looks up resource ids by name and type in the app's own package at run time; each getter is one
 * call with a fixed type.
 */
package com.evdalio.sdk.utils;

import android.content.Context;

/**
 * @Description: 按名字查找资源 id, SDK 不直接使用 R
 */
public class XResourceUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource of that name and type exists, so callers get 0 rather than an
        // exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
