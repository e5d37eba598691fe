// A working stand-in for a web-cache library that no registry serves: answers a WebView's request for
// a resource with a cached extension from the app's assets (matched by path suffix) or else from an
// okhttp3 client whose disk cache keeps what it fetched once.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class WebViewCacheInterceptor {
    private static final String TAG = "CacheWebView";
    /** Fetched resources are kept this long whatever the server says. */
    private static final long MAX_AGE_SECONDS = 30L * 24 * 60 * 60;
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("text", "text/plain");
        MIME_TYPES.put("conf", "text/plain");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("otf", "font/otf");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("eot", "application/vnd.ms-fontobject");
        MIME_TYPES.put("swf", "application/x-shockwave-flash");
    }

    private final Context mContext;
    private final String mAssetsDir;
    private final boolean mAssetsSuffixMod;
    private final CacheExtensionConfig mCacheExtensionConfig;
    private final ResourceInterceptor mResourceInterceptor;
    private final boolean mDebug;
    private final OkHttpClient mHttpClient;
    private volatile List<String> mAssetFiles = new ArrayList<>();
    private volatile String mReferer;
    private volatile String mUserAgent;

    WebViewCacheInterceptor(Builder builder) {
        mContext = builder.mContext;
        mAssetsDir = builder.mAssetsDir;
        mAssetsSuffixMod = builder.mAssetsSuffixMod;
        mCacheExtensionConfig = builder.mCacheExtensionConfig;
        mResourceInterceptor = builder.mResourceInterceptor;
        mDebug = builder.mDebug;
        mHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(builder.mCachePath, builder.mCacheSize))
                .connectTimeout(builder.mConnectTimeout, TimeUnit.SECONDS)
                .readTimeout(builder.mReadTimeout, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "max-age=" + MAX_AGE_SECONDS)
                                .build();
                    }
                })
                .build();
    }

    /** Indexes the files under the assets dir by their path below it. */
    void initAssetsData() {
        List<String> files = new ArrayList<>();
        if (mAssetsDir != null && mAssetsDir.length() > 0) {
            listAssets(mAssetsDir, files);
        }
        mAssetFiles = files;
    }

    private void listAssets(String dir, List<String> files) {
        try {
            String[] names = mContext.getAssets().list(dir);
            if (names == null) {
                return;
            }
            for (String name : names) {
                String child = dir + "/" + name;
                String[] sub = mContext.getAssets().list(child);
                if (sub != null && sub.length > 0) {
                    listAssets(child, files);
                } else {
                    files.add(child.substring(mAssetsDir.length() + 1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void loadUrl(String url, String userAgent) {
        mReferer = url;
        mUserAgent = userAgent;
    }

    WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    WebResourceResponse interceptRequest(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        String path = httpUrl.encodedPath();
        String extension = extension(path);
        if (!mCacheExtensionConfig.isCacheExtension(extension)) {
            return null;
        }
        if (mResourceInterceptor != null && !mResourceInterceptor.interceptor(url)) {
            return null;
        }
        InputStream data = openAsset(path);
        if (data == null) {
            data = fetch(httpUrl);
        }
        if (data == null) {
            return null;
        }
        return new WebResourceResponse(mimeType(extension), "utf-8", data);
    }

    private InputStream openAsset(String path) {
        String found = null;
        for (String file : mAssetFiles) {
            boolean match = mAssetsSuffixMod ? path.endsWith("/" + file) : path.equals("/" + file);
            if (match && (found == null || file.length() > found.length())) {
                found = file;
            }
        }
        if (found == null) {
            return null;
        }
        try {
            InputStream in = mContext.getAssets().open(mAssetsDir + "/" + found);
            if (mDebug) {
                Log.d(TAG, "from assets: " + path);
            }
            return in;
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream fetch(HttpUrl url) {
        Request.Builder request = new Request.Builder().url(url);
        if (mUserAgent != null) {
            request.header("User-Agent", mUserAgent);
        }
        if (mReferer != null) {
            request.header("Referer", mReferer);
        }
        try {
            Response response = mHttpClient.newCall(request.build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            if (mDebug) {
                Log.d(TAG, (response.cacheResponse() != null ? "from disk cache: " : "fetched: ") + url);
            }
            return response.body().byteStream();
        } catch (IOException e) {
            if (mDebug) {
                Log.d(TAG, "fetch failed: " + url + " " + e);
            }
            return null;
        }
    }

    private static String extension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeType(String extension) {
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public static class Builder {
        private final Context mContext;
        private File mCachePath;
        private long mCacheSize = 100 * 1024 * 1024;
        private long mConnectTimeout = 20;
        private long mReadTimeout = 20;
        private boolean mAssetsSuffixMod;
        private String mAssetsDir;
        private CacheExtensionConfig mCacheExtensionConfig = new CacheExtensionConfig();
        private boolean mDebug;
        private ResourceInterceptor mResourceInterceptor;

        public Builder(Context context) {
            mContext = context;
            mCachePath = new File(context.getCacheDir(), "CacheWebViewCache");
        }

        public Builder setCachePath(File file) {
            mCachePath = file;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            mCacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeout) {
            mConnectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeout) {
            mReadTimeout = readTimeout;
            return this;
        }

        public Builder isAssetsSuffixMod(boolean suffixMod) {
            mAssetsSuffixMod = suffixMod;
            return this;
        }

        public Builder setAssetsDir(String dir) {
            mAssetsDir = dir;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            mCacheExtensionConfig = config;
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder setResourceInterceptor(ResourceInterceptor interceptor) {
            mResourceInterceptor = interceptor;
            return this;
        }
    }
}
