/*
 * Drives the SDK web page from the JavaScript side through the SdkJsInterface object registered
 * under spsdk, and checks account, phone, cookie, file-picker, page-close and download behaviour.
 * open() starts or reuses the game activity and launches the page as a WebViewActivity. It keeps
 * the page's dialog, WebView and JS object in fields that the helpers and tests then share. call()
 * invokes an interface method by reflection with a JSON argument and reads the answer back from
 * the javascript:cb(...) URL the page loads, while results() counts the same answers from the
 * broadcasts the SDK sends. Account, phone and login state live in the SDK singletons and the
 * server, so the steps inside each test depend on the order they run in.
 */
package com.evdalio.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evdalio.Harness;
import com.evdalio.sdk.HBView.view.Main_idcard_Dialog;
import com.evdalio.h5_game.SysWebViewActivity;
import com.evdalio.sdk.UnicornChannelAPI;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.http.OkHttp;
import com.evdalio.sdk.http.PersistentCookieStore;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.XCommUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkserver.SdkServer;

/** An SDK page's JS object runs LoginModel; page actions; lifecycle and the file-picker result. */
@RunWith(RobolectricTestRunner.class)
public class SdkWebPageTest {
    /**
     * Kept across open() calls so a second open() reuses the running game instead of starting
     * another; a test sets it to null to force a new start.
     */
    private SysWebViewActivity game;
    private String url;
    private WebViewActivity page;
    private WebViewDialog dialog;
    private WebView web;
    private SdkJsInterface js;
    /**
     * Collects each value the file chooser callback is given, null for a cancel; JUnit makes a new
     * instance for each test, so it starts empty every time.
     */
    private final List<Uri[]> files = new ArrayList<>();

    /** From the app's start, opens an SDK page as Yx_Register's links do. */
    private void open() {
        if (game == null) {
            game = Harness.startGame();
        }
        url = Harness.server().baseUrl() + "sdk_page.html";
        XCommUtil.startWebViewActivity(game, "", url, "spsdk", false, null);
        // The page is the activity the game just asked to start, taken from the game's shadow and
        // brought up by setup().
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        dialog = (WebViewDialog) Harness.dialog();
        web = (WebView) ((DWebView) Harness.view(dialog, "game_server_webview")).getView();
        // The JS object is looked up on the WebView wrapped by the DWebView, under the same name
        // passed to startWebViewActivity.
        js = (SdkJsInterface) shadowOf(web).getJavascriptInterface("spsdk");
    }

