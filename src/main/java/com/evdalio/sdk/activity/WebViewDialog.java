/*
 * Shows a web page inside a full-screen dialog. The page is loaded by GET, or by POST when the
 * bundle carries a header JSON that is turned into a form body. Navigations are sorted by matching
 * decoded keywords: some start external apps, some reload with a Referer header, and some close
 * the dialog. A receiver registered for mJSAction lets other components drive the page: calling JS
 * callbacks, going back, syncing cookies, and delivering file-picker results into the pending
 * upload callbacks. Subclasses supply setJSMethod and onBroadcastReceiver. onCreate uses the views
 * assigned in findViewById, so they must already be set when it runs. The isGoBack flag is shared
 * between back navigation and onPageFinished.
 */
package com.evdalio.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.applog.GameReportHelper;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.http.OkHttp;
import com.evdalio.sdk.http.PersistentCookieStore;
import com.evdalio.sdk.master.LoadFileLinener;
import com.evdalio.sdk.utils.Base64Util;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.XPreferenceUtil;
import com.evdalio.sdk.utils.XResourceUtil;
import com.evdalio.sdk.view.BaseDialog;
import com.evdalio.sdk.view.Yx_LoadFileView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement two methods. setJSMethod runs only when the bundle has a non-empty
 * Javascript_Interface value. onBroadcastReceiver receives every intent the dialog's receiver
 * gets, after the built-in handling.
 */
public abstract class WebViewDialog extends BaseDialog {

    /**
     * Static, so one listener is shared by every instance. It gets onFinish from idcard_verify
     * broadcasts and from every back press.
     */
    protected static WebViewActivity.WebViewListener mWebViewListener;
    private ImageView mTxtClose;

    protected DWebView mWebView;

    protected Context mContext;
    protected Bundle mBundle;

    private TextView mTitleText;
    private String mTitle;
    private ProgressBar bar;
    /**
     * Form body sent by postUrl. It stays empty when the header is missing or not valid JSON.
     */
    private String mPostQuest = "";
    /**
     * Set just before goBack so that onPageFinished skips copying cookies for the page reached by
     * going back. It is cleared after each finished page.
     */
    private boolean isGoBack = false;
    public static final String HEADER = "header";

    public static final String TITLE_TEXT_TAG = "title_text";
    public static final String URL_TAG = "url";
    public static final String JAVASCRIPT_INTERFACE_TAG = "Javascript_Interface";
    public static final String LOAD_CACHE = "load_cache";

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Only intents with this action reach mBroadcastReceiver. Each one carries a "type" extra that
     * picks the branch.
     */
    public static final String mJSAction = "action_js_callback_result";
    public static final String WX_REFERER = "WX_REFERER";
    private String mWxReferer;
    /**
     * Request code for the pickers started in openFileInput. The receiver's file_select branch
     * expects the result forwarded as resultCode plus a "data" intent extra.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;
    /**
     * Single-Uri callback from the openFileChooser overloads. Each branch that answers a callback
     * sets it back to null, so it is answered at most once.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Uri-array callback from onShowFileChooser. It is answered with null on cancel so the page
     * can ask again.
     */
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * MIME filter used by option 1 of the load-file chooser.
     */
    protected String mUploadableFileTypes = "image/*";
    private RelativeLayout mTitleParent;

    public WebViewDialog(Context context, Bundle bundle) {
        super(context, true);
        mContext = context;
        mBundle = bundle;
    }

