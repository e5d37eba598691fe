/*
 * A stand-in for the Toutiao (ByteDance) app-log SDK, which no public repository serves.
 * It only logs what the app reports.
 */
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i("GameReportHelper", "onEventRegister " + method + " " + isSuccess);
    }
}
