/*
 * Callback that reports a certification result as a code, an age text and a message.
 */
package com.evdalio.sdk.master;

public interface CertificationInfoCallback {
    void onResult(int code, String age, String msg);
}
