/*
 * A stand-in for the GDT (Tencent ads) action-reporting SDK, which no public repository serves.
 * It only logs what the app reports.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {
    private static final String TAG = "GDTAction";

    public static void init(Context context, String actionSetId, String appSecretKey) {
        Log.i(TAG, "init " + actionSetId);
    }

    public static void logAction(String action, JSONObject params) {
        Log.i(TAG, "logAction " + action + " " + params);
    }
}
