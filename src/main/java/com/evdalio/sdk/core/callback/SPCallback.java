/*
 * Generic five-method callback in which every method takes an integer code, and onSuccess also
 * carries a T value.
 */
package com.evdalio.sdk.core.callback;

public interface SPCallback<T> {
    void onStartLogin(int code, String method);

    void onShowCertificationInf(int code, String username);

    void onGetCertificationInf(int code, String strResult);

    void onSuccess(int code, T info);

    void onFailure(int code);
}
