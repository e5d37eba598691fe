/*
 * Persists cookies per host in a private SharedPreferences file. Each host key holds a Gson JSON
 * object that maps cookie name to the cookie's toString() text. add rewrites that host's whole map
 * after each change. get parses the texts back into Cookie objects and drops expired ones.
 */
package com.evdalio.sdk.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * @Description: 按 host 保存的 cookie, 存在 SharedPreferences 里 (每个 host 一项: cookie 名 -> Set-Cookie 文本)
 */
public class PersistentCookieStore {
    private static final String COOKIE_PREFS = "yx_cookie_prefs";

    private final SharedPreferences mPreferences;

    public PersistentCookieStore(Context context) {
        mPreferences = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
    }

    public void add(String host, Cookie cookie) {
        if (cookie == null) {
            return;
        }
        Map<String, String> cookies = read(host);
        // An already expired cookie removes any stored cookie with the same name instead of being
        // kept.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            cookies.remove(cookie.name());
        } else {
            // Keyed by name alone, so a second cookie named sid replaces the first even if its
            // path differs.
            cookies.put(cookie.name(), cookie.toString());
        }
        // apply() writes to disk asynchronously; the in-memory preferences hold the new value at
        // once.
        mPreferences.edit().putString(host, new Gson().toJson(cookies)).apply();
    }

    public List<Cookie> get(String host) {
        List<Cookie> result = new ArrayList<>();
        // A URL is rebuilt from the host so that Cookie.parse has a domain to check against; a
        // host that cannot form a URL yields an empty list.
        HttpUrl url = HttpUrl.parse("http://" + host + "/");
        if (url == null) {
            return result;
        }
        for (String text : read(host).values()) {
            Cookie cookie = Cookie.parse(url, text);
            if (cookie != null && cookie.expiresAt() >= System.currentTimeMillis()) {
                result.add(cookie);
            }
        }
        return result;
    }

    private Map<String, String> read(String host) {
        String json = mPreferences.getString(host, "");
        // A host that was never stored has no entry, so it reads as a fresh empty map that add can
        // fill.
        if (TextUtils.isEmpty(json)) {
            return new LinkedHashMap<>();
        }
        return new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
    }
}
