/*
 * Wraps an X5 WebResourceRequest in an anonymous android.webkit.WebResourceRequest for the cache
 * interceptor, which accepts only the system type. Each getter reads from the wrapped request on
 * every call, and a null request yields null.
 */
package com.evdalio.h5_game;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;

/**
 * @Description: X5 的 WebResourceRequest 转为系统 WebResourceRequest
 */
public class WebResourceRequestAdapter {

    public static android.webkit.WebResourceRequest adapter(final WebResourceRequest request) {
        if (request == null) {
            return null;
        }
        return new android.webkit.WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return request.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public boolean isRedirect() {
                return request.isRedirect();
            }

            @Override
            public boolean hasGesture() {
                return request.hasGesture();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        };
    }
}
