/*
 * Builds an X5 WebResourceResponse from a system one, carrying over the MIME type, encoding,
 * status code, reason phrase, headers and data stream; null stays null.
 */
package com.evdalio.h5_game;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * @Description: 系统 WebResourceResponse 转为 X5 的 WebResourceResponse
 */
public class WebResourceResponseAdapter {

    public static WebResourceResponse adapter(android.webkit.WebResourceResponse response) {
        if (response == null) {
            return null;
        }
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(),
                response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
    }
}
