/*
 * Singleton facade for the game: each call forwards to the channel returned by
 * MainSDK.getChannel(). onCreate and onResume also store the activity in MasterAPI.
 * onActivityResult first broadcasts file-picker results to WebViewDialog and then forwards every
 * result to the channel. onCreate has to run first, because it hands the channel the activity, the
 * game params and the init callback that SysWebViewActivity waits on before logging in.
 */
package com.evdalio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdalio.sdk.activity.WebViewDialog;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.ExitListener;
import com.evdalio.sdk.core.callback.InitCallback;
import com.evdalio.sdk.core.callback.LoginCallback;
import com.evdalio.sdk.core.callback.LogoutCallback;
import com.evdalio.sdk.core.callback.PayCallback;
import com.evdalio.sdk.entity.GameData;
import com.evdalio.sdk.master.CertificationInfoCallback;
import com.evdalio.sdk.master.IChannelAPI;

/**
 * @Description: 游戏调用的 SDK 接口, 转给渠道实现
 */
public class UnicornSDK {
    private static UnicornSDK sInstance;

    /**
     * Created lazily on first use; the synchronized method keeps two threads from creating two
     * instances.
     */
    public static synchronized UnicornSDK getInstance() {
        if (sInstance == null) {
            sInstance = new UnicornSDK();
        }
        return sInstance;
    }

    /**
     * The channel is looked up on every call rather than cached, so each call goes to whatever
     * MainSDK returns at that moment.
     */
    private IChannelAPI channel() {
        return MainSDK.getChannel();
    }

    public void onCreate(Activity activity, Bundle bundle, int orientation, InitCallback initCallback) {
        // Stored before the channel's onCreate so MasterAPI already holds the activity while the
        // channel starts.
        MasterAPI.getInstance().setActivity(activity);
        // The orientation is applied here; SysWebViewActivity passes portrait.
        activity.setRequestedOrientation(orientation);
        channel().onCreate(activity, bundle, MasterAPI.getInstance().getGameParams(), initCallback);
    }

    public void login(LoginCallback loginCallback) {
        channel().login(loginCallback);
    }

    public void pay(String out_trade_no, String goodsName, String money, String userInfo, PayCallback payCallback) {
        channel().pay(out_trade_no, goodsName, money, userInfo, payCallback);
    }

    public void setGameData(GameData gameData) {
        channel().setGameData(gameData);
    }

    public void CertificationInfo(CertificationInfoCallback callback) {
        channel().CertificationInfo(callback);
    }

    public void setLogoutListener(LogoutCallback logoutCallback) {
        channel().setLogoutListener(logoutCallback);
    }

    public void exit(ExitListener exitListener) {
        channel().exit(exitListener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the file-picker request code triggers the broadcast, and the channel gets the
        // result in every case.
        if (requestCode == WebViewDialog.REQUEST_CODE_FILE_PICKER) {
            // 文件选择结果交给网页对话框
            Intent intent = new Intent(WebViewDialog.mJSAction);
            intent.putExtra("type", "file_select");
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("data", data);
            // Setting the package keeps the broadcast inside this app.
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
        channel().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        channel().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onStart(Activity activity) {
        channel().onStart(activity);
    }

    public void onResume(Activity activity) {
        // Stored again on each resume so MasterAPI holds the activity that is currently in front.
        MasterAPI.getInstance().setActivity(activity);
        channel().onResume(activity);
    }

    public void onPause(Activity activity) {
        channel().onPause(activity);
    }

    public void onStop(Activity activity) {
        channel().onStop(activity);
    }

    public void onRestart(Activity activity) {
        channel().onRestart(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        channel().onNewIntent(activity, intent);
    }

    public void onBackPressed(Activity activity) {
        channel().onBackPressed(activity);
    }

    public void onDestroy(Activity activity) {
        channel().onDestroy(activity);
    }
}
