/*
 * Drives the native login screens by tapping and typing in them, starting from the login selector
 * dialog the game shows, with the SDK talking to the local test server. start() puts the device on
 * Wi-Fi and starts a new game before each test. reset() afterwards clears the server's idcard,
 * phone and WebSocket settings and the MasterAPI username, since both outlive a test. The helpers
 * read the game WebView's loaded URL, the latest toast and popup, and open() and submit() step
 * from the showing dialog to the one it opens. A flow has reached the game once url() equals GAME.
 */
package com.evdalio.sdk.view;

import static com.evdalio.Harness.click;
import static com.evdalio.Harness.dialog;
import static com.evdalio.Harness.type;
import static com.evdalio.Harness.view;
import static com.evdalio.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdalio.Harness;
import com.evdalio.h5_game.SysWebViewActivity;
import com.evdalio.sdk.HBView.view.Main_BindMobileDialog;
import com.evdalio.sdk.HBView.view.Main_idcard_Dialog;
import com.evdalio.sdk.activity.SPWebviewActivity;
import com.evdalio.sdk.activity.WebViewActivity;
import com.evdalio.sdk.activity.WebViewDialog;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.FileManagerUtils;
import com.evdalio.sdk.utils.XPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** The native login screens, from the login selector the game shows at start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    /**
     * The page the game WebView loads once a login or registration is accepted; url() is compared
     * against it.
     */
    private static final String GAME = "http://localhost:8765/game/index.html";
    private static final String LOGIN = "yx_selector_account_login";
    private static final String REGISTER = "yx_selector_account_register";
    private SysWebViewActivity game;

    @Before
    public void start() {
        // on Wi-Fi: the register form reads the network type, and Robolectric's default network has no type name
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network.getActiveNetworkInfo()).setConnectionType(ConnectivityManager.TYPE_WIFI);
        game = Harness.startGame();
    }

    @After
    public void reset() {
        // The server and MasterAPI live on between tests, so each flag a test turns on is turned
        // off here.
        Harness.server().setAskIdcard(false);
        Harness.server().setAskPhone(false);
        Harness.server().setWsHost("");
        MasterAPI.getInstance().setUsername(null);
    }

    private String url() {
        return Harness.loadedUrl(view(game, "wb_dream_web"));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private PopupWindow popup() {
        return shadowOf(game.getApplication()).getLatestPopupWindow();
    }

    private static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    /** Taps an entry of the showing screen and returns the screen it opens. */
    private static Dialog open(String entry) {
        click(dialog(), entry);
        // dialog() is read after the tap, so it returns the screen the tap showed, not the one
        // tapped.
        return dialog();
    }

    /** Opens the account screen from the selector, types name and password and taps its button. */
    private static Dialog submit(String entry, String name, String password) {
        Dialog d = open(entry);
        type(d, "yx_et_login_username", name);
        type(d, "yx_et_login_password", password);
        click(d, "yx_login");
        return d;
    }

    @Test
    public void accountLoginSavesSessionAndLoadsGame() {
        Harness.server().setWsHost("127.0.0.1:9003");
        submit(REGISTER, "ls_login3", "secret3");
        waitFor(() -> GAME.equals(url()));
        // A fresh game shows the selector again and has loaded nothing yet, as url() being null
        // confirms.
        game = Harness.startGame();
        assertNull(url());
        Dialog d = submit(LOGIN, "ls_login3", "secret3");
        waitFor(() -> GAME.equals(url()));
        assertFalse(d.isShowing());
        // Login stores the typed password with the account, keeps a non-empty sessionId preference
        // and sets the username.
        assertEquals("secret3", CommonUtil.getLoginAccount("ls_login3").getPassword());
        assertFalse(XPreferenceUtil.getPreference(game, "sessionId", "").isEmpty());
        assertEquals("ls_login3", MasterAPI.getInstance().getUsername());
        // the keyboard's Done key on the password logs in as the button does
        game = Harness.startGame();
        d = open(LOGIN);
        type(d, "yx_et_login_username", "ls_login3");
        type(d, "yx_et_login_password", "secret3");
        ((EditText) view(d, "yx_et_login_password")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> GAME.equals(url()));
        // The WebSocket URL follows the host the server was given at the start of the test.
        assertEquals("ws://127.0.0.1:9003/ws", Constant.WEBSOCKET_URL);
    }

    @Test
    public void registerSavesAccountAndPictureThenLoadsGame() {
        Dialog d = submit(REGISTER, "ls_reg4", "secret4");
        waitFor(() -> GAME.equals(url()));
        assertFalse(d.isShowing());
        assertEquals("secret4", CommonUtil.getLoginAccount("ls_reg4").getPassword());
        // Registration saves a picture of the account and reports this in a toast.
        assertEquals("注册成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!", toast());
    }

    @Test
    public void savedAccountsListFillsTheForm() {
        // as earlier logins on this device left them
        CommonUtil.saveLoginAccount(game, "ls_old5", "oldpw5", "cslogin");
        CommonUtil.saveLoginAccount(game, "ls_new5", "newpw5", "cslogin");
        Dialog d = open(LOGIN);
        assertEquals("ls_new5", text(d, "yx_et_login_username"));
        click(d, "yx_btn_arram");
        PopupWindow list = popup();
        assertTrue(list.isShowing());
        assertEquals("ls_old5\nls_new5\n", Harness.texts(list.getContentView()));
        ((ViewGroup) list.getContentView().findViewById(Harness.id("yx_account_list"))).getChildAt(0).performClick();
        assertFalse(list.isShowing());
        assertEquals("ls_old5", text(d, "yx_et_login_username"));
        assertEquals("oldpw5", text(d, "yx_et_login_password"));
    }

    @Test
    public void passwordHiddenOnlyAfterConfirm() {
        Dialog d = open(LOGIN);
        EditText password = view(d, "yx_et_login_password");
        // The password starts out readable.
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(d, "yx_check_box");
        Dialog ask = dialog();
        assertTrue(Harness.texts(ask.getWindow().getDecorView()).contains("隐藏密码将会无法保存您的账户信息到图片中,是否继续?"));
        // Declining the warning keeps the box checked but leaves the password readable.
        click(ask, "yx_dialog_other");
        assertFalse(ask.isShowing());
        assertTrue(((CheckBox) view(d, "yx_check_box")).isChecked());
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(d, "yx_check_box");
        // Only confirming the warning hides the password.
        click(dialog(), "yx_dialog_confirm");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Unchecking shows the password again without asking.
        click(d, "yx_check_box");
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    @Test
    public void phoneLoginCountsDownThenLogsIn() {
        Dialog d = open("yx_selector_phone_login");
        TextView code = view(d, "yx_login_forget_code");
        type(d, "yx_et_register_phone", "13800000007");
        click(d, "yx_login_forget_code");
        // Waits for the code request to disable the button before moving the clock.
        waitFor(() -> !code.isEnabled());
        // The main looper's clock is moved by hand: one second shows 59s, and 60 more end the
        // count, enabling the button and restoring its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", code.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(code.isEnabled());
        assertEquals("获取验证码", code.getText().toString());
        // The code issued before the countdown still works after it ends.
        type(d, "yx_et_login_code", Harness.server().lastCaptcha("13800000007"));
        click(d, "yx_register_phone");
        waitFor(() -> GAME.equals(url()) && !d.isShowing());
        assertEquals("13800000007", MasterAPI.getInstance().getUsername());
    }

    @Test
    public void selectorOpensEachScreenAndComesBack() {
        Dialog selector = dialog();
        Dialog login = open(LOGIN);
        // Opening a screen hides the selector.
        assertFalse(selector.isShowing());
        assertEquals("登录", text(login, "yx_regiet_title"));
        click(login, "yx_back_close");
        // The close button brings a selector dialog back.
        assertTrue(dialog() instanceof Yx_SeleltorLoginView && dialog().isShowing());
        Dialog register = open(REGISTER);
        assertEquals("注册", text(register, "yx_regiet_title"));
        // The system back key closes the register screen and shows the selector again.
        register.onBackPressed();
        Harness.idle();
        assertFalse(register.isShowing());
        selector = dialog();
        assertTrue(selector instanceof Yx_SeleltorLoginView && selector.isShowing());
        Dialog phone = open("yx_selector_phone_login");
        assertTrue(phone instanceof Yx_photoRegister && !selector.isShowing());
        // The phone screen's close button shows again the same selector instance it hid.
        click(phone, "yx_phoneRegisterback_close");
        assertFalse(phone.isShowing());
        assertTrue(selector.isShowing());
    }

    @Test
    public void otherLoginMarksFileAndReportsFailure() {
        View startButton = view(game, "start_game");
        // The start button stays hidden until the other-login entry is used.
        assertEquals(View.GONE, startButton.getVisibility());
        click(open(LOGIN), "tv_ohter_login");
        assertEquals(View.VISIBLE, startButton.getVisibility());
        // Other login writes a JSON file named after game id 1001 with status 0.
        assertEquals("{\"status\":0,\"game_id\":\"1001\"}",
                FileManagerUtils.readFile(FileManagerUtils.BASE_FILE_PATH + "/yx_1001_h5_game_login_sys.json"));
    }

    @Test
    public void forgotPasswordOpensPageOrHelp() throws Exception {
        Dialog d = open(LOGIN);
        click(d, "yx_no_login_password");
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(SPWebviewActivity.class.getName(), page.getComponent().getClassName());
        // With native status 0, forgot password opens SPWebviewActivity on the server's
        // find_password.html page.
        assertEquals(Harness.server().baseUrl() + "find_password.html", page.getStringExtra(WebViewDialog.URL_TAG));
        // native status other than 0 (MainSDK.init sets it from the config)
        Method setNativeStatus = MasterAPI.class.getDeclaredMethod("setNativeStatus", int.class);
        setNativeStatus.setAccessible(true);
        // setNativeStatus is private, so it is reached by reflection; the finally block sets 0
        // back because MasterAPI is shared by all tests.
        setNativeStatus.invoke(MasterAPI.getInstance(), 1);
        try {
            click(d, "yx_no_login_password");
            PopupWindow help = popup();
            assertTrue(help.isShowing());
            assertTrue(Harness.texts(help.getContentView()).startsWith("无法登录?"));
            // The help popup is shown in place of the page, and no activity starts.
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            setNativeStatus.invoke(MasterAPI.getInstance(), 0);
        }
    }

    @Test
    public void agreementLinksOpenWebView() {
        Dialog login = open(LOGIN);
        click(login, "yx_user_deal");
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://sdk-portal.example/agreement.html", page.getStringExtra(WebViewDialog.URL_TAG));
        // The phone-registration entry opens from the login screen, whose dialog is still current,
        // and its agreement link opens a different page from the login screen's.
        click(open("yx_phone_registration"), "yx_user_deal");
        page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://sdk.example/agreement.html", page.getStringExtra(WebViewDialog.URL_TAG));
    }

    @Test
    public void realNameFormWhenServerAsks() {
        Harness.server().setAskIdcard(true);
        submit(REGISTER, "ls_real12", "secret12");
        // With the server asking for real-name details, the game page loads and the form shows
        // together.
        waitFor(() -> dialog() instanceof Main_idcard_Dialog && GAME.equals(url()));
        Dialog form = dialog();
        type(form, "yx_et_idcard_name", "张三");
        type(form, "yx_et_idcard_number", "110101199001011234");
        click(form, "yx_idcard_submit");
        // A form that passes closes itself.
        waitFor(() -> !form.isShowing());
    }

    @Test
    public void bindPhoneWhenServerAsksThenLoginPasses() {
        Harness.server().setAskPhone(true);
        Dialog register = submit(REGISTER, "ls_bind13", "secret13");
        // With the server asking for a phone, no game page loads until the phone is bound.
        waitFor(() -> dialog() instanceof Main_BindMobileDialog);
        assertEquals("为了您的账号安全,需要绑定手机才能进入游戏!", toast());
        assertNull(url());
        Dialog form = dialog();
        type(form, "yx_et_bind_phone", "13900000013");
        click(form, "yx_bind_get_code");
        waitFor(() -> "验证码已发送".equals(toast()));
        type(form, "yx_et_bind_code", Harness.server().lastCaptcha("13900000013"));
        click(form, "yx_bind_submit");
        waitFor(() -> !form.isShowing());
        // the server now has the phone: logging in with the saved account passes
        click(register, "yx_account_login");
        click(register, "yx_login");
        waitFor(() -> GAME.equals(url()));
    }

    @Test
    public void accountFormChecksSendNothing() {
        Dialog d = open(LOGIN);
        // Each check below shows a toast and sends nothing, leaving the same screen current.
        click(d, "yx_btn_arram");
        assertEquals("您没有历史账号信息，清注册!", toast());
        click(d, "yx_login");
        assertEquals("请输入账号", toast());
        type(d, "yx_et_login_username", "ls_empty");
        click(d, "yx_login");
        assertEquals("请输入密码", toast());
        // The same dialog toggles to the register form, whose name and password rules are checked
        // next.
        click(d, "yx_account_login");
        assertEquals("注册", text(d, "yx_regiet_title"));
        type(d, "yx_et_login_username", "a!");
        type(d, "yx_et_login_password", "secret");
        click(d, "yx_login");
        // A two-character name with a symbol breaks the rule of 4 to 20 letters, digits or
        // underscores.
        assertEquals("账号需为4-20位字母、数字或下划线", toast());
        type(d, "yx_et_login_username", "ls_format");
        type(d, "yx_et_login_password", "12 4");
        click(d, "yx_login");
        // A space in the password breaks the rule of 6 to 20 characters without spaces.
        assertEquals("密码需为6-20位字符,不能有空格", toast());
        assertSame(d, dialog());
    }

    @Test
    public void serverRefusalsShowItsMessageAndClearTheSavedPassword() {
        submit(REGISTER, "ls_taken", "secret1");
        waitFor(() -> GAME.equals(url()));
        game = Harness.startGame();
        // a saved password the server no longer takes
        CommonUtil.saveLoginAccount(game, "ls_taken", "stale99", "cslogin");
        Dialog d = open(LOGIN);
        assertEquals("stale99", text(d, "yx_et_login_password"));
        click(d, "yx_login");
        waitFor(() -> "用户名或密码错误".equals(toast()));
        // A refused login clears the saved password.
        assertEquals("", CommonUtil.getLoginAccount("ls_taken").getPassword());
        click(d, "yx_account_login");
        type(d, "yx_et_login_username", "ls_taken");
        type(d, "yx_et_login_password", "secret2");
        click(d, "yx_login");
        // Registering a taken name shows the server's message and keeps the screen open.
        waitFor(() -> "用户名已存在".equals(toast()));
        assertTrue(d.isShowing());
        assertNull(url());
    }

    @Test
    public void phoneFormChecksAndWrongCode() {
        Dialog d = open("yx_selector_phone_login");
        click(d, "yx_login_forget_code");
        assertEquals("请输入手机号", toast());
        click(d, "yx_register_phone");
        // The login tap checks the phone number first, so the same toast shows a second time.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请输入手机号", toast());
        type(d, "yx_et_register_phone", "13800000099");
        click(d, "yx_register_phone");
        assertEquals("请输入验证码", toast());
        assertSame(d, dialog());
        type(d, "yx_et_login_code", "000000");
        click(d, "yx_register_phone");
        // The server's refusal is shown with its error code.
        waitFor(() -> "验证码错误[错误码: 1]".equals(toast()));
        // The refusal is also broadcast under com.sp.loginpage with Native set to error_tip.
        assertTrue(shadowOf(game.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> "com.sp.loginpage".equals(i.getAction()) && "error_tip".equals(i.getStringExtra("Native"))));
        assertTrue(d.isShowing());
        assertNull(url());
    }

    @Test
    public void realNameAndBindAnswersNotZeroShowServerMessage() {
        Harness.server().setAskIdcard(true);
        submit(REGISTER, "ls_refused_id", "secret1");
        waitFor(() -> dialog() instanceof Main_idcard_Dialog);
        Dialog idcard = dialog();
        type(idcard, "yx_et_idcard_name", "张三");
        type(idcard, "yx_et_idcard_number", "110101199001011234");
        // Swaps the username in MasterAPI so the real-name request names an account the server
        // refuses.
        MasterAPI.getInstance().setUsername("ls_unknown"); // an account the server does not know
        click(idcard, "yx_idcard_submit");
        waitFor(() -> "请先登录".equals(toast()));
        // A refused form stays open.
        assertTrue(idcard.isShowing());
        Harness.server().setAskIdcard(false);
        Harness.server().setAskPhone(true);
        // A fresh game for the second half, with the server now asking for a phone instead.
        game = Harness.startGame();
        submit(REGISTER, "ls_refused_ph", "secret1");
        waitFor(() -> dialog() instanceof Main_BindMobileDialog);
        Dialog bind = dialog();
        // Submitting checks the phone and then the code locally before sending anything.
        click(bind, "yx_bind_submit");
        assertEquals("请输入手机号", toast());
        type(bind, "yx_et_bind_phone", "13900000077");
        click(bind, "yx_bind_submit");
        assertEquals("请输入验证码", toast());
        type(bind, "yx_et_bind_code", "000000");
        click(bind, "yx_bind_submit");
        // A wrong code shows the server's message and leaves the form open.
        waitFor(() -> "验证码错误".equals(toast()));
        assertTrue(bind.isShowing());
    }
}
