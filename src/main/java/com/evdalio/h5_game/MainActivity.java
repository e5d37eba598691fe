/*
 * Hosts an H5 game in a bridged X5 WebView below Android Q and ties it to the UnicornSDK account
 * flow. onCreate loads the asset config and starts the SDK; on success startInit posts message
 * 203, whose handler builds the DSBridgeApi, configures the WebView and requests a login. Login
 * results come back through the SPCallback as handler messages: success (1) loads the game URL,
 * failure (202) shows the start button, and a login start (201) hides it. A logout listener later
 * blanks the page and restores the start image. isFirstLoad, shared by those paths and
 * onPageFinished, decides when the start image is hidden, and lifecycle and result callbacks are
 * forwarded to the SDK.
 */
package com.evdalio.h5_game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.evdalio.h5_game.utils.DSBridgeApi;
import com.evdalio.sdk.UnicornSDK;
import com.evdalio.sdk.activity.MainDialog;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.ExitListener;
import com.evdalio.sdk.core.callback.InitCallback;
import com.evdalio.sdk.core.callback.LogoutCallback;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.dsbridge.OnReturnValue;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XCommUtil;
import com.evdalio.sdk.utils.XNetworkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends AppCompatActivity {
    private DWebView mWebView;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private DSBridgeApi mDsBridgeApi;
    /**
     * Taken from the start_page config; when true a full-screen start image covers the WebView
     * until the first game page finishes loading.
     */
    private boolean mIsShowStartPage = false;
    /**
     * True while the start image should be dropped on the next finished page; onPageFinished
     * clears it, and logout and refresh set it again.
     */
    private boolean isFirstLoad = true;
    private boolean dynamicUrl = true;
    private ImageView mStartGame;
    private TextView mRefreshGame;
    private TextView mTvPutIn;
    private EditText mEtUrl;
    private Handler mHandler;
    private LinearLayout mLlUrlEnter;
    private CountDownTimer mLogoutTimer;
    /**
     * Game address from the game_url config, replaced when the SDK supplies an http gameurl;
     * refresh and the host check in shouldOverrideUrlLoading use whatever value it holds at that
     * moment.
     */
    String url = "";
    /**
     * These four hold the credentials copied from the latest successful login result.
     */
    private String username;
    private String sessionId;
    private String token;
    private long timestamp;
    private Map<String, String> h5Config;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android Q upward the game runs in SysWebViewActivity instead; this activity
        // finishes before setContentView, so its views, handler and SDK setup stay uninitialised,
        // which onDestroy accounts for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivity(new Intent(this, SysWebViewActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The config must be loaded before findView, which reads is_debug from it.
        h5Config = XCommUtil.getAssetPropConfig(this, "unicorn_game_config.properties");
        findView();
        url = h5Config.get("game_url");
        // equals is called on the looked-up value, so the properties need a start_page entry; a
        // missing key would yield null from the map.
        mIsShowStartPage = h5Config.get("start_page").equals("1");
        UnicornSDK.getInstance().onCreate(this, savedInstanceState, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, new InitCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Code 1 means the SDK is ready and starts the game setup; 404 shows the SDK
                // message in a dialog whose only button ends the process. Other codes are ignored
                // and leave the screen as it is.
                switch (code) {
                    case 1:
                        startInit();
                        break;
                    case 404:
                        final MainDialog dialog = new MainDialog(MainActivity.this);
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
                        break;
                }
            }
        });
    }

    /**
     * Binds the views, shows the URL entry row only when is_debug is 1, and creates the handler
     * that runs the setup and login steps on the main thread, since onCreate calls this on that
     * thread.
     */
    private void findView() {
        mWebView = findViewById(R.id.wb_dream_web);
        mImageView = findViewById(R.id.img_logo);
        mProgressBar = findViewById(R.id.progress_bar);
        mStartGame = findViewById(R.id.start_game);
        mRefreshGame = findViewById(R.id.refresh_game);
        mTvPutIn = findViewById(R.id.tv_put_in);
        mEtUrl = findViewById(R.id.et_url);
        mLlUrlEnter = findViewById(R.id.ll_url_enter);
        mImageView.setVisibility(View.VISIBLE);
        if (h5Config.get("is_debug").equals("1")) {
            mLlUrlEnter.setVisibility(View.VISIBLE);
        } else {
            mLlUrlEnter.setVisibility(View.GONE);
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // load the game
                    case 1:
                        // Dropping the drawable as well as hiding the view releases the start
                        // bitmap before the game page loads.
                        mImageView.setImageDrawable(null);
                        mImageView.setVisibility(View.GONE);

                        //显示游戏
                        String gameurl = MasterAPI.getInstance().gameurl;

                        // An SDK gameurl wins only if it is non-empty and begins with http; an
                        // https address replaces the config URL, while an empty or relative value
                        // keeps it.
                        if (!TextUtils.isEmpty(gameurl)) {
                            if (gameurl.startsWith("http")) {
                                url = gameurl;
                            }
                        }
                        mWebView.loadUrl(url);
                        // The same URL and the WebView's user agent are handed to the cache
                        // interceptor that later answers shouldInterceptRequest.
                        WebViewCacheInterceptorInst.getInstance().loadUrl(url, mWebView.getSettings().getUserAgentString());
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
                        init();
                        // init must run first, because login is called on the bridge object that
                        // init creates.
                        mDsBridgeApi.login("relogin");
                        break;
                }
                super.handleMessage(msg);
            }
        };


    }

    /**
     * Runs when the SDK reports success: prepares the start image according to start_page, then
     * hands setup to the handler with 203 from either branch.
     */
    private void startInit() {
        if (mIsShowStartPage) {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageView.setPadding(0, 0, 0, 0);
            mImageView.setImageResource(R.mipmap.start_game_bg);
        } else {
            mImageView.setVisibility(View.GONE);
        }
        if (dynamicUrl) {
            mHandler.sendEmptyMessage(203);
        } else {
            mHandler.sendEmptyMessage(203);
        }
    }


    /**
     * Creates the bridge with its login callback, registers the logout listener, configures the
     * WebView and wires the buttons. settingWeb must come after the bridge is constructed because
     * it registers mDsBridgeApi as the page's JavaScript object.
     */
    private void init() {
        mDsBridgeApi = new DSBridgeApi(this, new SPCallback<LoginResult>() {
            // Records the method name passed to onStartLogin; onSuccess pushes loginSuccess to the
            // page only when it is relogin, and it stays null if success arrives without
            // onStartLogin.
            String method;

            @Override
            public void onStartLogin(int code, String method) {
                this.method = method;
                mHandler.sendEmptyMessage(201);
            }

            @Override
            public void onShowCertificationInf(int code, String username) {
                // Gson turns the string into a JSON string literal, so a name abc reaches the page
                // as "abc" with the quotes included.
                mWebView.callHandler("showCertificationInf", new Object[]{new Gson().toJson(username)}, new OnReturnValue<String>() {
                    @Override
                    public void onValue(String retValue) {

                    }
                });
            }

            @Override
            public void onGetCertificationInf(int code, String strResult) {
                mWebView.callHandler("getCertificationInf", new Object[]{new Gson().toJson(strResult)}, new OnReturnValue<String>() {
                    @Override
                    public void onValue(String retValue) {

                    }
                });
            }

            @Override
            public void onSuccess(int code, LoginResult info) {
                username = info.getUsername();
                sessionId = info.getSession_id();
                token = info.getToken();
                timestamp = info.getTimestamp();
                // The page is told of the login only for relogin, but message 1 is sent on every
                // success, so the game URL is loaded again each time.
                if ("relogin".equals(method)) {
                    mWebView.callHandler("loginSuccess", new Object[]{new Gson().toJson(info)}, new OnReturnValue<String>() {

                        @Override
                        public void onValue(String retValue) {

                        }
                    });
                }

                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int code) {
                // The start button reappears so the player can retry login through its click
                // handler.
                mHandler.sendEmptyMessage(202);
            }
        });


        //注册退出登录回调
        UnicornSDK.getInstance().setLogoutListener(new LogoutCallback() {
            @Override
            public void onResult() {
                // The reset after logout waits 1300 ms (ticks every 1000 ms, unused); the timer is
                // kept in mLogoutTimer so onDestroy can cancel it.
                mLogoutTimer = new CountDownTimer(1300, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Posting to the WebView runs the reset on its UI thread. isFirstLoad is
                        // set so the next real game page hides the start image again, while
                        // onPageFinished ignores the about:blank page loaded here.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mStartGame.setVisibility(View.VISIBLE);
                                isFirstLoad = true;
                                mImageView.setVisibility(View.VISIBLE);
                                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mImageView.setPadding(0, 0, 0, 0);
                                mImageView.setImageResource(R.mipmap.start_game_bg);

                                if (mWebView != null) {
                                    mWebView.stopLoading();
                                    mWebView.loadUrl("about:blank");
                                }
                            }
                        });
                    }
                }.start();

            }
        });


        settingWeb();
        // Retries login; the result returns through the same SPCallback set up above.
        mStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDsBridgeApi.login("relogin");
            }
        });

        mTvPutIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the entered text as typed after trimming; this row is visible only
                        // when is_debug is 1.
                        String url = mEtUrl.getText().toString().trim();
                        mWebView.loadUrl(url);
                        WebViewCacheInterceptorInst.getInstance().loadUrl(url, mWebView.getSettings().getUserAgentString());

                    }
                });
            }
        });

        mRefreshGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast and leave the refresh button visible.
                if (!XNetworkUtil.isNetworkConnected(MainActivity.this)) {
                    ToastUtils.toastLong(MainActivity.this, R.string.yx_no_network);
                } else {
                    mRefreshGame.setVisibility(View.GONE);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(url);
                            WebViewCacheInterceptorInst.getInstance().loadUrl(url, mWebView.getSettings().getUserAgentString());
                            mStartGame.setVisibility(View.GONE);

                            // With start_page on, the start image is restored and isFirstLoad
                            // reset so it hides again once the reloaded page finishes.
                            if (mIsShowStartPage) {
                                isFirstLoad = true;
                                mImageView.setVisibility(View.VISIBLE);
                                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mImageView.setPadding(0, 0, 0, 0);
                                mImageView.setImageResource(R.mipmap.start_game_bg);
                            } else {
                                mImageView.setVisibility(View.GONE);
                            }
                        }
                    });
                }

            }
        });


    }

    /**
     * Enables JavaScript, DOM storage, file access, zoom and wide viewport, exposes the bridge
     * object, and installs a client that keeps same-host navigation in the WebView and routes each
     * request through the cache interceptor.
     */
    private void settingWeb() {
        com.tencent.smtt.sdk.WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);

        settings.setCacheMode(com.tencent.smtt.sdk.WebSettings.LOAD_DEFAULT);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAllowFileAccess(true);


        settings.setUseWideViewPort(true);

        //设置此属性，可任意比例缩放
        settings.setBuiltInZoomControls(true);

        settings.setSupportMultipleWindows(true);
        settings.setBlockNetworkImage(false);

        mWebView.setBackgroundColor(ContextCompat.getColor(MainActivity.this,
                android.R.color.transparent));
        mWebView.setBackgroundResource(R.mipmap.start_game_bg);

        settings.setLoadWithOverviewMode(true);
        //设置垂直方向应该被显示
        mWebView.setVerticalScrollBarEnabled(true);
        //设置水平方向被显示
        mWebView.setHorizontalScrollBarEnabled(true);
        com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(true);
        mWebView.addJavascriptObject(mDsBridgeApi, null);

        // Universal access from file URLs is switched off; below Jelly Bean the setter is reached
        // by reflection, and any lookup or invocation failure is only printed, leaving the setting
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } else {
            Method method = null;
            try {
                method = mWebView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(mWebView.getSettings(), false);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        mWebView.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
                // In this overload the url parameter shadows the field, so the game URL is
                // qualified. Foreign hosts open outside; same-host links are loaded here by hand
                // and registered with the cache interceptor, so true is returned in both cases.
                if (openOutside(MainActivity.this, url, MainActivity.this.url)) {
                    return true;
                }
                view.loadUrl(url);
                WebViewCacheInterceptorInst.getInstance().loadUrl(url, mWebView.getSettings().getUserAgentString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
                // Here url is the activity field, as this overload has no url parameter.
                if (openOutside(MainActivity.this, request.getUrl().toString(), url)) {
                    return true;
                }
                view.loadUrl(request.getUrl().toString());
                WebViewCacheInterceptorInst.getInstance().loadUrl(request.getUrl().toString(), mWebView.getSettings().getUserAgentString());
                return true;
            }

            @Override
            public void onReceivedSslError(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.SslErrorHandler handler, com.tencent.smtt.export.external.interfaces.SslError error) {
                Log.i("YXSDK", "onReceivedSslError  链接加载失败: ");
                // Cancelling makes pages with certificate errors fail to load instead of
                // proceeding.
                handler.cancel();
            }

            @Override
            public void onLoadResource(com.tencent.smtt.sdk.WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView view, String url) {
                // The refresh button follows the network state at each page finish.
                if (!XNetworkUtil.isNetworkConnected(MainActivity.this)) {
                    mRefreshGame.setVisibility(View.VISIBLE);
                } else {
                    mRefreshGame.setVisibility(View.GONE);
                }
                //游戏页面加载完成后隐藏启动图 (登出后的空白页除外)
                if (isFirstLoad && !"about:blank".equals(url)) {
                    isFirstLoad = false;
                    mImageView.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, String url) {
                // Every request is answered by the cache interceptor, whose response is converted
                // to the X5 type; the request overload below also converts the X5 request into the
                // interceptor's type first.
                return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView view, com.tencent.smtt.export.external.interfaces.WebResourceRequest request) {
                return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(request)));

            }
        });

    }

    /**
     * 游戏以外的页面交给系统浏览器打开, 不在带桥接的 WebView 中加载 (SysWebViewActivity 同用)
     */
    static boolean openOutside(Activity activity, String link, String gameUrl) {
        // Hosts are compared via CommonUtil.getHost: with the game on host A, a link on host A
        // returns false and loads inside, while one on host B goes to ACTION_VIEW.
        // TextUtils.equals treats two null hosts as equal, so those also stay inside.
        if (TextUtils.equals(CommonUtil.getHost(link), CommonUtil.getHost(gameUrl))) {
            return false;
        }
        try {
            // If starting the intent throws, for example when no app handles it, the exception is
            // printed but true is still returned, so the link is consumed and not loaded in the
            // WebView.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnicornSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Exit goes through the SDK; only code 1 finishes and ends the process, other codes keep
        // the game running.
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
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnicornSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        // Each lifecycle callback below is forwarded so the SDK sees the same activity state
        // changes.
        UnicornSDK.getInstance().onStart(this);
        super.onStart();
    }

    private long mLastTime = 0;

    @Override
    protected void onResume() {
        UnicornSDK.getInstance().onResume(this);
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
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        UnicornSDK.getInstance().onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Below Q the SDK and WebView were set up in onCreate and are torn down here; from Q the
        // activity finished early, mWebView is null and both steps are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            UnicornSDK.getInstance().onDestroy(this);
            mWebView.resumeTimers();
            mWebView.destroy();
        }

        if (mHandler != null) {
            // Dropping pending messages stops queued loads or login steps from touching destroyed
            // views; the null checks cover the Q path and the case where no logout ever started a
            // timer.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mLogoutTimer != null) {
            mLogoutTimer.cancel();
        }
        super.onDestroy();


    }


}
