/*
 * Implements the channel interface that UnicornApplication passes to MainSDK. Login and payment go
 * to MasterAPI, while init and certification are answered here directly. Callbacks handed in are
 * kept in fields so later calls can reach them, which means setLogoutListener must come before
 * logout for logout to notify anyone. The lifecycle hooks keep mGameActivity pointing at the
 * latest activity, and exit() builds its confirm dialog on that activity.
 */
package com.evdalio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evdalio.sdk.activity.MainDialog;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.ExitListener;
import com.evdalio.sdk.core.callback.InitCallback;
import com.evdalio.sdk.core.callback.LoginCallback;
import com.evdalio.sdk.core.callback.LogoutCallback;
import com.evdalio.sdk.core.callback.PayCallback;
import com.evdalio.sdk.entity.ConfigParams;
import com.evdalio.sdk.entity.GameData;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.entity.PayOrder;
import com.evdalio.sdk.master.CertificationInfoCallback;
import com.evdalio.sdk.master.IChannelAPI;

/**
 *
 * @Description: 渠道回调实现类
 */
public class UnicornChannelAPI implements IChannelAPI {

    /**
     * Every lifecycle hook overwrites mGameActivity (onDestroy clears it), so exit() builds its
     * dialog on the activity most recently passed in.
     */
    private Activity mGameActivity;
    /**
     * Assigned in onCreate and used only once there, right away.
     */
    private InitCallback mChInitCallback;
    private LoginCallback mChLoginCallback;
    private LogoutCallback mChLogoutCallback;
    private PayCallback mChPayCallback;
    private ConfigParams mConfigParams;
    private GameData mXGameData;

    @Override
    public void onCreate(Activity activity, Bundle bundle, ConfigParams configParams, InitCallback chInitCallback) {
        mGameActivity = activity;
        mConfigParams = configParams;
        mChInitCallback = chInitCallback;
        // Reports success with code 1 at once; nothing here can produce a failure result.
        mChInitCallback.onResult(1,"初始化成功");
    }

    @Override
    public void login(LoginCallback chLoginCallback) {
        mChLoginCallback = chLoginCallback;
        // Passes null as the first argument. Each result goes to whichever login callback is
        // stored when it arrives, so if login is called twice before the first result returns,
        // both results reach the second callback.
        MasterAPI.getInstance().verificationLogin(null, new LoginCallback() {
            @Override
            public void onResult(LoginResult loginResult) {
                if(mChLoginCallback != null){
                    mChLoginCallback.onResult(loginResult);
                }
            }
        });
    }

    @Override
    public void logout() {
        // Does nothing if setLogoutListener was never called.
        if (mChLogoutCallback != null) {
            mChLogoutCallback.onResult();
        }
    }

    @Override
    public void pay(String out_trade_no,String GoodsName,String Money,String UserInfo,final PayCallback chPayCallback) {
        mChPayCallback = chPayCallback;
        // The order arguments are forwarded to MasterAPI unchanged.
        MasterAPI.getInstance().reqPayOrder(out_trade_no,GoodsName,Money,UserInfo,new PayCallback() {
            @Override
            public void onResult(PayOrder payOrder) {
            }
        });

    }

    @Override
    public void setLogoutListener(LogoutCallback chLogoutListener) {
        mChLogoutCallback = chLogoutListener;
    }

    @Override
    public void CertificationInfo(CertificationInfoCallback mCertificationInfoCallback) {
        // A null callback is silently ignored. Otherwise it answers with the fixed values 11, "18"
        // and the status text, without any lookup.
        if(mCertificationInfoCallback != null){
            mCertificationInfoCallback.onResult(11,"18","已认证");
        }
    }

    @Override
    public void setGameData(GameData topRoleGameData) {
        mXGameData = topRoleGameData;
    }

    @Override
    public void exit(final ExitListener chExitListener) {
        // mGameActivity must be non-null, so exit should be called while a game activity is live
        // and has not passed onDestroy.
        final MainDialog dialog=new MainDialog(mGameActivity);
        dialog.setCancelIsGone(true);
        dialog.setTipText("大侠,您累了么,是否要退出游戏休息一下?");
        dialog.setCancelText("继续游玩");
        // The cancel and other buttons carry the same label, and both report 404 with the cancel
        // text; only confirm reports 1.
        dialog.setOtherText("继续游玩");
        dialog.setConfimText("休息一下");
        dialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chExitListener.onExit(404, "取消退出");
                dialog.dismiss();
            }
        });
        dialog.setOnOhterListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chExitListener.onExit(404, "取消退出");
                dialog.dismiss();
            }
        });
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chExitListener.onExit(1, "退出游戏");
                dialog.dismiss();
            }
        });
        // Closing the dialog with the back key or an outside touch dismisses it without calling
        // chExitListener.
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The lifecycle and result hooks below only record the activity and do nothing else;
        // onDestroy releases it.
        mGameActivity = activity;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        mGameActivity = activity;
    }

    @Override
    public void onStart(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onPause(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onStop(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onRestart(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        mGameActivity = activity;
    }

    @Override
    public void onBackPressed(Activity activity) {
        mGameActivity = activity;
    }

    @Override
    public void onDestroy(Activity activity) {
        // The identity check keeps a newer activity. If an older activity is destroyed after a
        // newer one was recorded, the newer reference stays in place.
        if (mGameActivity == activity) {
            mGameActivity = null;
        }
    }

}
