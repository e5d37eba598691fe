/*
 * Single-method callback that takes no arguments and signals a result without data.
 */
package com.evdalio.sdk.core.callback;

public interface LogoutCallback {
    void onResult();
}
