/*
 * A stand-in for the MSA device-identifier (OAID) SDK, which no public repository serves.
 * It only logs the call.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {

    public static void InitEntry(Context context) {
        Log.i("JLibrary", "InitEntry");
    }
}
