/*
 * Single-method callback that delivers a LoginResult object to its implementer.
 */
package com.evdalio.sdk.core.callback;

import com.evdalio.sdk.entity.LoginResult;

public interface LoginCallback {
    void onResult(LoginResult loginResult);
}
