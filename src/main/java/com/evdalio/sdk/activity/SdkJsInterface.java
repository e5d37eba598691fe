/*
 * Exposes account and page-action methods that page script calls with a JSON text. Account methods
 * parse the text and then hop to the UI thread, where call dispatches on the method name to a
 * fresh LoginModel. Page actions instead broadcast an intent at once. None of these methods
 * returns a value to the page. Malformed JSON drops an account call but still sends a page action,
 * with default values filled in.
 */
package com.evdalio.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.evdalio.sdk.entity.ParamsGenerate;
import com.evdalio.sdk.logic.LoginModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: SDK 网页调用的 JS 接口: 每个方法接收页面的 JSON 文本, 在主线程交给 LoginModel 的同名方法;
 * 结果由 LoginModel 的广播经 WebViewDialog 回到页面 (javascript:method_name(result))
 */
public class SdkJsInterface {
    /**
     * Supplies the UI thread, the package name that limits broadcasts, and the context for
     * LoginModel and ParamsGenerate.
     */
    private Activity mActivity;

    public SdkJsInterface(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each account method only tags the JSON with its own name, and that name must match a case in
     * call or nothing happens.
     */
    @JavascriptInterface
    public void login(String json) {
        post("login", json);
    }

    @JavascriptInterface
    public void quickRegister(String json) {
        post("quickRegister", json);
    }

    @JavascriptInterface
    public void register(String json) {
        post("register", json);
    }

    @JavascriptInterface
    public void phoneLogin(String json) {
        post("phoneLogin", json);
    }

    @JavascriptInterface
    public void getCode(String json) {
        post("getCode", json);
    }

    @JavascriptInterface
    public void getCode2(String json) {
        post("getCode2", json);
    }

    @JavascriptInterface
    public void getPassword(String json) {
        post("getPassword", json);
    }

    @JavascriptInterface
    public void bdIDCard(String json) {
        post("bdIDCard", json);
    }

    @JavascriptInterface
    public void modifyPassword(String json) {
        post("modifyPassword", json);
    }

    @JavascriptInterface
    public void getAccount(String json) {
        post("getAccount", json);
    }

    @JavascriptInterface
    public void deleteAccount(String json) {
        post("deleteAccount", json);
    }

    @JavascriptInterface
    public void logout(String json) {
        post("logout", json);
    }

    @JavascriptInterface
    public void bindingPhone(String json) {
        post("bindingPhone", json);
    }

    /**
     * These four page actions skip LoginModel and go straight to sendPageAction with their type
     * string.
     */
    @JavascriptInterface
    public void closePage(String json) {
        sendPageAction("close_page", json);
    }

    @JavascriptInterface
    public void backPage(String json) {
        sendPageAction("back_page", json);
    }

    @JavascriptInterface
    public void idcardVerify(String json) {
        sendPageAction("idcard_verify", json);
    }

    @JavascriptInterface
    public void syncCookies(String json) {
        sendPageAction("syncCookies", json);
    }

    /**
     * 页面动作交给 WebViewDialog 的接收器: status/msg 给 idcard_verify, inputType 给 syncCookies
     */
    private void sendPageAction(String type, String json) {
        JSONObject jo;
        try {
            // Unparsable input becomes an empty object, so the broadcast still goes out, with
            // status 1, msg empty and inputType 1.
            jo = new JSONObject(json);
        } catch (JSONException e) {
            jo = new JSONObject();
        }
        Intent intent = new Intent(WebViewDialog.mJSAction);
        intent.putExtra("type", type);
        // optInt falls back to 1 when the key is missing or not a number, and optString yields an
        // empty string for a missing msg.
        intent.putExtra("status", jo.optInt("status", 1));
        intent.putExtra("msg", jo.optString("msg"));
        intent.putExtra("inputType", jo.optInt("inputType", 1));
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
    }

    private void post(final String method, String json) {
        final JSONObject jo;
        try {
            jo = new JSONObject(json);
        } catch (JSONException e) {
            // Invalid JSON is only logged, so nothing reaches LoginModel and the page hears
            // nothing back.
            e.printStackTrace();
            return;
        }
        // Bridge calls from script may arrive off the main thread, so the LoginModel work is
        // posted to the activity's UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                call(method, jo);
            }
        });
    }

    private void call(String method, JSONObject jo) {
        // A new LoginModel is made for each call, so no state carries over between page calls.
        LoginModel model = new LoginModel(mActivity);
        switch (method) {
            case "login":
                // Each method that takes a ParamsGenerate gets a fresh one, so entries put during
                // earlier calls never carry over.
                model.login(jo, new ParamsGenerate(mActivity));
                break;
            case "quickRegister":
                model.quickRegister(jo, new ParamsGenerate(mActivity));
                break;
            case "register":
                model.register(jo, new ParamsGenerate(mActivity));
                break;
            case "phoneLogin":
                model.phoneLogin(jo, new ParamsGenerate(mActivity));
                break;
            case "getCode":
                model.getCode(jo, new ParamsGenerate(mActivity), null);
                break;
            case "getCode2":
                model.getCode2(jo, null);
                break;
            case "getPassword":
                model.getPassword(jo, new ParamsGenerate(mActivity), null);
                break;
            case "bdIDCard":
                model.bdIDCard(jo, null);
                break;
            case "modifyPassword":
                model.modifyPassword(jo, null);
                break;
            case "getAccount":
                model.getAccount(jo);
                break;
            case "deleteAccount":
                model.deleteAccount(jo);
                break;
            case "logout":
                model.logout(jo);
                break;
            case "bindingPhone":
                model.bindingPhone(jo, null);
                break;
        }
    }
}
