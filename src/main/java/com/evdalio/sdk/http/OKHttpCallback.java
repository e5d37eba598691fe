/*
 * Base for request callbacks: the constructor reads T from the subclass's generic superclass.
 * OkHttp calls parse on a network thread, then posts onSuccess or onFailure to the main thread.
 * When the subclass gives no type argument, or T is String or Object, parse returns the raw
 * response text as the data.
 */
package com.evdalio.sdk.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * @Description: 请求回调, 在主线程调用. T 由子类的泛型父类得出, 响应内容由 Gson 解析成 T;
 * 不带泛型 (new OKHttpCallback()) 时 data 就是响应内容.
 */
public abstract class OKHttpCallback<T> {
    private final Type mType;

    protected String mLoadingText;

    public OKHttpCallback() {
        this(null);
    }

    public OKHttpCallback(String loadingText) {
        mLoadingText = loadingText;
        // Only a parameterized subclass, such as new OKHttpCallback<User>() {}, exposes its type
        // argument here; a raw subclass falls back to String.
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        } else {
            mType = String.class;
        }
    }

    public abstract void onSuccess(String response, T data);

    public abstract void onFailure(Exception e);

    @SuppressWarnings("unchecked")
    T parse(String response) {
        if (mType == String.class || mType == Object.class) {
            return (T) response;
        }
        T data = new Gson().fromJson(response, mType);
        // Gson returns null for an empty body, so that case is raised as a parse failure, which
        // OkHttp reports through onFailure.
        if (data == null) {
            throw new JsonParseException("empty response");
        }
        return data;
    }
}
