/*
 * Single-method callback that signals success, with no arguments.
 */
package com.evdalio.sdk.master;

public interface PhotoRegisterCodeLiener {
    void succeed();
}
