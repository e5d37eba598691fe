/*
 * Hosts the H5 game in a DWebView and switches the X5 SDK to the system WebView kernel first.
 * onCreate reads the asset properties config, binds the views and starts UnicornSDK. An init
 * result of 1 posts message 203, which builds the JS bridge and starts a "relogin" login. Login
 * callbacks post to the main-thread handler: 201 hides the start button, 202 shows it, and 1 loads
 * the game URL. A logout blanks the page and brings back the start screen after a 1.3 s timer, and
 * every lifecycle event is forwarded to UnicornSDK.
 */
package com.evdalio.h5_game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.evdalio.h5_game.utils.DSBridgeApi;
import com.evdalio.sdk.UnicornSDK;
import com.evdalio.sdk.activity.MainDialog;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.ExitListener;
import com.evdalio.sdk.core.callback.InitCallback;
import com.evdalio.sdk.core.callback.LogoutCallback;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XCommUtil;
import com.evdalio.sdk.utils.XNetworkUtil;

import java.util.Map;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * @Description: Android 10 及以上的游戏页面 (MainActivity 转交至此): 与 MainActivity 同样的布局、桥接和 SDK 调用,
 * X5 使用系统内核
 */
public class SysWebViewActivity extends AppCompatActivity {
    /**
     * Created in init() and registered on the WebView by settingWeb(), so it stays null until
     * message 203 has been handled.
     */
    private DWebView mWebView;
    private ImageView mImageView;
    private ImageView mStartGame;
    private TextView mRefreshGame;
    private EditText mEtUrl;
    private DSBridgeApi mDsBridgeApi;
    private Handler mHandler;
    /**
     * Kept in a field only so onDestroy can cancel a logout reset that is still pending; each
     * logout replaces it.
     */
    private CountDownTimer mLogoutTimer;
    private boolean mIsShowStartPage;
    private Map<String, String> h5Config;
    /**
     * Address reloaded by the refresh button; it starts as the config's game_url and is replaced
     * by MasterAPI's gameurl when message 1 finds a usable one.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the DWebView inflated from the layout is created after
        // the kernel switch.
        QbSdk.forceSysWebView();
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before findView(), which reads "is_debug" from h5Config to decide whether to
        // show the URL entry bar.
        h5Config = XCommUtil.getAssetPropConfig(this, "unicorn_game_config.properties");
        findView();
        url = h5Config.get("game_url");
        // Only the exact string "1" enables the start page; a missing key or any other value turns
        // it off.
        mIsShowStartPage = "1".equals(h5Config.get("start_page"));
        UnicornSDK.getInstance().onCreate(this, savedInstanceState, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, new InitCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Only 1 and 404 are handled: 1 continues setup, 404 shows a blocking dialog whose
                // confirm button ends the process, and any other code leaves the bridge unbuilt.
                if (code == 1) {
                    startInit();
                } else if (code == 404) {
                    final MainDialog dialog = new MainDialog(SysWebViewActivity.this);
                    dialog.setCancelIsGone(true);
                    dialog.setConfimText("确定");
                    dialog.setTipText(msg);
                    dialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                            System.exit(0);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private void findView() {
        mWebView = findViewById(R.id.wb_dream_web);
        mImageView = findViewById(R.id.img_logo);
        mStartGame = findViewById(R.id.start_game);
        mRefreshGame = findViewById(R.id.refresh_game);
        mEtUrl = findViewById(R.id.et_url);
        LinearLayout llUrlEnter = findViewById(R.id.ll_url_enter);
        mImageView.setVisibility(View.VISIBLE);
        llUrlEnter.setVisibility("1".equals(h5Config.get("is_debug")) ? View.VISIBLE : View.GONE);
        // Bound to the main looper so SDK callbacks arriving on other threads can change views by
        // posting a message number.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // load the game
                    case 1:
                        mImageView.setImageDrawable(null);
                        mImageView.setVisibility(View.GONE);
                        String gameurl = MasterAPI.getInstance().gameurl;
                        if (!TextUtils.isEmpty(gameurl) && gameurl.startsWith("http")) {
                            url = gameurl;
                        }
                        load(url);
                        break;
                    // hide the start button
                    case 201:
                        mStartGame.setVisibility(View.GONE);
                        break;
                    // show the start button
                    case 202:
                        mStartGame.setVisibility(View.VISIBLE);
                        break;
                    // set up the bridge and log in
                    case 203:
                        // init() has to run before login because it creates mDsBridgeApi and the
                        // callbacks that react to the login result.
                        init();
                        mDsBridgeApi.login("relogin");
                        break;
                }
            }
        };
    }

    private void load(String url) {
        mWebView.loadUrl(url);
        // The same URL and the WebView's user agent go to the cache interceptor, whose responses
        // shouldInterceptRequest later hands back to the WebView.
        WebViewCacheInterceptorInst.getInstance().loadUrl(url, mWebView.getSettings().getUserAgentString());
    }

    private void showStartPage() {
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setPadding(0, 0, 0, 0);
        mImageView.setImageResource(R.mipmap.start_game_bg);
    }

    private void startInit() {
        if (mIsShowStartPage) {
            showStartPage();
        } else {
            mImageView.setVisibility(View.GONE);
        }
        // Posted rather than called directly, so the bridge setup runs on the main looper after
        // this callback returns.
        mHandler.sendEmptyMessage(203);
    }

    private void callPage(String handler, String value) {
        // Gson encodes the string as a JSON string literal, so "abc" reaches the page handler as
        // "\"abc\"".
        mWebView.callHandler(handler, new Object[]{new Gson().toJson(value)}, null);
    }

    private void init() {
        mDsBridgeApi = new DSBridgeApi(this, new SPCallback<LoginResult>() {
            // Holds the method from the most recent onStartLogin so onSuccess can tell whether
            // this login was a "relogin".
            String method;

            @Override
            public void onStartLogin(int code, String method) {
                this.method = method;
                mHandler.sendEmptyMessage(201);
            }

            @Override
            public void onShowCertificationInf(int code, String username) {
                callPage("showCertificationInf", username);
            }

            @Override
            public void onGetCertificationInf(int code, String strResult) {
                callPage("getCertificationInf", strResult);
            }

            @Override
            public void onSuccess(int code, LoginResult info) {
                // Both the 203 message and the start button log in with "relogin", so the page
                // gets loginSuccess only in those cases; message 1 is posted for every success.
                if ("relogin".equals(method)) {
                    mWebView.callHandler("loginSuccess", new Object[]{new Gson().toJson(info)}, null);
                }
                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int code) {
                // A failed login only brings the start button back, and tapping it retries with
                // "relogin".
                mHandler.sendEmptyMessage(202);
            }
        });

        UnicornSDK.getInstance().setLogoutListener(new LogoutCallback() {
            @Override
            public void onResult() {
                // With a 1300 ms total and onTick doing nothing, the reset in onFinish runs once,
                // about 1.3 s after the logout.
                mLogoutTimer = new CountDownTimer(1300, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        mStartGame.setVisibility(View.VISIBLE);
                        showStartPage();
                        mWebView.stopLoading();
                        // onPageFinished recognises "about:blank" and keeps the start image
                        // visible for it.
                        mWebView.loadUrl("about:blank");
                    }
                }.start();
            }
        });

        // Must come after mDsBridgeApi is assigned, because settingWeb registers it as the page's
        // JavaScript object.
        settingWeb();
        mStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDsBridgeApi.login("relogin");
            }
        });
        findViewById(R.id.tv_put_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debug entry: loads the typed address but leaves the url field unchanged, so
                // refresh still returns to the game URL.
                load(mEtUrl.getText().toString().trim());
            }
        });
        mRefreshGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the refresh button stays visible and only a toast is shown.
                if (!XNetworkUtil.isNetworkConnected(SysWebViewActivity.this)) {
                    ToastUtils.toastLong(SysWebViewActivity.this, R.string.yx_no_network);
                    return;
                }
                mRefreshGame.setVisibility(View.GONE);
                load(url);
                mStartGame.setVisibility(View.GONE);
                if (mIsShowStartPage) {
                    showStartPage();
                } else {
                    mImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void settingWeb() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mWebView.setBackgroundResource(R.mipmap.start_game_bg);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        WebView.setWebContentsDebuggingEnabled(true);
        // The bridge object is registered with a null namespace.
        mWebView.addJavascriptObject(mDsBridgeApi, null);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that MainActivity.openOutside accepts are handled by it; all others go
                // through load() so the cache interceptor also sees them, and returning true stops
                // the WebView from loading them itself.
                if (MainActivity.openOutside(SysWebViewActivity.this, url, SysWebViewActivity.this.url)) {
                    return true;
                }
                load(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Here url is the activity's field, because this overload's parameter is request,
                // so it matches SysWebViewActivity.this.url in the overload above.
                if (MainActivity.openOutside(SysWebViewActivity.this, request.getUrl().toString(), url)) {
                    return true;
                }
                load(request.getUrl().toString());
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page finishes, the refresh button is shown only when the device is
                // offline.
                mRefreshGame.setVisibility(XNetworkUtil.isNetworkConnected(SysWebViewActivity.this) ? View.GONE : View.VISIBLE);
                // 游戏页面加载完成后隐藏启动图 (登出后的空白页除外)
                if (!"about:blank".equals(url)) {
                    mImageView.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The interceptor works with system request and response types; the adapters
                // convert between them and X5, and a null result lets the WebView load normally.
                return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(request)));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnicornSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the SDK's exit flow; only code 1 finishes the activity and ends the
        // process, and any other code keeps the game running.
        UnicornSDK.getInstance().exit(new ExitListener() {
            @Override
            public void onExit(int code, String msg) {
                if (code == 1) {
                    finish();
                    System.exit(0);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnicornSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        UnicornSDK.getInstance().onStart(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        UnicornSDK.getInstance().onResume(this);
        // The SDK is told before the WebView resumes, while onPause pauses the WebView before
        // telling the SDK.
        mWebView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        UnicornSDK.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        UnicornSDK.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        UnicornSDK.getInstance().onRestart(this);
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so later getIntent() calls return the new intent rather than the one that started
        // the activity.
        setIntent(intent);
        UnicornSDK.getInstance().onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        UnicornSDK.getInstance().onDestroy(this);
        mWebView.destroy();
        // Drops pending messages so a queued 1 does not load into the destroyed WebView, and then
        // cancels any logout timer that has not fired.
        mHandler.removeCallbacksAndMessages(null);
        if (mLogoutTimer != null) {
            mLogoutTimer.cancel();
        }
        super.onDestroy();
    }
}
