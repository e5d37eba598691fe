/*
 * Ordered form fields: the LinkedHashMap keeps insertion order, and putting an existing key
 * replaces its value but keeps its first position.
 */
package com.evdalio.sdk.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description: 表单参数, OkHttp.post 按加入的顺序提交
 */
public class OkHttpParams {
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    Map<String, String> getParams() {
        return mParams;
    }
}
