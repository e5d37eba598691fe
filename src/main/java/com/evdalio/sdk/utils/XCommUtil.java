/*
 * Two helpers. One loads an assets properties file into a plain map with trimmed values. The other
 * starts a web page screen, packing title, URL, JavaScript interface name and cache flag into
 * Intent extras keyed by WebViewDialog's tags.
 */
package com.evdalio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evdalio.sdk.activity.WebViewActivity;
import com.evdalio.sdk.activity.WebViewDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class XCommUtil {

    /**
     * 读取 assets 下的 properties 配置
     */
    public static Map<String, String> getAssetPropConfig(Context context, String fileName) {
        Map<String, String> map = new HashMap<>();
        Properties properties = new Properties();
        // Read through a UTF-8 Reader, so non-ASCII values load as written; the InputStream form
        // of load would read Latin-1.
        try (Reader reader = new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String key : properties.stringPropertyNames()) {
            // Only values are trimmed, e.g. a line "a = x " gives a -> "x".
            map.put(key, properties.getProperty(key).trim());
        }
        return map;
    }

    /**
     * 打开 SDK 网页, cls 为空时用 WebViewActivity
     */
    public static void startWebViewActivity(Activity activity, String title, String url, String jsInterfaceName,
                                            boolean loadCache, Class cls) {
        // A given class is started with the same four extras.
        Intent intent = new Intent(activity, cls == null ? WebViewActivity.class : cls);
        intent.putExtra(WebViewDialog.TITLE_TEXT_TAG, title);
        intent.putExtra(WebViewDialog.URL_TAG, url);
        intent.putExtra(WebViewDialog.JAVASCRIPT_INTERFACE_TAG, jsInterfaceName);
        intent.putExtra(WebViewDialog.LOAD_CACHE, loadCache);
        activity.startActivity(intent);
    }
}
