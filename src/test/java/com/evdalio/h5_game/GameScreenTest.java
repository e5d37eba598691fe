/*
 * Drives the game screen end to end in Robolectric. Each test starts the app through Harness
 * against the SdkServer, clicks the SDK dialogs and the screen's views by resource name, then
 * checks view visibility, the WebView's last loaded URL, the last evaluated JavaScript and any
 * started intents. ConfigShadow lets a test override asset config keys before start. Channel
 * replaces the SDK's static channel to record game data and exit codes, and network switches the
 * active connection between Wi-Fi and none. login, pageFinished and bridge act as a user
 * registering, as the page finishing and as the page calling the JavaScript bridge.
 */
package com.evdalio.h5_game;

import static com.evdalio.Harness.click;
import static com.evdalio.Harness.loadedUrl;
import static com.evdalio.Harness.texts;
import static com.evdalio.Harness.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.evdalio.Harness;
import com.evdalio.sdk.HBView.view.Main_idcard_Dialog;
import com.evdalio.sdk.UnicornChannelAPI;
import com.evdalio.sdk.activity.MainDialog;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.ExitListener;
import com.evdalio.sdk.core.callback.InitCallback;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.entity.ConfigParams;
import com.evdalio.sdk.entity.GameData;
import com.evdalio.sdk.utils.XCommUtil;
import com.evdalio.sdk.view.Yx_SeleltorLoginView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import sdkserver.SdkServer;

