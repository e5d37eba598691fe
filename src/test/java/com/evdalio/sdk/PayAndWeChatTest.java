/*
 * Checks three flows. The bridge's pay call opens a pay page whose form is posted to the
 * SdkServer. Two WXEntryActivity classes turn a WeChat auth code into a broadcast of the user. A
 * phone login's request fails. Before each test, the OkHttp singleton's private client is swapped
 * for one whose interceptor records each URL and answers through the weChat field, so requests
 * made through that client never leave the process. restore then puts the saved client back.
 */
package com.evdalio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdalio.Harness;
import com.evdalio.sdk.activity.WebViewActivity;
import com.evdalio.sdk.activity.WebViewDialog;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.http.OkHttp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The game bridge's pay → pay page, the WeChat entry activities (answered locally), phone login's network failure. */
@RunWith(RobolectricTestRunner.class)
public class PayAndWeChatTest {
    /**
     * Two entry activities from different packages, each run through the same checks.
     */
    private static final List<Class<? extends Activity>> ENTRIES = new ArrayList<>();

    static {
        ENTRIES.add(com.tencent.tmgp.jzlbtblm.wxapi.WXEntryActivity.class);
        ENTRIES.add(com.tencent.tmgp.yxjdjh.wxapi.WXEntryActivity.class);
    }

    private Field clientField;
    /**
     * The client found before the swap, put back in restore so later tests use real networking.
     */
    private Object realClient;
    /** Answers the SDK's requests here: WeChat's host is never reached. */
    private Interceptor weChat;
    /**
     * URLs in request order, cleared for each entry activity: index 0 holds the code request and
     * index 1 the user-info request.
     */
    private final List<String> asked = new ArrayList<>();

    @Before
    public void answerLocally() throws Exception {
        clientField = OkHttp.class.getDeclaredField("mOkHttpClient");
        clientField.setAccessible(true);
        OkHttp http = OkHttp.getInstance(RuntimeEnvironment.getApplication());
        realClient = clientField.get(http);
        // The lambda reads weChat only when a request is made, so a test may assign it after
        // setup, as long as it does so before the SDK sends anything.
        clientField.set(http, new OkHttpClient.Builder().addInterceptor(chain -> {
            asked.add(chain.request().url().toString());
            return weChat.intercept(chain);
        }).build());
    }

    @After
    public void restore() throws Exception {
        clientField.set(OkHttp.getInstance(RuntimeEnvironment.getApplication()), realClient);
    }

