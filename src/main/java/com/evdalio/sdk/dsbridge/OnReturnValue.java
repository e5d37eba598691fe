/*
 * Receives a DWebView.callHandler result, already decoded to a String or null.
 */
package com.evdalio.sdk.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}
