// A working stand-in for a web-cache library that no registry serves: the app-wide instance that the
// WebView clients ask for cached resources.
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebViewCacheInterceptorInst {
    private static WebViewCacheInterceptorInst sInstance;
    private WebViewCacheInterceptor mInterceptor;

    public static synchronized WebViewCacheInterceptorInst getInstance() {
        if (sInstance == null) {
            sInstance = new WebViewCacheInterceptorInst();
        }
        return sInstance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        mInterceptor = new WebViewCacheInterceptor(builder);
    }

    public void initAssetsData() {
        if (mInterceptor != null) {
            mInterceptor.initAssetsData();
        }
    }

    public void loadUrl(String url, String userAgent) {
        if (mInterceptor != null) {
            mInterceptor.loadUrl(url, userAgent);
        }
    }

    public WebResourceResponse interceptRequest(String url) {
        return mInterceptor == null ? null : mInterceptor.interceptRequest(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return mInterceptor == null ? null : mInterceptor.interceptRequest(request);
    }
}
