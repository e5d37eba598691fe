/*
 * Wraps one shared OkHttpClient: post and get build a request and hand it to enqueue. enqueue runs
 * the request asynchronously, parses the body through the callback and posts onSuccess or
 * onFailure to the main thread. The client's cookie jar writes each received cookie into a
 * PersistentCookieStore keyed by host. It also records those cookies as name=value texts in the
 * static sCookies array, which getCookie returns in the form synchronousWebCookies takes. Requests
 * only carry stored cookies for their host that also match the URL.
 */
package com.evdalio.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.smtt.sdk.CookieManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @Description: SDK 的网络请求. 一个 okhttp3 客户端, cookie 存取经 PersistentCookieStore;
 * 回调在主线程.
 */
public class OkHttp {
    private static OkHttp sInstance;

    /**
     * Replaced whole, not merged: each response that sets cookies overwrites it with only that
     * response's cookies.
     */
    private static String[] sCookies = new String[0];

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient mOkHttpClient;

    private OkHttp(Context context) {
        // Holds the application context, so the store does not keep any Activity passed to
        // getInstance alive.
        final PersistentCookieStore cookieStore = new PersistentCookieStore(context.getApplicationContext());
        mOkHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // For example, cookies a=1 and b=2 give the texts "a=1" and "b=2", in the
                        // same order as the list.
                        String[] texts = new String[cookies.size()];
                        for (int i = 0; i < cookies.size(); i++) {
                            cookieStore.add(url.host(), cookies.get(i));
                            texts[i] = cookies.get(i).name() + "=" + cookies.get(i).value();
                        }
                        setCookie(texts);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> result = new ArrayList<>();
                        for (Cookie cookie : cookieStore.get(url.host())) {
                            // The store is keyed only by host, so matches() applies the request
                            // URL's domain, path and secure rules before a cookie is sent.
                            if (cookie.matches(url)) {
                                result.add(cookie);
                            }
                        }
                        return result;
                    }
                })
                .build();
    }

    /**
     * Synchronized so that concurrent first calls create only one client; the context from the
     * first call is the one kept.
     */
    public static synchronized OkHttp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OkHttp(context);
        }
        return sInstance;
    }

    /**
     * 以表单提交参数
     *
     * @param isAsync 调用方都传 true; 请求总是异步的
     */
    public void post(String url, OkHttpParams params, boolean isAsync, OKHttpCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Fields are added in OkHttpParams' insertion order.
        for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
    }

    public void get(String url, OKHttpCallback callback) {
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    @SuppressWarnings("unchecked")
    private void enqueue(Request request, final OKHttpCallback callback) {
        // The call runs on OkHttp's dispatcher threads; every outcome reaches the callback through
        // mHandler on the main thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String text;
                final Object data;
                try {
                    // A non-2xx status becomes an IOException, e.g. 404 gives "HTTP 404", so it
                    // takes the same onFailure path as network and parse errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // string() reads the whole body at once; parse may throw a JsonParseException,
                    // which the catch below handles.
                    text = response.body().string();
                    data = callback.parse(text);
                } catch (Exception e) {
                    failure(callback, e);
                    return;
                } finally {
                    // Closes the response on both the success and the failure path, after the body
                    // has been read.
                    response.close();
                }
                // text and data are final locals so the Runnable can capture them; onSuccess
                // receives both the raw body and the parsed value.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(text, data);
                    }
                });
            }
        });
    }

    /**
     * Shared by transport, HTTP-status and parse failures, so all of them arrive on the main
     * thread.
     */
    private void failure(final OKHttpCallback callback, final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    /**
     * 记下要同步的 cookie ("name=value"), 收到响应的 cookie 时也会更新
     */
    public static void setCookie(String[] cookies) {
        // Keeps the given array reference itself, with no copy.
        sCookies = cookies;
    }

    public static String[] getCookie() {
        return sCookies;
    }

    /**
     * 把 cookie 写进 X5 的 CookieManager
     */
    public static void synchronousWebCookies(Context context, String host, String[] cookies, boolean flush) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted first, then each name=value text is set for host; flush is
        // requested only when the flag is true.
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookies) {
            cookieManager.setCookie(host, cookie);
        }
        if (flush) {
            cookieManager.flush();
        }
    }

    public static Cookie cookieBuild(String url, String cookieText) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // Returns null when url cannot be parsed, and Cookie.parse also returns null for invalid
        // cookie text, so callers must handle null.
        return httpUrl == null ? null : Cookie.parse(httpUrl, cookieText);
    }
}
