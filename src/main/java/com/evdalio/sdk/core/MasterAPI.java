/*
 * Process-wide singleton holding login and pay state, filled by MainSDK.init and by the game: game
 * params, flags, the current username and the game activity. verificationLogin adapts the game's
 * LoginCallback into the SPCallback kept in mLoginCallback and opens the login selector on the UI
 * thread. reqPayOrder packs the order into a JSON header and opens WebViewActivity on the pay URL.
 * setActivity must be called before reqPayOrder, and before verificationLogin whenever that method
 * gets a null activity.
 */
package com.evdalio.sdk.core;

import android.app.Activity;
import android.content.Intent;

import com.evdalio.sdk.activity.WebViewActivity;
import com.evdalio.sdk.activity.WebViewDialog;
import com.evdalio.sdk.core.callback.LoginCallback;
import com.evdalio.sdk.core.callback.PayCallback;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.entity.ConfigParams;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.entity.PayOrder;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.utils.XResourceUtil;
import com.evdalio.sdk.view.Yx_SeleltorLoginView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: SDK 的登录与支付
 */
public class MasterAPI {
    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static MasterAPI sInstance;
    /**
     * 游戏地址, 不为空且是 http 地址时代替配置的 game_url
     */
    public String gameurl;
    /**
     * 1 开启实名认证
     */
    public int mIsIdcardVerify;
    public boolean is_real_auth;
    /**
     * ParamsGenerate adds it to every request when it is not empty, and reqPayOrder sends it with
     * each order.
     */
    private String mUsername;
    private boolean mIsPay;
    /**
     * Set only from the native_status config value in MainSDK.init, and 0 when that value is
     * absent.
     */
    private int mNativeStatus;
    private ConfigParams mGameParams;
    private Activity mActivity;
    private SPCallback<LoginResult> mLoginCallback;

    public static synchronized MasterAPI getInstance() {
        if (sInstance == null) {
            sInstance = new MasterAPI();
        }
        return sInstance;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setIsPay(boolean isPay) {
        mIsPay = isPay;
    }

    public ConfigParams getGameParams() {
        return mGameParams;
    }

    /**
     * Package-private, so only core code such as MainSDK.init sets it. ParamsGenerate dereferences
     * it, so it must be set before any request is built.
     */
    void setGameParams(ConfigParams gameParams) {
        mGameParams = gameParams;
    }

    public int getNativeStatus() {
        return mNativeStatus;
    }

    void setNativeStatus(int nativeStatus) {
        mNativeStatus = nativeStatus;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public SPCallback<LoginResult> getLoginCallback() {
        return mLoginCallback;
    }

    /**
     * 显示登录选择界面, 结果交给 loginCallback
     *
     * @param activity 为空时用当前的游戏界面
     */
    public void verificationLogin(Activity activity, final LoginCallback loginCallback) {
        // Each call replaces the earlier callback, so only the latest verificationLogin receives
        // results. Its three progress hooks are ignored, and the game hears only the final success
        // or failure.
        mLoginCallback = new SPCallback<LoginResult>() {
            @Override
            public void onStartLogin(int code, String method) {
            }

            @Override
            public void onShowCertificationInf(int code, String username) {
            }

            @Override
            public void onGetCertificationInf(int code, String strResult) {
            }

            @Override
            public void onSuccess(int code, LoginResult info) {
                loginCallback.onResult(info);
            }

            @Override
            public void onFailure(int code) {
                // On failure the game gets a LoginResult with only status set to the code;
                // username, token and the rest stay null or 0.
                LoginResult result = new LoginResult();
                result.setStatus(code);
                loginCallback.onResult(result);
            }
        };
        // Falls back to the stored game activity; if both are null, this line throws before any UI
        // appears.
        final Activity showOn = activity != null ? activity : mActivity;
        showOn.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Yx_SeleltorLoginView(showOn).show();
            }
        });
    }

    /**
     * 打开支付页, 订单以 POST 提交
     */
    public void reqPayOrder(String out_trade_no, String goodsName, String money, String userInfo, PayCallback payCallback) {
        // A JSONException here is only logged, and the header is sent with whatever keys went in
        // before it.
        JSONObject header = new JSONObject();
        try {
            header.put("out_trade_no", out_trade_no);
            header.put("goods_name", goodsName);
            header.put("money", money);
            header.put("user_info", userInfo);
            header.put("username", mUsername);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra(WebViewDialog.TITLE_TEXT_TAG, mActivity.getString(XResourceUtil.getStringId(mActivity, "yx_web_pay")));
        // The pay URL is BASE_URL with pay appended directly, so MainSDK.init must have set
        // BASE_URL first.
        intent.putExtra(WebViewDialog.URL_TAG, Constant.BASE_URL + "pay");
        intent.putExtra(WebViewDialog.HEADER, header.toString());
        mActivity.startActivity(intent);
        // The callback fires right after the pay page is started, with the order as given rather
        // than any outcome of the page.
        if (payCallback != null) {
            payCallback.onResult(new PayOrder(out_trade_no, goodsName, money, userInfo));
        }
    }
}
