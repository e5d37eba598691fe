package com.evdalio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdalio.h5_game.MainActivity;
import com.evdalio.h5_game.SysWebViewActivity;
import com.evdalio.sdk.dsbridge.DWebView;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.utils.FileManagerUtils;
import com.evdalio.sdk.utils.XResourceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/**
 * Starts the app as Android does, against the server stand-in, and drives its screens as a user would.
 */
public final class Harness {
    private static SdkServer sServer;

    private Harness() {
    }

    /** The server stand-in on a free loopback port (started once), with the SDK pointed at it. */
    public static SdkServer server() {
        if (sServer == null) {
            try {
                sServer = new SdkServer(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            sServer.start();
        }
        Constant.BASE_URL = sServer.baseUrl();
        Constant.GET_PASSWORD_PAGE = Constant.BASE_URL + "find_password.html";
        return sServer;
    }

    /** The launcher activity, then (SDK 29+) the game screen it hands over to, as Android starts them. */
    public static SysWebViewActivity startGame() {
        server();
        deleteTree(new File(FileManagerUtils.BASE_FILE_PATH));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        SysWebViewActivity game = Robolectric.buildActivity(SysWebViewActivity.class, next).setup().get();
        idle();
        return game;
    }

    /** POSTs an encoded form to a URL of the stand-in, as a page or the SDK would, and returns the answer. */
    public static String post(String url, String form) throws java.io.IOException {
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("application/x-www-form-urlencoded"), form)).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static int id(String name) {
        return XResourceUtil.getId(RuntimeEnvironment.getApplication(), name);
    }

    public static <T extends View> T view(Dialog dialog, String name) {
        return dialog.findViewById(id(name));
    }

    public static <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(id(name));
    }

    public static void click(Dialog dialog, String name) {
        view(dialog, name).performClick();
        idle();
    }

    public static void type(Dialog dialog, String name, String text) {
        ((EditText) view(dialog, name)).setText(text);
    }

    /** The URL the game screen's WebView was last told to load. */
    public static String loadedUrl(DWebView webView) {
        return shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
    }

    /** Every text a view tree shows, one per line, as a user reads it. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