/** The game screen (SysWebViewActivity at SDK 35; MainActivity below Android 10). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameScreenTest.ConfigShadow.class, instrumentedPackages = "com.evdalio.sdk.utils")
public class GameScreenTest {
    /**
     * The URL a login or an online refresh is expected to load when MasterAPI.gameurl is not set.
     */
    static final String GAME_URL = "http://localhost:8765/game/index.html";

    /** The asset config with the values a test sets. */
    @Implements(XCommUtil.class)
    public static class ConfigShadow {
        /**
         * Static so the shadow's static method can read it. Tests write keys before
         * Harness.startGame, and clearConfig empties it after each test so values do not carry
         * into the next.
         */
        static final Map<String, String> SET = new HashMap<>();

        @Implementation
        protected static Map<String, String> getAssetPropConfig(Context context, String file) {
            // The @Direct reflector call runs the real XCommUtil method; calling XCommUtil here
            // would hit this shadow again. putAll then lets a test key replace the file's value,
            // e.g. start_page set to 0.
            Map<String, String> config = reflector(Real.class).getAssetPropConfig(context, file);
            config.putAll(SET);
            return config;
        }

        @ForType(XCommUtil.class)
        interface Real {
            @Static
            @Direct
            Map<String, String> getAssetPropConfig(Context context, String file);
        }
    }

    /** The app's channel, recording what reaches it; init answers 404 with initError, exit code 1 is not passed on. */
    static class Channel extends UnicornChannelAPI {
        /**
         * When this is non-null, onCreate answers 404 with this text and skips the real channel
         * init.
         */
        String initError;
        GameData gameData;
        /**
         * Codes in the order they were reported to exit's listener, including the swallowed 1.
         */
        final List<Integer> exits = new ArrayList<>();

        Channel() {
            // Overwrites MainSDK's private static channel, so a Channel must be built before
            // Harness.startGame for the app to use it.
            ReflectionHelpers.setStaticField(MainSDK.class, "sChannel", this);
        }

        @Override
        public void onCreate(Activity activity, Bundle bundle, ConfigParams params, InitCallback callback) {
            if (initError == null) {
                super.onCreate(activity, bundle, params, callback);
            } else {
                callback.onResult(404, initError);
            }
        }

        @Override
        public void setGameData(GameData data) {
            gameData = data;
            // Records the data first, then lets the real channel handle it as usual.
            super.setGameData(data);
        }

        @Override
        public void exit(final ExitListener listener) {
            // Each reported code is appended to exits before the filter, so a test can still see
            // codes that the filter keeps from the app's listener.
            super.exit((code, msg) -> {
                exits.add(code);
                if (code != 1) {
                    listener.onExit(code, msg);
                }
            });
        }
    }

    @Before
    public void wifi() {
        // Runs before each test so the register request sees a network. A test that goes offline
        // is set back to Wi-Fi before the next test.
        network(true);
    }

    @After
    public void clearConfig() {
        ConfigShadow.SET.clear();
    }

    /** Robolectric's default network has no type name, which the register request reads: Wi-Fi or none. */
    static void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // true installs a connected Wi-Fi NetworkInfo. false leaves no active network, which
        // startButtonAndRefresh sees as the offline toast.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Registers a new account on the login selector; returns once the game screen loads a page. */
    static String login(DWebView web) {
        // Base 36 of nanoTime gives a new name on each call; for example, 1295 becomes "zz",
        // giving "gzz". This way repeated registrations against the one shared server never reuse
        // an account.
        String user = "g" + Long.toString(System.nanoTime(), 36);
        // The selector must be the latest dialog at this point. After the click, the register
        // screen it opens becomes Harness.dialog.
        click(Harness.dialog(), "yx_selector_account_register");
        Dialog register = Harness.dialog();
        Harness.type(register, "yx_et_login_username", user);
        Harness.type(register, "yx_et_login_password", "secret1");
        // Captured before the click so the wait ends on any change, including a change from null
        // when nothing had been loaded yet.
        String before = loadedUrl(web);
        click(register, "yx_login");
        // The register answer arrives from a network thread, so the main looper is pumped until
        // the WebView loads a new URL, for at most 10 seconds.
        Harness.waitFor(() -> !Objects.equals(loadedUrl(web), before));
        return user;
    }

    static DWebView web(Activity game) {
        return view(game, "wb_dream_web");
    }

    static android.webkit.WebView sys(Activity game) {
        return (android.webkit.WebView) web(game).getView();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for a view of the activity found by resource name.
     */
    static int shown(Activity game, String name) {
        return view(game, name).getVisibility();
    }

    static String js(Activity game) {
        // The bridge sends its answers to the page through evaluateJavascript, so this holds the
        // latest answer's script, such as the loginSuccess call with the new user name.
        return shadowOf(sys(game)).getLastEvaluatedJavascript();
    }

    static DWebView.Bridge bridge(Activity game) {
        // The object the app registered under BRIDGE_NAME. Calling it from a test does what the
        // page's JavaScript would do.
        return (DWebView.Bridge) shadowOf(sys(game)).getJavascriptInterface(DWebView.BRIDGE_NAME);
    }

    /** The page finished, told straight to the app's X5 client (X5's system-core wrapper would also check for an X5 core download). */
    static void pageFinished(Activity game) {
        // Passes the URL last loaded, so the client sees the page it was last told to load.
        web(game).getWebViewClient().onPageFinished(web(game), loadedUrl(web(game)));
    }

    /** Start and the bridge's loginSuccess: init answers 1, login starts on the selector; a login loads game_url. */
    @Test
    public void startShowsLoginSelectorAndLoginLoadsTheGame() {
        SysWebViewActivity game = Harness.startGame();
        assertTrue(Harness.dialog() instanceof Yx_SeleltorLoginView);
        assertTrue(Harness.dialog().isShowing());
        assertEquals(View.GONE, shown(game, "start_game"));
        assertEquals(View.VISIBLE, shown(game, "img_logo"));
        assertEquals(View.GONE, shown(game, "ll_url_enter"));
        // No page is loaded until a login succeeds.
        assertNull(loadedUrl(web(game)));

        String user = login(web(game));
        assertEquals(GAME_URL, loadedUrl(web(game)));
        assertEquals(View.GONE, shown(game, "img_logo"));
        // The login result is pushed to the page as a loginSuccess call that carries the
        // registered name.
        assertTrue(js(game).contains("\"loginSuccess\"") && js(game).contains(user));
    }

    /** Start, other branch: init answering 404 shows its message in a MainDialog with only 确定. */
    @Test
    public void initAnswering404ShowsTheMessage() {
        // Built before start so MainSDK's init takes the 404 branch.
        new Channel().initError = "渠道初始化失败";
        Harness.startGame();
        assertTrue(Harness.dialog() instanceof MainDialog && Harness.dialog().isShowing());
        // endsWith checks that the message is followed by a single 确定 and by no other button text.
        assertTrue(texts(Harness.dialog().getWindow().getDecorView()).endsWith("渠道初始化失败\n确定\n"));
    }

    /** A failed login shows the start button, which logs in again; refresh offline toasts, online reloads. */
    @Test
    public void startButtonAndRefresh() {
        SysWebViewActivity game = Harness.startGame();
        click(Harness.dialog(), "yx_selector_account_login");
        // After this click on the account-login screen, start_game becomes visible, which is the
        // state a failed login leaves.
        click(Harness.dialog(), "tv_ohter_login");
        assertEquals(View.VISIBLE, shown(game, "start_game"));
        view(game, "start_game").performClick();
        Harness.idle();
        // Pressing start_game hides it again and brings back the login selector.
        assertEquals(View.GONE, shown(game, "start_game"));
        assertTrue(Harness.dialog() instanceof Yx_SeleltorLoginView && Harness.dialog().isShowing());
        login(web(game));

        network(false);
        // Loading and finishing a blank page while offline brings up refresh_game.
        web(game).loadUrl("about:blank");
        pageFinished(game);
        assertEquals(View.VISIBLE, shown(game, "refresh_game"));
        view(game, "refresh_game").performClick();
        // While offline, refresh only shows a toast and leaves the WebView on the blank page.
        assertEquals("网络未连接,请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", loadedUrl(web(game)));

        network(true);
        view(game, "refresh_game").performClick();
        // Once online, refresh reloads GAME_URL and hides refresh_game. The logo stays up until
        // the page reports it has finished.
        assertEquals(GAME_URL, loadedUrl(web(game)));
        assertEquals(View.GONE, shown(game, "refresh_game"));
        assertEquals(View.VISIBLE, shown(game, "img_logo"));
        pageFinished(game);
        assertEquals(View.GONE, shown(game, "img_logo"));
    }

    /** The bridge stays on the game's host: a link elsewhere opens in the browser; file pages get no universal access. */
    @Test
    public void foreignLinkOpensInBrowser() {
        SysWebViewActivity game = Harness.startGame();
        login(web(game));
        // true means the WebView does not load the foreign URL. It stays on GAME_URL, and an
        // ACTION_VIEW intent carrying that URL is started instead.
        assertTrue(web(game).getWebViewClient().shouldOverrideUrlLoading(web(game), "http://other.example/a.html"));
        assertEquals(GAME_URL, loadedUrl(web(game)));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/a.html", browser.getDataString());
        // A link on the game's own host is loaded in the WebView.
        web(game).getWebViewClient().shouldOverrideUrlLoading(web(game), "http://localhost:8765/game/b.html");
        assertEquals("http://localhost:8765/game/b.html", loadedUrl(web(game)));
        assertFalse(sys(game).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /** Rules: start_page 0 hides the start page (also on refresh); is_debug 1 shows the URL row, which loads the typed URL. */
    @Test
    public void startPage0AndDebugUrlRow() {
        // Both keys are put before start, and their effects are checked as soon as
        // Harness.startGame returns.
        ConfigShadow.SET.put("start_page", "0");
        ConfigShadow.SET.put("is_debug", "1");
        SysWebViewActivity game = Harness.startGame();
        assertEquals(View.GONE, shown(game, "img_logo"));
        assertEquals(View.VISIBLE, shown(game, "ll_url_enter"));
        Harness.<android.widget.EditText>view(game, "et_url").setText(" http://localhost:8765/debug.html ");
        view(game, "tv_put_in").performClick();
        assertEquals("http://localhost:8765/debug.html", loadedUrl(web(game)));
        // Refresh returns to GAME_URL, not the typed URL, and with start_page 0 the logo stays
        // hidden.
        view(game, "refresh_game").performClick();
        assertEquals(GAME_URL, loadedUrl(web(game)));
        assertEquals(View.GONE, shown(game, "img_logo"));
    }

    /** The page's logout brings back the start page and a blank WebView after 1300 ms; an http MasterAPI.gameurl wins. */
    @Test
    public void logoutThenLoginAgainToMasterGameUrl() {
        SysWebViewActivity game = Harness.startGame();
        login(web(game));
        bridge(game).call("logout", "{}");
        // At 1200 ms the page is still GAME_URL. Only the next 100 ms, 1300 ms in total, bring the
        // blank page.
        shadowOf(game.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(GAME_URL, loadedUrl(web(game)));
        shadowOf(game.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("about:blank", loadedUrl(web(game)));
        pageFinished(game);
        // Once the blank page finishes, the start button and the logo come back.
        assertEquals(View.VISIBLE, shown(game, "start_game"));
        assertEquals(View.VISIBLE, shown(game, "img_logo"));

        view(game, "start_game").performClick();
        Harness.idle();
        // MasterAPI is a singleton shared by every test, so the URL is reset in finally even if
        // login fails.
        MasterAPI.getInstance().gameurl = "http://localhost:8765/game/next.html";
        try {
            login(web(game));
        } finally {
            MasterAPI.getInstance().gameurl = null;
        }
        // With an http gameurl set, the login loads that URL instead of GAME_URL.
        assertEquals("http://localhost:8765/game/next.html", loadedUrl(web(game)));
    }

    /** Back shows the exit dialog; 继续游玩 stays, 休息一下 reports 1 (not passed on: its System.exit ends the JVM). */
    @Test
    public void backKeyExitDialog() {
        // Built before start so exit goes through the recording wrapper.
        Channel channel = new Channel();
        SysWebViewActivity game = Harness.startGame();
        game.onBackPressed();
        Dialog exit = Harness.dialog();
        // The dialog's last texts are the question and its two buttons, in this order.
        assertTrue(texts(exit.getWindow().getDecorView()).endsWith("大侠,您累了么,是否要退出游戏休息一下?\n继续游玩\n休息一下\n"));
        // Pressing yx_dialog_other closes the dialog and leaves the activity running.
        click(exit, "yx_dialog_other");
        assertFalse(exit.isShowing());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        click(Harness.dialog(), "yx_dialog_confirm");
        assertFalse(Harness.dialog().isShowing());
        // Two codes were reported in order, 404 and then 1, and only the 404 reached the app's
        // listener.
        assertEquals("[404, 1]", channel.exits.toString());
    }

    /** The page's bridge calls reach the channel; the answers go back to the page through callHandler. */
    @Test
    public void bridgeCallsReachChannelAndAnswersReachThePage() {
        Channel channel = new Channel();
        SysWebViewActivity game = Harness.startGame();
        String user = login(web(game));
        // The page's JSON reaches the channel as GameData, which is checked through its Gson form.
        bridge(game).call("setGameData", "{\"role_id\":\"r1\",\"role_name\":\"侠客\",\"server_id\":\"s1\"}");
        assertTrue(new Gson().toJson(channel.gameData).contains("\"role_name\":\"侠客\""));
        bridge(game).call("getCertificationInf", "{}");
        // The answer goes back through evaluateJavascript under the handler name the page called,
        // here with the 已认证 text.
        assertTrue(js(game).contains("\"getCertificationInf\"") && js(game).contains("已认证"));
        bridge(game).call("showCertificationInf", "{}");
        // showCertificationInf also opens the ID card dialog, and its answer carries the
        // registered name.
        assertTrue(Harness.dialog() instanceof Main_idcard_Dialog && Harness.dialog().isShowing());
        assertTrue(js(game).contains("\"showCertificationInf\"") && js(game).contains(user));
    }

    /** The web cache, through the game screen's WebView client: a cached extension comes from assets, or from the disk cache once fetched; others pass on. */
    @Test
    public void webCacheServesAssetsAndFetchedFilesAndPassesOthers() throws Exception {
        SysWebViewActivity game = Harness.startGame();
        String base = Harness.server().baseUrl();
        // The shared server's page is intercepted and served with its marker text.
        assertTrue(intercept(game, base + "game/index.html").contains("<p>H5游戏</p>"));
        // A second SdkServer on its own free port, so it can be stopped without affecting the
        // shared one.
        SdkServer own = new SdkServer(0);
        own.start();
        // The first request for app.js is fetched from this server, and the body names the path it
        // served.
        assertTrue(intercept(game, own.baseUrl() + "lib/app.js").contains("<p>/lib/app.js</p>"));
        own.stop();
        // After stop, the same URL is still answered, so it now comes from the disk cache.
        assertTrue(intercept(game, own.baseUrl() + "lib/app.js").contains("<p>/lib/app.js</p>"));
        // other.js was never fetched, so with the server gone there is nothing to serve and the
        // client returns null.
        assertNull(intercept(game, own.baseUrl() + "lib/other.js"));
        // An extensionless API path is not intercepted.
        assertNull(intercept(game, base + "api/login"));
    }

    static String intercept(Activity game, final String url) throws Exception {
        // Asks the client registered on the system WebView, passing a plain subframe GET with no
        // headers and no gesture.
        android.webkit.WebResourceResponse response = shadowOf(sys(game)).getWebViewClient().shouldInterceptRequest(sys(game),
                new android.webkit.WebResourceRequest() {
                    public Uri getUrl() {
                        return Uri.parse(url);
                    }

                    public boolean isForMainFrame() {
                        return false;
                    }

                    public boolean isRedirect() {
                        return false;
                    }

                    public boolean hasGesture() {
                        return false;
                    }

                    public String getMethod() {
                        return "GET";
                    }

                    public Map<String, String> getRequestHeaders() {
                        return new HashMap<>();
                    }
                });
        // null means the client let the request go to the network.
        return response == null ? null : AppStartTest.read(response.getData());
    }

    /** MainActivity below Android 10 stays and does the work itself: login selector, game after a login, logout and refresh (posted to the WebView). */
    @Test
    public void mainActivityBelowAndroid10() {
        // Saved so that finally can restore the real value for later tests.
        int sdk = Build.VERSION.SDK_INT;
        // The app reads this field, so 28 sends MainActivity down its path for devices below
        // Android 10.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Harness.server();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Harness.idle();
            // No activity was started, so MainActivity keeps the game screen itself.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertTrue(Harness.dialog() instanceof Yx_SeleltorLoginView && Harness.dialog().isShowing());
            assertEquals(View.GONE, shown(main, "start_game"));
            String user = login(web(main));
            assertEquals(GAME_URL, loadedUrl(web(main)));
            assertTrue(js(main).contains("\"loginSuccess\"") && js(main).contains(user));

            bridge(main).call("logout", "{}");
            // 1300 ms is the full logout delay measured in logoutThenLoginAgainToMasterGameUrl.
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1300));
            assertEquals("about:blank", loadedUrl(web(main)));
            assertEquals(View.VISIBLE, shown(main, "start_game"));
            // Refresh is posted to the WebView, so the looper is idled before the check.
            view(main, "refresh_game").performClick();
            Harness.idle();
            assertEquals(GAME_URL, loadedUrl(web(main)));
            assertEquals(View.GONE, shown(main, "start_game"));
            pageFinished(main);
            assertEquals(View.GONE, shown(main, "img_logo"));
            // The foreign link is kept out of the WebView here too.
            assertTrue(web(main).getWebViewClient().shouldOverrideUrlLoading(web(main), "http://other.example/a.html"));
            assertEquals(GAME_URL, loadedUrl(web(main)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
