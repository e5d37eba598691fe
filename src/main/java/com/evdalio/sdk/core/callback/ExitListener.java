/*
 * Single-method callback that receives an integer code and a text message.
 */
package com.evdalio.sdk.core.callback;

public interface ExitListener {
    void onExit(int code, String msg);
}
