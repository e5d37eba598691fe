/*
 * Single-method callback that passes back one result as a plain string.
 */
package com.evdalio.sdk.core.callback;

public interface NativeCallback {
    void onResult(String result);
}