    /** The page calls js.method({method_name:"cb", ...}); returns the result it gets back as javascript:cb(result). */
    private String call(String method, String... keyValues) throws Exception {
        // Every call asks for its answer under the callback name cb; keyValues are taken as name,
        // value pairs, so an odd count throws at keyValues[i + 1].
        JSONObject jo = new JSONObject().put("method_name", "cb");
        for (int i = 0; i < keyValues.length; i += 2) {
            jo.put(keyValues[i], keyValues[i + 1]);
        }
        // Resetting to about:blank first keeps the wait below from matching the callback URL left
        // by an earlier call.
        web.loadUrl("about:blank");
        SdkJsInterface.class.getMethod(method, String.class).invoke(js, jo.toString());
        Harness.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:cb("));
        String loaded = shadowOf(web).getLastLoadedUrl();
        // Drops the 14-character prefix javascript:cb( and the closing parenthesis; the argument
        // is a JSON string literal, so nextValue() returns its unquoted text, for example the text
        // of a status object that obj() then parses.
        return (String) new JSONTokener(loaded.substring(14, loaded.length() - 1)).nextValue();
    }

    private JSONObject obj(String method, String... keyValues) throws Exception {
        return new JSONObject(call(method, keyValues));
    }

    private String msg(String method, String... keyValues) throws Exception {
        return obj(method, keyValues).getString("msg");
    }

    /** The results the page's callback cb has been sent so far. */
    private static List<String> results() {
        List<String> out = new ArrayList<>();
        // Robolectric records every broadcast of the application for the whole test, so the list
        // only grows and callers compare its size before and after a call.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("h5_result".equals(i.getStringExtra("type")) && "cb".equals(i.getStringExtra("methodName"))) {
                out.add(i.getStringExtra("resultStr"));
            }
        }
        return out;
    }

    @Test
    public void accountFlow() throws Exception {
        open();
        // The channel is ks only around the two quick registers, and the ad-tracker log count is
        // checked after both have run.
        MainSDK.getGameConfig().put("sp_channel", "ks");
        JSONObject quick = obj("quickRegister");
        assertEquals("注册成功", quick.getString("msg"));
        String quickName = quick.getJSONObject("user").getString("username");
        assertNotEquals(quickName.substring(quickName.length() / 2), CommonUtil.getLoginAccount(quickName).getPassword());
        // the first quick register on this device is reported to the ad tracker, once
        assertEquals(1, obj("quickRegister").getInt("status"));
        MainSDK.getGameConfig().put("sp_channel", "evdalio");
        assertEquals(1, ShadowLog.getLogsForTag("TurboAgent").size());
        assertEquals("注册成功", msg("register", "username", "page20", "password", "pass20"));
        // a taken name (1) gives the page the server's answer; a wrong password (-5) errorTip's text
        JSONObject taken = obj("register", "username", "page20", "password", "pass20");
        assertEquals(1, taken.getInt("status"));
        assertEquals("用户名已存在", taken.getString("msg"));
        JSONObject wrong = obj("login", "username", "page20", "password", "wrong20");
        assertEquals(-1, wrong.getInt("status"));
        assertEquals("账号信息已过期,请重新输入密码进行登陆", wrong.getString("msg"));
        assertEquals("登录成功", msg("login", "username", "page20", "password", "pass20"));
        // From here page20's password is pass21; the calls that follow rely on the session opened
        // by the login above.
        assertEquals("修改成功", msg("modifyPassword", "old_password", "pass20", "password", "pass21"));
        assertEquals("认证成功", msg("bdIDCard", "bd_name", "张三", "bd_idcard", "110101199001011234"));
        // getAccount answers with the saved-account list as text, so names are checked by
        // substring, page20 with its quotes so it cannot match part of another name.
        String accounts = call("getAccount");
        assertTrue(accounts.contains("\"page20\"") && accounts.contains(quickName));
        // deleteAccount answers with the list left after the removal, which must still hold the
        // quick account.
        accounts = call("deleteAccount", "username", "page20");
        assertTrue(!accounts.contains("\"page20\"") && accounts.contains(quickName));
        assertEquals("登出成功", msg("logout"));
        // a method name that is not a JS identifier is not run
        web.loadUrl("about:blank");
        // Called directly rather than through call(), since no cb answer ever arrives; idling lets
        // any queued load run before the URL is checked.
        js.logout("{\"method_name\":\"alert(1);cb\"}");
        Harness.idle();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void phoneFlow() throws Exception {
        open();
        SdkServer server = Harness.server();
        String phone = "13520200020";
        String bind = "13620200020";
        server.setWsHost("127.0.0.1:9020");
        // A one-element array so the lambda can count the game's login callbacks.
        int[] logins = {0};
        MasterAPI.getInstance().verificationLogin(game, result -> logins[0]++);
        assertEquals("验证码已发送", msg("getCode", "phone", phone));
        // lastCaptcha reads the code the server issued for this number, so it must follow the
        // getCode call that made it.
        assertEquals("登录成功", msg("phoneLogin", "username", phone, "captcha", server.lastCaptcha(phone)));
        assertEquals(1, logins[0]);
        assertEquals(2, results().size()); // getCode's and phoneLogin's, once each
        // bindingPhone takes two steps on the same method: step 1 sends a code to the new number,
        // step 2 submits that code.
        assertEquals("验证码已发送", msg("bindingPhone", "binding_phone", bind, "step", "1"));
        assertEquals("绑定成功", msg("bindingPhone", "binding_phone", bind, "binding_code",
                server.lastCaptcha(bind), "step", "2"));
        // Password reset also takes two steps, getCode2 then getPassword with the code and the new
        // password phone20, which the account login below uses.
        assertEquals("验证码已发送", msg("getCode2", "username", phone, "step", "1"));
        assertEquals("密码已重置", msg("getPassword", "username", phone, "step", "2",
                "code", server.lastCaptcha(phone), "password", "phone20"));
        msg("getCode", "phone", phone);
        assertEquals("登录成功", msg("phoneLogin", "username", phone, "captcha", server.lastCaptcha(phone)));
        // The WebSocket URL is built from the host the server sends with the login answer, set by
        // setWsHost at the start.
        assertEquals("ws://127.0.0.1:9020/ws", Constant.WEBSOCKET_URL);
        assertEquals("登录成功", msg("login", "username", phone, "password", "phone20"));
        // Clears the server's host; Constant.WEBSOCKET_URL is a static field and keeps the value
        // from the last login, as the next line checks.
        server.setWsHost("");
        assertEquals("ws://127.0.0.1:9020/ws", Constant.WEBSOCKET_URL);
    }

    /** With real-name verification on, login and phone login reach the page and the game once the form passes. */
    @Test
    public void loginWaitsForRealNameForm() throws Exception {
        open();
        SdkServer server = Harness.server();
        assertEquals("注册成功", msg("register", "username", "page9", "password", "pass9"));
        // Clearing the field makes open() start a new game activity.
        game = null;
        open(); // a new start: no account saved on this device
        // Clears the username the earlier registration left in the MasterAPI singleton.
        MasterAPI.getInstance().setUsername(null);
        // Turns on real-name checking on the shared singleton; it is set back to 0 at the end so
        // later tests run without it.
        MasterAPI.getInstance().mIsIdcardVerify = 1;
        int[] logins = {0};
        MasterAPI.getInstance().verificationLogin(game, result -> logins[0]++);
        msg("getCode", "phone", "13520200009");
        // Index 0 is an account login with the account registered above, index 1 a phone login
        // with the code just issued.
        JSONObject[] calls = {new JSONObject().put("username", "page9").put("password", "pass9"),
                new JSONObject().put("username", "13520200009").put("captcha", server.lastCaptcha("13520200009"))};
        for (int i = 0; i < 2; i++) {
            int before = results().size();
            // Invoked directly, since call() would wait for a cb answer that only arrives after
            // the form is submitted.
            SdkJsInterface.class.getMethod(i == 0 ? "login" : "phoneLogin", String.class)
                    .invoke(js, calls[i].put("method_name", "cb").toString());
            Harness.waitFor(() -> Harness.dialog() instanceof Main_idcard_Dialog && Harness.dialog().isShowing());
            // No answer reaches the page while the form is showing.
            assertEquals(before, results().size());
            Harness.type(Harness.dialog(), "yx_et_idcard_name", "张三");
            Harness.type(Harness.dialog(), "yx_et_idcard_number", "110101199001011234");
            Harness.click(Harness.dialog(), "yx_idcard_submit");
            Harness.waitFor(() -> results().size() == before + 1);
            assertTrue(results().get(before).contains("登录成功"));
            // The game's login callback runs once per login, and only after the form passes.
            assertEquals(i + 1, logins[0]);
        }
        MasterAPI.getInstance().mIsIdcardVerify = 0;
    }

    /** The page's file chooser; the Yx_LoadFileView button given is tapped. */
    private void chooseFile(String button) {
        // files::add serves as the ValueCallback<Uri[]>; the params ask for opening one image type
        // and return null or false for the rest.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files::add, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        // Harness.dialog() is the chooser dialog the call above showed, and the button tapped
        // decides what the callback receives.
        Harness.click(Harness.dialog(), button);
    }

    @Test
    public void pageActions() throws Exception {
        open();
        String host = Uri.parse(url).getHost();
        CookieManager.getInstance().removeAllCookies(null);
        // CookieManager was just emptied, so this web-to-OkHttp sync starts with no web cookies.
        js.syncCookies("{\"inputType\":0}");
        Harness.idle();
        OkHttp.setCookie(new String[]{"sdk=1"});
        // Without inputType the sync copies the other way, from OkHttp into the WebView's
        // CookieManager, as the next assert shows.
        js.syncCookies("{}");
        Harness.idle();
        assertTrue(CookieManager.getInstance().getCookie(host).contains("sdk=1"));
        CookieManager.getInstance().setCookie(url, "web=2");
        // With inputType 0 the WebView's cookie web=2 is copied into OkHttp.
        js.syncCookies("{\"inputType\":0}");
        Harness.idle();
        assertTrue(Arrays.asList(OkHttp.getCookie()).contains("web=2"));
        DWebView x5 = Harness.view(dialog, "game_server_webview");
        // Finishing a page saves the WebView's cookies for the host into PersistentCookieStore.
        x5.getWebViewClient().onPageFinished(x5, url);
        assertTrue(new PersistentCookieStore(page).get(host).toString().contains("web=2"));

        chooseFile("yx_load_file_image");
        // The image button starts a picker activity for result with the dialog's request code.
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WebViewDialog.REQUEST_CODE_FILE_PICKER, pick.requestCode);
        Uri image = Uri.parse("content://media/external/images/20");
        // Delivering RESULT_OK with a data URI passes that URI to the chooser callback as a
        // one-element array.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        Harness.idle();
        // The cancel button answers the chooser with null, which becomes the second entry in
        // files.
        chooseFile("yx_load_file_cancel");
        assertEquals(2, files.size());
        assertArrayEquals(new Uri[]{image}, files.get(0));
        assertNull(files.get(1));

        // With a back history, backPage makes the WebView go back rather than closing the page.
        shadowOf(web).setCanGoBack(true);
        js.backPage("{}");
        Harness.idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // A later page finish after web=3 is set must update the store, so cookies are saved on
        // every finish and not just the first.
        x5.getWebViewClient().onPageFinished(x5, url);
        CookieManager.getInstance().setCookie(url, "web=3");
        x5.getWebViewClient().onPageFinished(x5, url);
        assertTrue(new PersistentCookieStore(page).get(host).toString().contains("web=3"));

        int[] status = {-1};
        // The listener is static on WebViewDialog, so it is cleared right after the call to keep
        // it from reaching later tests.
        WebViewDialog.setWebViewListener((code, msg) -> status[0] = code);
        // The page's verification result reaches the listener with its status, then the dialog
        // closes and the page finishes.
        js.idcardVerify("{\"status\":0,\"msg\":\"认证成功\"}");
        Harness.idle();
        WebViewDialog.setWebViewListener(null);
        assertEquals(0, status[0]);
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());

        // Each check that closes the page opens a fresh one first, reusing the same game activity.
        open();
        js.closePage("{}");
        Harness.idle();
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());

        open();
        String apk = Harness.server().baseUrl() + "game20.apk";
        // An APK download is handed off as an ACTION_VIEW intent for the download URL, and the
        // page then finishes.
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 1);
        Harness.idle();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(apk, browser.getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void gameLifecycleReachesChannelAndPickerResultReachesPage() throws Exception {
        open();
        // Clears the channel's saved game activity by reflection so that the pause below has to
        // set it again.
        Field gameActivity = UnicornChannelAPI.class.getDeclaredField("mGameActivity");
        gameActivity.setAccessible(true);
        gameActivity.set(MainSDK.getChannel(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        assertSame(game, gameActivity.get(MainSDK.getChannel()));
        chooseFile("yx_load_file_image");
        // The result is delivered to the game activity, not the page, and still reaches the page's
        // chooser callback, here as null for a cancel.
        shadowOf(game).callOnActivityResult(WebViewDialog.REQUEST_CODE_FILE_PICKER, Activity.RESULT_CANCELED, null);
        Harness.idle();
        assertEquals(1, files.size());
        assertNull(files.get(0));
    }
}