    private void chooseFile(String mimeType) {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(TextUtils.isEmpty(mimeType) ? "image/*" : mimeType);
            mContext.startActivity(Intent.createChooser(i, "File Chooser"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar while the dialog is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without a bundle title the title bar is hidden. onReceivedTitle still writes the page
        // title into the hidden text view.
        mTitle = mBundle.getString(TITLE_TEXT_TAG);
        if (TextUtils.isEmpty(mTitle)) {
            mTitleParent.setVisibility(View.GONE);
        } else {
            mTitleParent.setVisibility(View.VISIBLE);
        }

        // Default Referer for payment pages. A wx_referer broadcast can replace it later.
        mWxReferer = MainSDK.getSdkBaseConfig().get(WX_REFERER);
        String header = mBundle.getString(HEADER);
        // A null or malformed header throws here and is caught. mPostQuest then stays empty, and
        // the non-empty-header check at the end still decides between GET and POST.
        try {
            JSONObject jsonObject = new JSONObject(header);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Values are URL-encoded but keys are not. For example, {"a":"x y","b":"1"} gives
                // "a=x+y&b=1", in the order the keys iterate.
                String value = URLEncoder.encode(jsonObject.getString(key), "UTF-8");
                if (TextUtils.isEmpty(mPostQuest)) {
                    mPostQuest = key + "=" + value;
                } else {
                    mPostQuest = mPostQuest + "&" + key + "=" + value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTitleText.setText(mTitle);
        String url = mBundle.getString(URL_TAG);
        String javascriptInterface = mBundle.getString(JAVASCRIPT_INTERFACE_TAG);
        // Handles each intent with action mJSAction by its "type" extra. Unknown types fall
        // through to onBroadcastReceiver only.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String type = intent.getStringExtra("type");
                    if ("idcard_verify".equals(type)) {
                        // Status defaults to 1 when the extra is missing. The dialog closes even
                        // if no listener is set.
                        int status = intent.getIntExtra("status", 1);
                        String msg = intent.getStringExtra("msg");
                        if (mWebViewListener != null) {
                            mWebViewListener.onFinish(status, msg);
                        }
                        dismiss();
                    } else if ("close_page".equals(type)) {
                        dismiss();
                    } else if ("tea_agent".equals(type)) {
                    } else if ("tea_agent_register".equals(type)) {
                        // Reports a registration to the reporting SDK chosen by
                        // MainSDK.getJrttType(): 1, 2 or 3. Any other value reports nothing. For
                        // type 3, regist_type is sent as the username.
                        String regType = intent.getStringExtra("regist_type");
                        boolean isSuccess = intent.getBooleanExtra("is_success", false);
                        if (MainSDK.getJrttType() == 1) {
                            GameReportHelper.onEventRegister(regType, isSuccess);
                        }
                        if (MainSDK.getJrttType() == 2) {
                            TurboAgent.onRegister();
                        }
                        if (MainSDK.getJrttType() == 3) {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("username", regType);
                                GDTAction.logAction("REGISTER", params);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("back_page".equals(type)) {
                        // Steps back in web history when possible. Otherwise it behaves like a
                        // back press, which also sends 404 to the listener.
                        if (mWebView.canGoBack()) {
                            isGoBack = true;
                            mWebView.goBack();
                        } else {
                            onBackPressed();
                        }
                    } else if ("h5_result".equals(type)) {
                        final String methodName = intent.getStringExtra("methodName");
                        final String resultStr = intent.getStringExtra("resultStr");
                        // Accepts only a dotted JS identifier path, such as "app.onResult". Input
                        // like "alert(1)" is rejected. Rejected names go straight to
                        // onBroadcastReceiver, and the return keeps the call at the end from
                        // running a second time.
                        if (methodName == null
                                || !methodName.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
                            onBroadcastReceiver(intent);
                            return;
                        }
                        // Posted so that loadUrl runs on the web view's thread rather than the
                        // broadcast thread.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // the result is passed as a quoted JS string literal
                                String jsCallback = "javascript:" + methodName + "("
                                        + JSONObject.quote(String.valueOf(resultStr)) + ")";
                                mWebView.loadUrl(jsCallback);
                            }
                        });
                    } else if ("wx_referer".equals(type)) {
                        mWxReferer = intent.getStringExtra("referer");
                    } else if ("syncCookies".equals(type)) {
                        // inputType 0 first copies the current host's web cookies into OkHttp,
                        // trimmed of spaces after each ';'. For any inputType, the OkHttp cookies
                        // are then written back into the web cookies for that host. The default is
                        // 1, which skips the first copy.
                        int flag = intent.getIntExtra("inputType", 1);
                        String host = CommonUtil.getHost(mWebView.getUrl());
                        String cookieStr = CookieManager.getInstance().getCookie(host);
                        if (flag == 0 && !TextUtils.isEmpty(cookieStr)) {
                            String[] cookies = cookieStr.split(";");
                            for (int i = 0; i < cookies.length; i++) {
                                cookies[i] = cookies[i].trim();
                            }
                            OkHttp.setCookie(cookies);
                        }
                        String[] cookies = OkHttp.getCookie();
                        OkHttp.synchronousWebCookies(mContext, host, cookies, true);
                    } else if ("file_select".equals(type)) {
                        // A missing resultCode counts as cancelled and goes to the null-answer
                        // branch.
                        int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
                        if (resultCode == Activity.RESULT_OK) {
                            Intent resultIntent = intent.getParcelableExtra("data");
                            if (resultIntent != null) {
                                // The single-Uri callback takes priority. Only one of the two
                                // callbacks is answered per broadcast.
                                if (null != mFileUploadCallbackFirst) {
                                    mFileUploadCallbackFirst.onReceiveValue(resultIntent.getData());
                                    mFileUploadCallbackFirst = null;
                                } else if (null != mFileUploadCallbackSecond) {
                                    Uri[] dataUris = null;
                                    try {
                                        // A single data string wins. Otherwise, on API 16 and
                                        // above, ClipData supplies multiple selections. Any
                                        // exception is swallowed, and whatever array was built,
                                        // possibly null, is still delivered.
                                        if (resultIntent.getDataString() != null) {
                                            dataUris = new Uri[]{Uri.parse(resultIntent.getDataString())};
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                if (resultIntent.getClipData() != null) {
                                                    final int numSelectedFiles = resultIntent.getClipData().getItemCount();
                                                    dataUris = new Uri[numSelectedFiles];
                                                    for (int i = 0; i < numSelectedFiles; i++) {
                                                        dataUris[i] = resultIntent.getClipData().getItemAt(i).getUri();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    mFileUploadCallbackSecond.onReceiveValue(dataUris);
                                    mFileUploadCallbackSecond = null;
                                }
                            }
                        } else {
                            // A cancelled pick answers the pending callback with null so the
                            // page's file input is not left waiting.
                            if (null != mFileUploadCallbackFirst) {
                                mFileUploadCallbackFirst.onReceiveValue(null);
                                mFileUploadCallbackFirst = null;
                            } else if (null != mFileUploadCallbackSecond) {
                                mFileUploadCallbackSecond.onReceiveValue(null);
                                mFileUploadCallbackSecond = null;
                            }
                        }
                    }
                }
                // Also reached for a null intent, so subclasses must handle null.
                onBroadcastReceiver(intent);
            }
        };
        // On API 33 and above the receiver is registered as not exported. Older versions instead
        // require senders to hold the package's JS_CALLBACK permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(mJSAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(mJSAction), mContext.getPackageName() + ".permission.JS_CALLBACK", null);
        }

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript, DOM storage, file access, multiple windows and auto-opened windows are all
        // enabled for the hosted pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setDatabaseEnabled(true);
        // LOAD_CACHE true uses the normal cache policy. Absent or false bypasses the cache.
        if (mBundle.getBoolean(LOAD_CACHE, false)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Subclasses bind their JS interface only when a name was passed in the bundle.
        if (!TextUtils.isEmpty(javascriptInterface)) {
            setJSMethod();
        }

        // The cache is cleared at most once per 24 hours (86,400,000 ms) across all instances,
        // through the stored logTime. On the first run the stored value is 0, so the cache is
        // cleared.
        Long time = XPreferenceUtil.getPreference(mContext, "logTime", 0L);
        if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) {
            mWebView.clearCache(true);
            XPreferenceUtil.savePreference(mContext, "logTime", System.currentTimeMillis());
        }

        // Every download is handed to an external viewer for the URL, and the dialog is then
        // closed.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
                dismiss();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // These keywords are decoded on each navigation and tested in order below, so the
                // first match wins.
                String launchPrefix = Base64Util.decode("d2VpeGluOi8vd2FwL3BheT8=", "");
                String refererKeyword = Base64Util.decode("d3gudGVucGF5LmNvbQ==", "");
                String launchKeyword = Base64Util.decode("YWxpcGF5czovL3BsYXRmb3JtYXBp", "");
                String closeKeyword1 = Base64Util.decode("b3JkZXIvbm90aWZ5", "");
                String closeKeyword2 = Base64Util.decode("b3JkZXIvY2FsbGJhY2s=", "");
                Base64Util.decode("aHR0cHM6Ly93eHoubXlhcHAuY29t", "");
                String closeKeyword3 = Base64Util.decode("dG1hc3Q6Ly9hcHBkZXRhaWxz", "");

                // Marks a payment as started and opens the URL externally. The dialog closes after
                // 3 s; the interval equals the duration, so onFinish fires once.
                if (url.startsWith(launchPrefix)) {
                    MasterAPI.getInstance().setIsPay(true);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                        new CountDownTimer(3 * 1000, 3 * 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                dismiss();
                            }
                        }.start();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The launch failed, so a MainDialog is shown. Its cancel and other
                        // buttons close both dialogs. Its confirm button closes only the prompt
                        // and loads a fallback page in this web view.
                        final MainDialog dialog = new MainDialog(mContext);
                        dialog.setCancelIsGone(true);
                        dialog.setTipText(mContext.getString(XResourceUtil.getStringId(mContext,"yx_please_install_wechat_sp")));
                        dialog.setCancelText("取消支付");
                        dialog.setOtherText("取消支付");
                        dialog.setConfimText("联系客服");
                        dialog.setConfimText(mContext.getString(XResourceUtil.getStringId(mContext,"sp_btn_assign")));
                        dialog.setOnCancelListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                dismiss();
                            }
                        });
                        dialog.setOnOhterListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                dismiss();
                            }
                        });
                        dialog.setOnConfirmListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Posted so the fallback load runs on the web view's thread after
                                // the prompt is dismissed.
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String fallbackUrl = Base64Util.decode("aHR0cHM6Ly9hLmFwcC5xcS5jb20vby9zaW1wbGUuanNwP3BrZ25hbWU9Y29tLnRlbmNlbnQubW0jb3BlbmVk", "");
                                        mWebView.loadUrl(fallbackUrl);
                                    }
                                });
                            }
                        });
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                } else if (url.contains(refererKeyword)) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", mWxReferer);
                    view.loadUrl(url, extraHeaders);
                    MasterAPI.getInstance().setIsPay(true);
                    return true;
                } else if (url.contains(closeKeyword1) || url.contains(closeKeyword2) || url.contains(closeKeyword3)) {
                    dismiss();
                    return true;
                } else if (url.contains(launchKeyword)) {
                    MasterAPI.getInstance().setIsPay(true);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                        new CountDownTimer(7 * 1000, 7 * 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                dismiss();
                            }
                        }.start();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // All other URLs load in this web view. When the title equals either payment
                    // string resource, the Referer header is added.
                    if (mContext.getString(XResourceUtil.getStringId(mContext,"yx_title_vouchers")).equals(mTitle) || mContext.getString(XResourceUtil.getStringId(mContext,"yx_web_pay")).equals(mTitle)) {
                        //设置Referer并加载新链接
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", mWxReferer);
                        view.loadUrl(url, extraHeaders);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return true;
                    }
                }
                // Reached only when an external launch in the launchPrefix or launchKeyword branch
                // throws. Every other path returns true.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any SSL error cancels the load, so pages with certificate problems never
                // display.
                sslErrorHandler.cancel();
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a forward load, the page's web cookies are copied into
                // PersistentCookieStore under the URL's host, so OkHttp requests can reuse the
                // session.
                if (!isGoBack) {
                    String cookieStr = CookieManager.getInstance().getCookie(url);
                    if (!TextUtils.isEmpty(cookieStr)) {
                        String[] cookies = cookieStr.split(";");
                        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
                        for (int i = 0; i < cookies.length; i++) {
                            cookies[i] = cookies[i].trim();
                            cookieStore.add(CommonUtil.getHost(url), OkHttp.cookieBuild(url, cookies[i]));
                        }
                    }
                }
                isGoBack = false;
                super.onPageFinished(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The bar is shown with progress below 100 and hidden once loading completes.
                if (newProgress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // Bundle titles take priority. The page title is used only when none was passed.
                if (TextUtils.isEmpty(mTitle)) {
                    mTitleText.setText(title);
                }
            }

            // Older file-chooser entry points all end in openFileInput with single selection and
            // the single-Uri callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileInput(uploadMsg, null, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // On API 21 and above the dialog handles the chooser itself and returns true.
                // Returning false below that leaves the request unhandled by this code.
                // MODE_OPEN_MULTIPLE turns on multiple selection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean allowMultiple = false;
                    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        allowMultiple = true;
                    }
                    openFileInput(null, filePathCallback, allowMultiple);
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (TextUtils.isEmpty(header)) {
            mWebView.loadUrl(url);
        } else {
            try {
                mWebView.postUrl(url, mPostQuest.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any callback still pending is answered with null before being replaced, so an earlier page
     * request is not left hanging. A three-way chooser is then shown: 1 picks files of
     * mUploadableFileTypes, 2 picks video, and 3 cancels. mContext must be an Activity for the
     * startActivityForResult casts.
     */
    @SuppressLint("NewApi")
    protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond, final boolean allowMultiple) {
        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
        }
        mFileUploadCallbackFirst = fileUploadCallbackFirst;
        if (mFileUploadCallbackSecond != null) {
            try {
                mFileUploadCallbackSecond.onReceiveValue(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mFileUploadCallbackSecond = fileUploadCallbackSecond;
        new Yx_LoadFileView(mContext, new LoadFileLinener() {
            @Override
            public void call(int which) {
                if (which == 1) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Multiple selection is requested only when the page allowed it and the device
                    // is on API 18 or above.
                    if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    i.setType(mUploadableFileTypes);
                    ((Activity) mContext).startActivityForResult(Intent.createChooser(i, "选择文件"), REQUEST_CODE_FILE_PICKER);
                } else if (which == 2) {
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    ((Activity) mContext).startActivityForResult(Intent.createChooser(intent,
                            "File Chooser"), REQUEST_CODE_FILE_PICKER);
                } else if (which == 3) {
                    // Option 3 answers only the Uri-array callback with null and clears it.
                    if (mFileUploadCallbackSecond != null) {
                        try {
                            mFileUploadCallbackSecond.onReceiveValue(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mFileUploadCallbackSecond = null;
                }
            }
        }).show();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mWebViewListener != null) {
            mWebViewListener.onFinish(404, "必须行实名身份认证，才能正常登录游戏。");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the current page starts with or contains these decoded addresses, the back key
        // skips web history and goes straight to the dialog's default handling.
        String directBackPrefix = Base64Util.decode("aHR0cHM6Ly9tY2xpZW50LmFsaXBheS5jb20v", "");
        String directBackUrl = Base64Util.decode("aHR0cHM6Ly9hLmFwcC5xcS5jb20vby9zaW1wbGUuanNwP3BrZ25hbWU9Y29tLnRlbmNlbnQubW0jb3BlbmVk", "");
        String url = mWebView.getUrl();
        if (url != null && (url.startsWith(directBackPrefix) || url.contains(directBackUrl))) {
            return super.onKeyDown(keyCode, event);
        }
        // Otherwise the back key steps through web history and sets isGoBack, so cookies are not
        // recopied for that page.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            isGoBack = true;
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {

    }

    public abstract void setJSMethod();

    /**
     * The receiver field is never cleared, so a repeated dismiss unregisters twice. The
     * IllegalArgumentException from the second call is caught.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onBroadcastReceiver(Intent intent);

    @Override
    protected void setListener() {
        // The close image acts like a back press, including the listener report.
        mTxtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Sets the static listener, which applies to every instance, including dialogs already open.
     */
    public static void setWebViewListener(WebViewActivity.WebViewListener webViewListener) {
        mWebViewListener = webViewListener;
    }

    @Override
    protected void loadLayout() {
        // The dialog can be cancelled with the back key but not by touching outside it.
        setContentView("yx_webview_dialog");
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void findViewById() {
        // View ids are looked up by resource name through XResourceUtil, so the layout must define
        // all five names.
        mWebView = findViewById(XResourceUtil.getId(mContext,"game_server_webview"));
        mTxtClose = findViewById(XResourceUtil.getId(mContext,"back"));
        bar = findViewById(XResourceUtil.getId(mContext,"myProgressBar"));
        mTitleText = findViewById(XResourceUtil.getId(mContext,"title_text"));
        mTitleParent = findViewById(XResourceUtil.getId(mContext,"game_server_title"));
    }

    @Override
    protected void processLogic() {

    }

}