    @Test
    public void bridgePayOpensPayPagePostedWithTheUnpaidOrder() throws Exception {
        Activity game = Harness.startGame();
        DWebView gameWeb = Harness.view(game, "wb_dream_web");
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf((WebView) gameWeb.getView())
                .getJavascriptInterface(DWebView.BRIDGE_NAME);
        // The page's pay call, carrying an order number, goods name, amount and user info.
        bridge.call("pay", "{\"out_trade_no\":\"T18\",\"goods_name\":\"钻石\",\"money\":\"6\",\"user_info\":\"r1\"}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The order travels as JSON in the HEADER extra, and the target URL travels in URL_TAG.
        JSONObject order = new JSONObject(intent.getStringExtra(WebViewDialog.HEADER));
        assertEquals("钻石", order.getString("goods_name"));
        String payUrl = intent.getStringExtra(WebViewDialog.URL_TAG);
        assertEquals(Harness.server().baseUrl() + "pay", payUrl);

        // Starting the activity shows the pay page as the latest dialog.
        Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        Dialog page = Harness.dialog();
        assertEquals("支付", ((TextView) Harness.view(page, "title_text")).getText().toString());
        // back while the posted page has not loaded yet
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Robolectric's WebView records no postUrl: read what the dialog posts
        Field post = WebViewDialog.class.getDeclaredField("mPostQuest");
        post.setAccessible(true);
        // The form is read from the dialog's private field.
        String form = (String) post.get(page);
        assertTrue(form.contains("out_trade_no=T18") && form.contains("money=6"));
        // Posting that form to the pay URL returns 未支付 until the server marks T18 paid, then 已支付.
        assertTrue(Harness.post(payUrl, form).contains("未支付"));
        Harness.server().markPaid("T18");
        assertTrue(Harness.post(payUrl, form).contains("已支付"));
    }

    private static Response answer(Interceptor.Chain chain, String json) {
        // OkHttp's Response.Builder requires the request, protocol, code and message, so each is
        // set for a 200 JSON answer.
        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
    }

    /** WeChat hands the entry activity an auth answer with a code. */
    private static Activity authAnswer(Class<? extends Activity> entry) {
        // Only created, not resumed; onResp is then called directly, as WeChat would deliver the
        // answer.
        Activity activity = Robolectric.buildActivity(entry).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "C22";
        ((IWXAPIEventHandler) activity).onResp(resp);
        // The token and user-info requests complete off the main thread, so the looper is pumped
        // until the activity finishes.
        Harness.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void weChatAuthAnswerBroadcastsTheUser() {
        // A path ending in access_token gets the token JSON, and any other path gets the user
        // info.
        weChat = chain -> answer(chain, chain.request().url().encodedPath().endsWith("access_token")
                ? "{\"access_token\":\"T22\",\"openid\":\"o22\"}"
                : "{\"openid\":\"o22\",\"nickname\":\"侠客\",\"headimgurl\":\"http://img.test/22.png\"}");
        for (Class<? extends Activity> entry : ENTRIES) {
            asked.clear();
            List<Intent> sent = shadowOf(authAnswer(entry).getApplication()).getBroadcastIntents();
            // The user broadcast is the last one sent.
            Intent user = sent.get(sent.size() - 1);
            assertEquals("wxback_sdks", user.getAction());
            assertEquals("o22", user.getStringExtra("openId"));
            assertEquals("侠客", user.getStringExtra("nickName"));
            assertEquals("http://img.test/22.png", user.getStringExtra("headimgurl"));
            assertTrue(asked.get(0).contains("code=C22"));
            // The second request carries the token and openid taken from the first answer.
            assertTrue(asked.get(1).contains("access_token=T22&openid=o22"));
        }
    }

    /** A failed token request, a token error answer, a failed user-info request: each toasts and finishes. */
    @Test
    public void failedRequestsToastLoginFailed() {
        // null makes every request fail. The errcode JSON answers the token request with an error.
        // The good token lets the first request pass, so that the user-info request is the one
        // that fails.
        for (String token : new String[]{null, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}",
                "{\"access_token\":\"T22\",\"openid\":\"o22\"}"}) {
            weChat = chain -> {
                if (token == null || chain.request().url().encodedPath().endsWith("userinfo")) {
                    throw new IOException("no network");
                }
                return answer(chain, token);
            };
            for (Class<? extends Activity> entry : ENTRIES) {
                // Reset for each entry so a toast left by the previous run cannot satisfy the
                // check.
                ShadowToast.reset();
                authAnswer(entry);
                assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** A phone login whose request fails with no message still tells the phone screen. */
    @Test
    public void phoneLoginNetworkFailureWithoutMessageShowsTip() {
        weChat = chain -> {
            // An IOException with no message, so the failure carries no text of its own.
            throw new IOException();
        };
        Harness.startGame();
        Harness.click(Harness.dialog(), "yx_selector_phone_login");
        Dialog phone = Harness.dialog();
        Harness.type(phone, "yx_et_register_phone", "13800000025");
        Harness.type(phone, "yx_et_login_code", "123456");
        Harness.click(phone, "yx_register_phone");
        // When the failure has no code, the tip uses -1.
        Harness.waitFor(() -> "操作失败[错误码: -1]".equals(ShadowToast.getTextOfLatestToast()));
    }
}
