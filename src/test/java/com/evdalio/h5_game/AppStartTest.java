/*
 * Checks what the Application sets up before any screen starts, using the running Robolectric
 * application without starting the game through Harness. It covers the SDK channel and base URL,
 * the game id held by MasterAPI, the WeChat tab's toast when WeChat is not installed, and which
 * URLs the web cache interceptor answers. read drains a response stream into a UTF-8 string, and
 * GameScreenTest reuses it.
 */
package com.evdalio.h5_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebResourceResponse;

import com.evdalio.Harness;
import com.evdalio.sdk.HBView.MainTabLayout;
import com.evdalio.sdk.UnicornChannelAPI;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.logic.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/** H5Application sets up the SDK, the WeChat tab hook and the web cache. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationSetsUpSdkWeChatAndWebCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof H5Application);
        assertTrue(MainSDK.getChannel() instanceof UnicornChannelAPI);
        // Harness.server is not called in this test, so this is the URL the application set for
        // itself, not the SdkServer's free port.
        assertEquals("http://localhost:8765/", Constant.BASE_URL);
        assertEquals("1001", MasterAPI.getInstance().getGameParams().getGameId());

        new MainTabLayout(app).findViewById(Harness.id("yx_tab_wechat")).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        WebResourceResponse page = WebViewCacheInterceptorInst.getInstance()
                .interceptRequest("http://localhost:8765/game/index.html");
        assertNotNull(page);
        assertTrue(read(page.getData()).contains("<p>H5游戏</p>"));
        // An extensionless API path gets null from the interceptor, so such a request is left to
        // the network.
        assertNull(WebViewCacheInterceptorInst.getInstance().interceptRequest("http://localhost:8765/api/login"));
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Bytes are gathered first and decoded once, so a UTF-8 character split across two
        // 4096-byte reads still decodes whole.
        return out.toString("UTF-8");
    }
}
