/*
 * Provides the methods the game page calls through the DWebView bridge and routes each one to
 * UnicornSDK or MainController. Login and certification results return through the SPCallback
 * given at construction, which SysWebViewActivity turns into handler messages or page calls. The
 * methods that read JSON use only the keys named below, and logout ignores its argument.
 */
package com.evdalio.h5_game.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.evdalio.sdk.HBView.view.Main_idcard_Dialog;
import com.evdalio.sdk.UnicornSDK;
import com.evdalio.sdk.core.MainController;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.LoginCallback;
import com.evdalio.sdk.core.callback.PayCallback;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.entity.GameData;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.entity.PayOrder;
import com.evdalio.sdk.master.CertificationInfoCallback;
import com.evdalio.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 游戏页面通过 DWebView 调用的 SDK 接口, 每个方法接收页面传来的 JSON 文本
 */
public class DSBridgeApi {
    private Activity mActivity;
    private SPCallback<LoginResult> mCallback;

    public DSBridgeApi(Activity activity, SPCallback<LoginResult> callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * @param method 登录方式, 原样交给 onStartLogin; "relogin" 时登录成功后通知页面 loginSuccess
     */
    @JavascriptInterface
    public void login(String method) {
        // Reported before the SDK login starts, so the activity records the method and hides the
        // start button while the login runs.
        mCallback.onStartLogin(0, method);
        UnicornSDK.getInstance().login(new LoginCallback() {
            @Override
            public void onResult(LoginResult loginResult) {
                // A status of 0 becomes onSuccess with code 1; any other status is passed on
                // unchanged as the failure code.
                if (loginResult.getStatus() == 0) {
                    mCallback.onSuccess(1, loginResult);
                } else {
                    mCallback.onFailure(loginResult.getStatus());
                }
            }
        });
    }

    @JavascriptInterface
    public void logout(String json) {
        MainController.getInstance().logout();
    }

    /**
     * @param json {"out_trade_no", "goods_name", "money", "user_info"}
     */
    @JavascriptInterface
    public void pay(String json) {
        try {
            // optString returns "" for a missing key, so an incomplete order is still sent to pay;
            // malformed JSON is only logged. The pay result is logged and not sent back to the
            // page.
            JSONObject jo = new JSONObject(json);
            UnicornSDK.getInstance().pay(jo.optString("out_trade_no"), jo.optString("goods_name"),
                    jo.optString("money"), jo.optString("user_info"), new PayCallback() {
                        @Override
                        public void onResult(PayOrder payOrder) {
                            LogUtil.i("YXSDK", "pay result: " + new Gson().toJson(payOrder));
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setGameData(String json) {
        // Gson maps the page's JSON fields onto GameData by name.
        GameData gameData = new Gson().fromJson(json, GameData.class);
        UnicornSDK.getInstance().setGameData(gameData);
    }

    @JavascriptInterface
    public void getCertificationInf(String json) {
        UnicornSDK.getInstance().CertificationInfo(new CertificationInfoCallback() {
            @Override
            public void onResult(int code, String age, String msg) {
                // The result is sent as JSON text; the activity's callPage JSON-encodes it again,
                // so the page receives a string that contains this object.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", code);
                    jo.put("age", age);
                    jo.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback.onGetCertificationInf(code, jo.toString());
            }
        });
    }

    @JavascriptInterface
    public void showCertificationInf(String json) {
        // Runs on the UI thread because it creates a dialog; the callback fires right after
        // show(), before the user has submitted anything.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Main_idcard_Dialog(mActivity).show();
                mCallback.onShowCertificationInf(0, MasterAPI.getInstance().getUsername());
            }
        });
    }
}
