/*
 * Contract a channel implementation fulfils. onCreate receives the activity, saved state, config
 * and init callback. Login, pay, logout, certification and exit requests each report through the
 * callback or listener they are given, and setGameData passes role data in. The remaining methods
 * relay the host Activity's lifecycle, permission and result events.
 */
package com.evdalio.sdk.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdalio.sdk.core.callback.ExitListener;
import com.evdalio.sdk.core.callback.InitCallback;
import com.evdalio.sdk.core.callback.LoginCallback;
import com.evdalio.sdk.core.callback.LogoutCallback;
import com.evdalio.sdk.core.callback.PayCallback;
import com.evdalio.sdk.entity.ConfigParams;
import com.evdalio.sdk.entity.GameData;

/**
 * @Description: 渠道接口
 */
public interface IChannelAPI {
    void onCreate(Activity activity, Bundle bundle, ConfigParams configParams, InitCallback chInitCallback);

    void login(LoginCallback chLoginCallback);

    void logout();

    /**
     * Order details, including the amount, are passed as strings, and the result comes back
     * through the given PayCallback.
     */
    void pay(String out_trade_no, String GoodsName, String Money, String UserInfo, PayCallback chPayCallback);

    /**
     * Registers a listener for logouts instead of acting at once.
     */
    void setLogoutListener(LogoutCallback chLogoutListener);

    void CertificationInfo(CertificationInfoCallback mCertificationInfoCallback);

    void setGameData(GameData topRoleGameData);

    void exit(ExitListener chExitListener);

    /**
     * Receives the host Activity's result arguments together with that activity.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onBackPressed(Activity activity);

    void onDestroy(Activity activity);
}
