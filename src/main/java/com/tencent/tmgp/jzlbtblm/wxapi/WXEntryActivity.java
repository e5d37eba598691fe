/*
 * Receives login results from the WeChat SDK and turns a successful one into the user's openid,
 * nickname and avatar URL. onCreate passes the launching intent to the SDK with this activity as
 * handler, and the SDK reports back through onResp. On success, getAccessToken first exchanges the
 * code for a token and then fetches the user info, nesting the second request inside the first.
 * The result is broadcast inside this app under the action "wxback_sdks". Every path ends in
 * finish(), and the refresh receiver registered in onCreate is released in onDestroy.
 */
package com.tencent.tmgp.jzlbtblm.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evdalio.sdk.http.OKHttpCallback;
import com.evdalio.sdk.http.OkHttp;
import com.evdalio.sdk.http.OkHttpParams;

import org.json.JSONException;
import org.json.JSONObject;

// 微信登录界面
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Shared by onCreate and the refresh receiver, which re-registers the app through it.
     */
    private IWXAPI api;
    private String WxAppid = "YOUR_WX_APP_ID";
    private String Wxsecret = "YOUR_WX_APP_SECRET";
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver mRefreshReceiver;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(getApplicationContext(), WxAppid, true);
        // The SDK dispatches the intent's content to onReq or onResp on this object.
        api.handleIntent(getIntent(), this);
        api.registerApp(WxAppid);

        //收到微信刷新广播时重新注册应用
        mRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(WxAppid);
            }
        };
        registerReceiver(mRefreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Incoming requests are ignored; only responses drive this activity.
     */
    public void onReq(BaseReq req) {
    }

    public void onResp(BaseResp resp) {
        // Only ERR_OK continues the login. Every other code, listed or not, just closes the
        // activity without a message, so a user cancel leaves silently.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Assumes a successful response arriving here is a SendAuth.Resp carrying the
                // one-time auth code.
                getAccessToken(((SendAuth.Resp) resp).code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    private void getAccessToken(String code) {
        final OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("appid", WxAppid);
        okHttpParams.put("secret", Wxsecret);
        okHttpParams.put("code", code);
        okHttpParams.put("grant_type", "authorization_code");

        // The first request exchanges the code for access_token and openid; both are needed by the
        // nested request below.
        OkHttp.getInstance(this).get("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                        WxAppid + "&secret=" + Wxsecret
                        + "&code=" + code + "&grant_type=authorization_code",
                new OKHttpCallback() {
                    @Override
                    public void onSuccess(String response, Object obj) {
                        try {
                            // getString throws JSONException when a field is absent, for example
                            // on an error reply without access_token, which sends control to
                            // loginFailed.
                            JSONObject tokenJson = new JSONObject(response);
                            String access_token = tokenJson.getString("access_token");
                            String openid = tokenJson.getString("openid");
                            // Nested in the success callback so it starts only once a token and
                            // openid are known.
                            OkHttp.getInstance(WXEntryActivity.this).get
                                    ("https://api.weixin.qq.com/sns/userinfo?access_token="
                                            + access_token + "&openid=" + openid, new OKHttpCallback() {
                                        @Override
                                        public void onSuccess(String response, Object obj) {

                                            try {

                                                // All three fields are required; if any is missing,
                                                // nothing is broadcast and loginFailed runs instead.
                                                JSONObject userJson = new JSONObject(response);
                                                String userOpenId = userJson.getString("openid");
                                                String userNickName = userJson.getString("nickname");
                                                String headImgUrl = userJson.getString("headimgurl");

                                                Intent intent = new Intent("wxback_sdks");   //设置一个动作
                                                // Limits delivery to receivers inside this app's own
                                                // package.
                                                intent.setPackage(getPackageName());
                                                intent.putExtra("openId", userOpenId);
                                                intent.putExtra("nickName", userNickName);
                                                intent.putExtra("headimgurl", headImgUrl);
                                                sendBroadcast(intent);

                                                // Closes only after the broadcast has been sent.
                                                finish();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                loginFailed();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            // Network or HTTP failure of the user-info request.
                                            loginFailed();
                                        }
                                    });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            loginFailed();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Failure of the token request; the user-info request is never attempted.
                        loginFailed();
                    }
                }
        );
    }

    /**
     * Shared failure path: shows a short "login failed" toast and closes the activity.
     */
    private void loginFailed() {
        Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    protected void onPause() {
        //禁止该activity退出动画
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }

}
