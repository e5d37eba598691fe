/*
 * Sets up a WebView cache interceptor once, when the application starts. onCreate builds a list of
 * file extensions and passes it to a builder along with size, timeout and asset settings. It then
 * initialises the shared interceptor instance and loads its asset data, in that order.
 */
package com.evdalio.h5_game;

import com.evdalio.sdk.UnicornApplication;

import java.io.File;

import ren.yale.android.cachewebviewlib.ResourceInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class H5Application extends UnicornApplication {

    public void onCreate() {
        super.onCreate();
        // 需要缓存的请求后缀名
        CacheExtensionConfig mCacheExtensionConfig = new CacheExtensionConfig();
        // Suffixes are written without a leading dot, as in "woff2", and make up the extension
        // list handed to the builder below.
        mCacheExtensionConfig.addExtension("html");
        mCacheExtensionConfig.addExtension("htm");
        mCacheExtensionConfig.addExtension("js");
        mCacheExtensionConfig.addExtension("ico");
        mCacheExtensionConfig.addExtension("css");
        mCacheExtensionConfig.addExtension("png");
        mCacheExtensionConfig.addExtension("jpg");
        mCacheExtensionConfig.addExtension("jpeg");
        mCacheExtensionConfig.addExtension("gif");
        mCacheExtensionConfig.addExtension("bmp");
        mCacheExtensionConfig.addExtension("ttf");
        mCacheExtensionConfig.addExtension("woff");
        mCacheExtensionConfig.addExtension("woff2");
        mCacheExtensionConfig.addExtension("otf");
        mCacheExtensionConfig.addExtension("eot");
        mCacheExtensionConfig.addExtension("svg");
        mCacheExtensionConfig.addExtension("xml");
        mCacheExtensionConfig.addExtension("swf");
        mCacheExtensionConfig.addExtension("txt");
        mCacheExtensionConfig.addExtension("text");
        mCacheExtensionConfig.addExtension("conf");
        mCacheExtensionConfig.addExtension("webp");
        mCacheExtensionConfig.addExtension("json");


        // 初始化
        WebViewCacheInterceptor.Builder mbuilder = new WebViewCacheInterceptor.Builder(this);
        // Cache files go to a CacheWebViewCache folder under the app's cache directory. The size
        // 1024 * 1024 * 100 works out to 104,857,600 bytes (100 MB), and the connect and read
        // timeouts are 20 seconds each.
        mbuilder.setCachePath(new File(getCacheDir(), "CacheWebViewCache"))
                .setCacheSize(1024 * 1024 * 100)
                .setConnectTimeoutSecond(20)
                .setReadTimeoutSecond(20)
                .isAssetsSuffixMod(true)
                .setAssetsDir("web")
                .setCacheExtensionConfig(mCacheExtensionConfig)
                .setDebug(false)
                .setResourceInterceptor(new ResourceInterceptor() {
                    @Override
                    public boolean interceptor(String url) {
                        // Answers true for every URL passed in, so this hook excludes nothing.
                        return true;
                    }
                });
        // init runs first so the shared instance already holds these settings, including the
        // assets directory "web", before initAssetsData is called.
        WebViewCacheInterceptorInst.getInstance().init(mbuilder);
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
    }
}
