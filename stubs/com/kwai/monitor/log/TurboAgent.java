/*
 * A stand-in for the Kuaishou ad-monitoring SDK, which no public repository serves.
 * It only logs what the app reports.
 */
package com.kwai.monitor.log;

import android.util.Log;

public class TurboAgent {

    public static void onRegister() {
        Log.i("TurboAgent", "onRegister");
    }
}
