/*
 * Shows a dialog that switches between account login and account registration on one form, posting
 * the username and password through OkHttp and reporting results through the login callback taken
 * from MasterAPI. Network callbacks turn each outcome into a Message code sent to mHandler, which
 * shows toasts or follow-up dialogs; after a successful registration, the handler calls login()
 * with the same fields. login_state flips on every initStatic call and decides whether the main
 * button and the keyboard action register or log in. After registering, the account is stored
 * locally and a screenshot of the dialog is saved to the gallery. mHandler is created only in
 * processLogic, so that method must have run before any request finishes.
 */
package com.evdalio.sdk.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.applog.GameReportHelper;
import com.google.gson.Gson;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.evdalio.sdk.HBView.view.Main_BindMobileDialog;
import com.evdalio.sdk.HBView.view.Main_idcard_Dialog;
import com.evdalio.sdk.activity.MainDialog;
import com.evdalio.sdk.activity.SPWebviewActivity;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.entity.Account;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.entity.LoginUserInfo;
import com.evdalio.sdk.entity.ParamsGenerate;
import com.evdalio.sdk.http.OKHttpCallback;
import com.evdalio.sdk.http.OkHttp;
import com.evdalio.sdk.http.OkHttpParams;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.master.RegisterandPhotoLiener;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.FileManagerUtils;
import com.evdalio.sdk.utils.SDKManagerUtils;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XCommUtil;
import com.evdalio.sdk.utils.XDeviceManager;
import com.evdalio.sdk.utils.XNetworkUtil;
import com.evdalio.sdk.utils.XPreferenceUtil;
import com.evdalio.sdk.utils.XResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Yx_Register extends BaseDialog {

    private LinearLayout login_rlayout_username;
    private EditText yx_et_login_username;
    private EditText yx_et_login_password;
    private LinearLayout yx_btn_arram;
    private TextView yx_no_login_password;
    private TextView yx_login;
    private TextView yx_phone_registration;
    private TextView yx_user_deal, tv_ohter_login;
    private TextView yx_account_login;
    private TextView yx_regiet_title;
    private ImageView yx_back_close, yx_img_login_more;
    private CheckBox yx_check_box;
    private Activity mContext;
    private RelativeLayout yx_forget_password_relative;
    /**
     * 是否自动生成账号
     */
    private boolean autoGenerateAcc;

    /**
     * Entry mode: when 1, processLogic calls register() at once, and registerComplete saves a
     * masked password and skips the screenshot; at the default 0 the form waits for the user.
     */
    private int mIntoType = 0;
    /**
     * 登录回调
     */
    private SPCallback<LoginResult> mCallback;
    private MainLoadingDialog mainLoadingDialog;
    /**
     * 记录注册成功的账号
     */
    private Account mLastRegisterAccount;
    /**
     * Mirrors whether the password is shown as plain text; it starts true to match processLogic,
     * which checks the box and applies HideReturnsTransformationMethod.
     */
    private boolean isChecked = true;
    /**
     * Last password typed or picked, kept in step by the TextWatcher, initAccount and the account
     * popup; loginComplete stores this value with the username, so it must match what was sent.
     */
    private String mTypedPassword;
    /**
     * Message codes for mHandler: 1 makes it log in after registration and 404 shows a long toast
     * with msg.obj as text.
     */
    private final int success = 1;
    private final int error = 404;
    /**
     * The meaning flips when initStatic runs: a true value from the constructor makes the first
     * initStatic show the login form and store false. While false the button logs in; while true
     * it registers.
     */
    private boolean login_state = true;
    /**
     * -1 and -5 are also server status values, so login() can copy the status straight into
     * msg.what and still hit the matching handler case.
     */
    private final int quick_login_error = -1;
    private final int password_error = -5;
    /**
     * Codes for the follow-up dialogs: 101 opens the ID-card dialog and 102 the bind-phone dialog.
     */
    private final int ID_VERIFY = 101;
    private final int BIND_PHONE = 102;

    private Handler mHandler;

    /**
     * The login callback is read once here, so a callback set on MasterAPI after construction is
     * never used by this dialog.
     */
    public Yx_Register(Activity activity, boolean login_state) {
        super(activity, 1f);
        this.mContext = activity;
        mCallback = MasterAPI.getInstance().getLoginCallback();
        this.login_state = login_state;
    }



    @Override
    protected void loadLayout() {
        // The layout and every view id are looked up by name through XResourceUtil at runtime
        // instead of through generated R constants.
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_reight"));

    }

    @Override
    protected void findViewById() {
        yx_back_close = findViewById(XResourceUtil.getId(mContext, "yx_back_close"));
        yx_regiet_title = findViewById(XResourceUtil.getId(mContext,"yx_regiet_title"));
        yx_et_login_username = findViewById(XResourceUtil.getId(mContext,"yx_et_login_username"));
        yx_et_login_password = findViewById(XResourceUtil.getId(mContext, "yx_et_login_password"));
        yx_btn_arram = findViewById(XResourceUtil.getId(mContext, "yx_btn_arram"));
        yx_no_login_password = findViewById(XResourceUtil.getId(mContext, "yx_no_login_password"));
        yx_login = findViewById(XResourceUtil.getId(mContext, "yx_login"));
        yx_phone_registration = findViewById(XResourceUtil.getId(mContext, "yx_phone_registration"));
        yx_user_deal = findViewById(XResourceUtil.getId(mContext, "yx_user_deal"));
        yx_account_login =  findViewById(XResourceUtil.getId(mContext,"yx_account_login"));
        yx_check_box = findViewById(XResourceUtil.getId(mContext, "yx_check_box"));
        yx_forget_password_relative = findViewById(XResourceUtil.getId(mContext, "yx_forget_password_relative"));
        login_rlayout_username = findViewById(XResourceUtil.getId(mContext, "login_rlayout_username"));
        yx_img_login_more = findViewById(XResourceUtil.getId(mContext, "yx_img_login_more"));
        tv_ohter_login = findViewById(XResourceUtil.getId(mContext, "tv_ohter_login"));
        // Underlines the forgot-password text so it looks like a link; anti-aliasing keeps the
        // underline smooth.
        yx_no_login_password.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        yx_no_login_password.getPaint().setAntiAlias(true);
        // Calling initStatic here sets the first mode from the login_state passed to the
        // constructor.
        initStatic();
    }

    /**
     * Toggles the form between modes and clears both fields each time. Example: built with true,
     * the first call shows the login form and sets login_state to false; a tap on yx_account_login
     * then shows the register form and sets it back to true.
     */
    public void initStatic() {
        if (login_state){
            login_state = false;
            yx_et_login_username.setText("");
            yx_et_login_password.setText("");
            yx_btn_arram.setVisibility(View.VISIBLE);
            yx_account_login.setVisibility(View.VISIBLE);
            yx_phone_registration.setVisibility(View.VISIBLE);
            yx_login.setText("同意用户协议并登录");
            yx_forget_password_relative.setVisibility(View.GONE);
            yx_regiet_title.setText("登录");
            yx_account_login.setText("账号注册");
            yx_check_box.setVisibility(View.VISIBLE);
            // Only the login form is prefilled with a saved account; the register form stays
            // empty.
            initAccount();

        } else {
            login_state = true;
            yx_et_login_username.setText("");
            yx_et_login_password.setText("");
            yx_btn_arram.setVisibility(View.GONE);
            yx_account_login.setVisibility(View.VISIBLE);
            yx_phone_registration.setVisibility(View.VISIBLE);
            yx_login.setText("同意用户协议并注册");
            yx_forget_password_relative.setVisibility(View.GONE);
            yx_regiet_title.setText("注册");
            // The register form masks the password here, but processLogic later applies
            // HideReturnsTransformationMethod, so on first show the later call wins.
            yx_et_login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            yx_check_box.setVisibility(View.GONE);
            yx_account_login.setText("账号登录");
        }
    }

    /**
     * Prefills the login form from the saved account store: the last effective account when
     * isCanChangeLogin is true, otherwise the last logged-in one. A null account leaves the fields
     * untouched. mTypedPassword takes the stored value even when it is empty.
     */
    private void initAccount() {
        Account account;
        if (isCanChangeLogin) {
            account = CommonUtil.getLastEffectiveAccount();
        } else {
            account = CommonUtil.getLastLoginAccount();
        }
        if (account != null) {
            String username = account.getUserName();
            yx_et_login_username.setText(username);
            if (!TextUtils.isEmpty(username)) {
                // Puts the cursor after the username so typing continues at the end.
                yx_et_login_username.setSelection(username.length());
            }

            if (TextUtils.isEmpty(account.getPassword())) {
                yx_et_login_password.setText("");
            }else {
                yx_et_login_password.setText(account.getPassword());
            }
            mTypedPassword = account.getPassword();
        }
    }

    private boolean isCanChangeLogin;
    @Override
    protected void setListener() {
        yx_back_close.setOnClickListener(this);
        yx_regiet_title.setOnClickListener(this);
        yx_et_login_username.setOnClickListener(this);
        yx_et_login_password.setOnClickListener(this);
        yx_btn_arram.setOnClickListener(this);
        yx_no_login_password.setOnClickListener(this);
        yx_login.setOnClickListener(this);
        yx_phone_registration.setOnClickListener(this);
        yx_user_deal.setOnClickListener(this);
        yx_account_login.setOnClickListener(this);
        yx_check_box.setOnClickListener(this);
        tv_ohter_login.setOnClickListener(this);

        String channel = MainSDK.getGameConfig().get("sp_channel");

        yx_et_login_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Fires for the Send or Done IME action, or for an Enter key-down event, and runs
                // the same branch as the main button; returning false lets the IME carry on with
                // its default handling too.
                if(i==EditorInfo.IME_ACTION_SEND||i==EditorInfo.IME_ACTION_DONE||(null!=keyEvent&& KeyEvent.KEYCODE_ENTER==keyEvent.getKeyCode()&&KeyEvent.ACTION_DOWN==keyEvent.getAction()))
                {
                    if (login_state) {
                        register();
                    } else {
                        login();
                    }
                }
                return false;
            }
        });
        yx_et_login_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps mTypedPassword equal to the field after every edit, including setText
                // calls from this class.
                mTypedPassword = editable.toString();
            }
        });
    }

    @Override
    protected void processLogic() {
        // The Handler binds to the looper of the thread running processLogic, so posting to it
        // moves toasts and dialogs from network callbacks onto that thread.
        mHandler = new Handler() {

            LoginResult obj;
            String username;
            String password;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case error:
                        ToastUtils.toastLong(mContext, (String) msg.obj);
                    break;
                    // Sent by registerComplete: login() reads the fields again, which still hold
                    // the new credentials, and a broadcast marks that the login came from
                    // registration.
                    case success:
                        login();
                        Intent intent = new Intent();
                        intent.setAction("com.sp.loginpage");
                        intent.putExtra("Native","register");
                        mContext.sendBroadcast(intent);
                    break;
                    case quick_login_error:
                        ToastUtils.toastShort(mContext, "账号信息已过期,请重新输入密码进行登陆");
                    break;
                    case password_error:
                        CommonUtil.showMessage(mContext, (String) msg.obj);
                    break;
                    case ID_VERIFY:
                        // The result is kept in obj, but the dialogs are built from the context
                        // alone.
                        obj = (LoginResult) msg.obj;
                        new Main_idcard_Dialog(mContext).show();
                    break;
                    case BIND_PHONE:
                        ToastUtils.toastShort(mContext, "为了您的账号安全,需要绑定手机才能进入游戏!");
                        obj = (LoginResult) msg.obj;
                        new Main_BindMobileDialog(mContext).show();
                    break;
                    default:
                    break;
                }
            }
        };
        if (autoGenerateAcc) {
            String phoneImei = XDeviceManager.getInstance().getImei(mContext);
            if (TextUtils.isEmpty(phoneImei)) {
                SecureRandom secureRandom = new SecureRandom();
                int num = secureRandom.nextInt(1000000000);
                yx_et_login_password.setText(num + "");
                //生成随机密码
                num = 100000 + secureRandom.nextInt(900000);
                yx_et_login_password.setText(num + "");
            } else {
                yx_et_login_password.setText(phoneImei);
                phoneImei = phoneImei.substring(phoneImei.length() / 2);
                yx_et_login_password.setText(phoneImei);
            }
        }
        // Shows the password as plain text by default, matching the checked box and isChecked =
        // true.
        yx_et_login_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        yx_check_box.setChecked(true);
        // With entry mode 1, registration starts right away using whatever the fields hold.
        if (mIntoType == 1) {
            register();
        }
        switch (3){
            case 1:
                yx_user_deal.setText(XResourceUtil.getStringId(mContext,"yxs_eula_qr"));
                break;
            case 2:
                yx_user_deal.setText(XResourceUtil.getStringId(mContext,"yx_eula_user"));
                break;
            case 3:
                yx_user_deal.setText(XResourceUtil.getStringId(mContext,"yx_eula_user"));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // View ids are resolved by name on each click and compared in turn; the first match
        // decides the action.
        if (v.getId() == XResourceUtil.getId(mContext, "yx_login")) {
            if (login_state) {
                register();
            } else {
                login();
            }
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_phone_registration")) {
            // This dialog is dismissed while phone registration runs; the listener shows it again
            // on success if it is not already showing.
            dismiss();
            mYx_photoRegister = new Yx_photoRegister(mContext, new RegisterandPhotoLiener() {
                @Override
                public void succeed() {
                    if (!isShowing()) {
                        show();
                    }
                }
            });
            mYx_photoRegister.show();

        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_user_deal")) {
            XCommUtil.startWebViewActivity(mContext, "", "http://sdk-portal.example/agreement.html", "spsdk", false, null);
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_account_login")) {
            // Swaps between the login and register forms through the same toggle used at start-up.
            initStatic();
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_back_close")) {
            dismiss();
            // Closing goes back to the login selector instead of simply hiding this dialog.
            new Yx_SeleltorLoginView(mContext).show();
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_no_login_password")) {
            // A native status of 0 opens the password-recovery page in a web view; any other value
            // shows a popup above the link.
            if (MasterAPI.getInstance().getNativeStatus() == 0) {
                XCommUtil.startWebViewActivity(mContext, "", Constant.GET_PASSWORD_PAGE, "spsdk", false, SPWebviewActivity.class);
            } else {
                CanNotLoginPopupWindow canNotLoginPopupWindow = new CanNotLoginPopupWindow(mContext, ViewGroup.LayoutParams.WRAP_CONTENT);
                canNotLoginPopupWindow.showUpOnCenter(yx_no_login_password);
            }
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_check_box")) {
            // A CheckBox flips its checked state before onClick runs. Turning plain view back on
            // happens at once. Turning it off asks for confirmation, because a masked password
            // would not be readable in the saved screenshot.
            if (!isChecked) {
                yx_et_login_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                isChecked = true;
            } else if (isChecked) {
                MainDialog dialog = new MainDialog(mContext);
                dialog.setCancelIsGone(true);
                dialog.setConfimText("确定");
                dialog.setCancelText("取消");
                dialog.setOtherText("取消");
                dialog.setTipText("隐藏密码将会无法保存您的账户信息到图片中,是否继续?");
                dialog.setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel re-checks the box, undoing the flip the click already made, and
                        // leaves the password visible.
                        dialog.dismiss();
                        yx_check_box.setChecked(true);
                    }
                });
                dialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only confirmation masks the password and records the hidden state.
                        dialog.dismiss();
                        yx_et_login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isChecked = false;
                    }
                });
                dialog.setOnOhterListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        yx_check_box.setChecked(true);
                    }
                });
                dialog.show();
            }
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_btn_arram")) {
            // Opens the saved-accounts dropdown under the username row.
            multiAccountShow();

        } else if ((v.getId() == XResourceUtil.getId(mContext, "tv_ohter_login"))) {
            dismiss();
            // Records the switch to another login method, then reports it to the game as failure
            // code 8.
            changeLogin();
        }
    }

    /**
     * Writes status 0 to a per-game JSON file named from the game id and the last package segment.
     * For example, package a.b.game with game id 7 gives yx_7_game_login_sys.json under
     * BASE_FILE_PATH. An existing file is read, deleted and rewritten with its status replaced;
     * otherwise a new object with status and game_id is written. A JSON error skips the write, but
     * the callback below still fires.
     */
    private void changeLogin() {
        String gameId = MasterAPI.getInstance().getGameParams().getGameId();
        int status = 0;
        String packageName = mContext.getPackageName();
        String packagePath = packageName.substring(packageName.lastIndexOf(".") + 1);
        String saveFileName = FileManagerUtils.BASE_FILE_PATH + "/yx_" + gameId + "_" + packagePath + "_login_sys.json";
        try {
            JSONObject jsonObject;
            if (FileManagerUtils.exists(saveFileName)) {
                String accountFileInfo = FileManagerUtils.readFile(saveFileName);
                FileManagerUtils.deleteFile(saveFileName);
                jsonObject = new JSONObject(accountFileInfo);
                jsonObject.put("status", status);
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("status", status);
                jsonObject.put("game_id", gameId);
            }
            FileManagerUtils.writeFile(saveFileName, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onFailure(8);
        }
    }

    /**
     * Needs at least one stored login account, or it only shows a toast. The arrow icon is swapped
     * while the popup is open and restored when it is dismissed, and the popup is as wide as the
     * username row.
     */
    private void multiAccountShow() {
        if (CommonUtil.getLastLoginAccount() == null) {
            ToastUtils.toastShort(mContext, "您没有历史账号信息，清注册!");
            return;
        }
        yx_img_login_more.setImageResource(XResourceUtil.getDrawableId(mContext, "yx_more_less"));
        MultiAccountPopupWindow multiAccountPopupWindow = new MultiAccountPopupWindow(mContext, login_rlayout_username.getWidth());
        multiAccountPopupWindow.setOnItemClickListener(new MultiAccountPopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(Account account) {
                if (account == null) return;
                // An account with status 0 clears both fields instead of filling them.
                if (account.getStatus() == 0) {
                    yx_et_login_username.setText("");
                    yx_et_login_password.setText("");
                } else {
                    yx_et_login_username.setText(account.getUserName());
                    if (!TextUtils.isEmpty(account.getUserName())) {
                        yx_et_login_username.setSelection(account.getUserName().length());
                    }

                    yx_et_login_password.setText(account.getPassword());
                    mTypedPassword = account.getPassword();
                }
            }
        });
        multiAccountPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                yx_img_login_more.setImageResource(XResourceUtil.getDrawableId(mContext, "yx_up_unfold"));
            }
        });
        multiAccountPopupWindow.showAsDropDown( login_rlayout_username);
    }

    /**
     * Checks that both fields are non-empty after trimming, shows a loading dialog, then posts a
     * LOGIN request. Status 0 builds a LoginResult and finishes the login. Status -1 or -5 blanks
     * the stored password for that username. Any other status, or a network failure, ends as an
     * error toast through mHandler.
     */
    private void login() {
        String username = yx_et_login_username.getText().toString().trim();
        String password = yx_et_login_password.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_txt_edt_account"));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_txt_edt_password"));
            return;
        }
        ParamsGenerate paramsGenerate = new ParamsGenerate(mContext);
        paramsGenerate.put("username", username);
        paramsGenerate.put("password", password);
        // The username and password are packed by ParamsGenerate into one string sent as the
        // single data form field.
        String params = paramsGenerate.getHttpParams(Constant.LOGIN, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
        String loadingText = mContext.getString(XResourceUtil.getStringId(mContext, "yx_login_loding"));
        mainLoadingDialog = new MainLoadingDialog(mContext, loadingText);
        mainLoadingDialog.show();

        OkHttp.getInstance(mContext).post(url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>(loadingText) {
            @Override
            public void onSuccess(String json, LoginUserInfo loginUserInfo) {
                Message msg = new Message();
                if (mainLoadingDialog != null) {
                    mainLoadingDialog.dismiss();
                }
                // Status 0 means success; the user flags below are saved to preferences before any
                // follow-up check.
                if (loginUserInfo.getStatus() == 0) {
                    String phone = loginUserInfo.getUser().getPhone();
                    String id_card = loginUserInfo.getUser().getId_card();
                    String isShowIdCard = loginUserInfo.getUser().getIsShowIdcard();
                    String isShowPhone = loginUserInfo.getUser().getIsShowPhone();
                    String Force_adult_verify = loginUserInfo.getUser().getForce_adult_verify();
                    XPreferenceUtil.savePreference(mContext, "Force_adult_verify",Force_adult_verify);
                    XPreferenceUtil.savePreference(mContext, "IsShowIdcard",isShowIdCard);
                    XPreferenceUtil.savePreference(mContext, "phone", phone);
                    XPreferenceUtil.savePreference(mContext, "id_card", id_card);

                    String websocket_host = loginUserInfo.getUser().getWs_host();
                    if (!TextUtils.isEmpty(websocket_host)) {
                        if (websocket_host.startsWith("ws://")) {
                            Constant.WEBSOCKET_URL = websocket_host + Constant.WEBSOCKET_PATH;
                        } else {
                            Constant.WEBSOCKET_URL = "ws://" + websocket_host + Constant.WEBSOCKET_PATH;
                        }
                    }

                    LoginResult loginResult = new LoginResult();
                    loginResult.setStatus(loginUserInfo.getStatus());
                    loginResult.setUsername(loginUserInfo.getUser().getUsername());
                    loginResult.setSession_id(loginUserInfo.getSession_id());
                    loginResult.setToken(loginUserInfo.getUser().getToken());
                    loginResult.setMsg(loginUserInfo.getMsg());
                    loginResult.setTimestamp(loginUserInfo.getTimestamp());
                    loginResult.setIs_real_auth(!TextUtils.isEmpty(id_card));
                    MasterAPI.getInstance().is_real_auth=!TextUtils.isEmpty(id_card);
                    // A required phone binding is checked first and returns before loginComplete,
                    // so the game callback is not called on this path. A required ID check shows
                    // its dialog but still completes the login.
                    if (null!=isShowPhone&&isShowPhone.equals("1")&& phone.equals("")) {
                        msg.what = BIND_PHONE;
                        msg.obj = loginResult;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    else if (null != isShowIdCard && isShowIdCard.equals("1") && id_card.equals("")) {
                            msg.what = ID_VERIFY;
                        msg.obj = loginResult;
                        mHandler.sendMessage(msg);
                    }
                    loginComplete(loginResult);
                } else if (loginUserInfo.getStatus() == quick_login_error || loginUserInfo.getStatus() == password_error) {
                    // After an expired or wrong password, the saved password is blanked so later
                    // prefills do not reuse it. An unknown username gets a new entry with status
                    // 1.
                    Account account = CommonUtil.getLoginAccount(username);
                    if (account != null) {
                        account.setPassword("");
                        CommonUtil.saveLoginAccount(account);
                    } else {
                        Account newAccount = new Account();
                        newAccount.setUserName(username);
                        newAccount.setPassword("");
                        newAccount.setStatus(1);
                        CommonUtil.saveLoginAccount(newAccount);
                    }
                    msg.what = loginUserInfo.getStatus();
                    msg.obj = loginUserInfo.getMsg();
                    mHandler.sendMessage(msg);
                } else {
                    msg.what = error;
                    msg.obj = loginUserInfo.getMsg();
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Network failures dismiss the loading dialog and show the exception message as an
                // error toast.
                e.printStackTrace();
                if (mainLoadingDialog != null) {
                    mainLoadingDialog.dismiss();
                }
                Message msg = new Message();
                msg.what = error;
                msg.obj = e.getMessage();
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Session id, token, timestamp and the JSON form of the result are saved, and the game is
     * notified, only when a callback exists. The account with mTypedPassword is saved under
     * cslogin and the dialog is dismissed either way.
     */
    private void loginComplete(LoginResult result) {
        if (mCallback != null) {
            String session_id = result.getSession_id();
            String token = result.getToken();
            long timestamp = result.getTimestamp();
            result.setSession_id(session_id);
            result.setUsername(result.getUsername());
            MasterAPI.getInstance().setUsername(result.getUsername());
            XPreferenceUtil.savePreference(mContext, "sessionId", session_id);
            XPreferenceUtil.savePreference(mContext, "token", token);
            XPreferenceUtil.savePreference(mContext, "timestamp", timestamp + "");
            XPreferenceUtil.savePreference(mContext, "loginInfo", new Gson().toJson(result));
            mCallback.onSuccess(1, result);
        }
        CommonUtil.saveLoginAccount(mContext, result.getUsername(), mTypedPassword, "cslogin");
        dismiss();
    }

    private Yx_photoRegister mYx_photoRegister;

    /**
     * CommonUtil.checkFormat must accept the username and password, or no request is sent. On
     * status 0 the account is saved and the registration is reported; otherwise the server message
     * becomes an error toast through mHandler.
     */
    private void register() {
        String username = yx_et_login_username.getText().toString().trim();
        String password = yx_et_login_password.getText().toString().trim();
        String phoneImei = XDeviceManager.getInstance().getImei(mContext);
        String mtype = android.os.Build.MODEL; // 手机型号
        String and_version = "Android " + android.os.Build.VERSION.RELEASE; // 系统版本
        String nettype = XNetworkUtil.getNetworkType(mContext);
        String gdt_referer = MasterAPI.getInstance().getGameParams().getReferer();
        String gdt_idfa = MasterAPI.getInstance().getGameParams().getAd_param();
        String appid = SDKManagerUtils.getMetaValues(mContext, "app_id");
        if (CommonUtil.checkFormat(mContext, username, password)) {
            ParamsGenerate paramsGenerate = new ParamsGenerate(mContext);
            paramsGenerate.put("username", username);
            paramsGenerate.put("password", password);
            String params = paramsGenerate.getHttpParams(Constant.REGISTER, 1);
            OkHttpParams okHttpParams = new OkHttpParams();
            okHttpParams.put("data", params);
            String url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
            mainLoadingDialog = new MainLoadingDialog(mContext, "快速注册");
            mainLoadingDialog.show();
            OkHttp.getInstance(mContext).post(url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>("快速注册") {
                @Override
                public void onSuccess(String json, LoginUserInfo loginUserInfo) {
                    Message msg = new Message();
                    if (mainLoadingDialog != null) {
                        mainLoadingDialog.dismiss();
                    }
                    String info;
                    if (loginUserInfo.getStatus() == 0) {
                        String id_card = loginUserInfo.getUser().getId_card();
                        String isShowIdCard = loginUserInfo.getUser().getIsShowIdcard();

                        LoginResult loginResult = new LoginResult();
                        loginResult.setStatus(loginUserInfo.getStatus());
                        loginResult.setUsername(loginUserInfo.getUser().getUsername());
                        loginResult.setSession_id(loginUserInfo.getSession_id());
                        loginResult.setToken(loginUserInfo.getUser().getToken());
                        loginResult.setMsg(loginUserInfo.getMsg());
                        loginResult.setTimestamp(loginUserInfo.getTimestamp());
                        loginResult.setIs_real_auth(!TextUtils.isEmpty(id_card));
                        String Force_adult_verify = loginUserInfo.getUser().getForce_adult_verify();
                        XPreferenceUtil.savePreference(mContext, "Force_adult_verify",Force_adult_verify);
                        XPreferenceUtil.savePreference(mContext, "IsShowIdcard",isShowIdCard);

                        info = loginResult.getMsg();
                        // registerComplete is given the credentials typed here; it does not read
                        // the result argument.
                        registerComplete(null,username, password);
                        eventUpload(username, "mobile", true);
                    } else {
                        info = loginUserInfo.getMsg();
                        showToast(info);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (mainLoadingDialog != null) {
                        mainLoadingDialog.dismiss();
                    }
                    e.printStackTrace();
                    showToast(e.getMessage());
                }
            });
        }
    }

    /**
     * Entry mode 1 stores a masked password and takes no screenshot. Otherwise the real password
     * is stored and the dialog is saved as an image, through MediaStore on Android 10 (Q) and
     * later or as a file on older versions. The stored entry is then marked with type 1 and saved
     * again under cslogin, and the success message makes the handler log in with the same fields.
     */
    private void registerComplete(LoginResult result, String username, String password) {
        if (mIntoType == 1) {
            CommonUtil.saveLoginAccount(mContext, username,"*******", "csregister");
        } else {
            CommonUtil.saveLoginAccount(mContext, username,password, "csregister");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveAccountPic(username);
            } else {
                screenShotView();
            }
        }
        MasterAPI.getInstance().setUsername(username);
        mLastRegisterAccount = CommonUtil.getLoginAccount(username);
        if (mLastRegisterAccount != null) {
            mLastRegisterAccount.setType("1");
            CommonUtil.saveLoginAccount(mLastRegisterAccount, "cslogin");
        }
        mHandler.sendEmptyMessage(success);
    }

    /**
     * When isAutoLogin is true, an ad_register broadcast carries the username as JSON.
     * MainSDK.getJrttType then picks one ad-attribution SDK to report to (1, 2 or 3); any other
     * value reports to none.
     */
    private void eventUpload(String username, String type, boolean isAutoLogin) {
        if (isAutoLogin) {
            Intent intent = new Intent();
            intent.setAction("com.sp.ad");
            intent.putExtra("ad_type","ad_register");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("username",username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("ad_params",jsonObject.toString());
            getContext().sendBroadcast(intent);
        }
        if (MainSDK.getJrttType() == 1) {
            //头条
            GameReportHelper.onEventRegister(type, isAutoLogin);
        }
        if (MainSDK.getJrttType() == 2) {
           TurboAgent.onRegister();
        }
        if (MainSDK.getJrttType() == 3) {
            try {
                JSONObject extValues = new JSONObject();

                extValues.put("username", username);
                GDTAction.logAction("REGISTER", extValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Draws the register_root view into a screen-sized ARGB bitmap and writes it as a PNG at the
     * external storage root, named sp_<account>_<yyyyMMddHHmmss>.png. If the file cannot be
     * opened, it shows a toast and stops.
     */
    private void saveAccountPics(String accountName) {
        // 获取窗口管理器
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // 图片宽度和像素
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();

        // 设置日期格式
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        // 当前时间
        java.util.Date date = new java.util.Date(System.currentTimeMillis());

        String fileName = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/sp_"
                + accountName + "_" + formatter.format(date) + ".png";

        // 获取屏幕布局视图
        View view = findViewById(XResourceUtil.getId(mContext, "register_root"));
        // 创建位图
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 创建画布
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        // 文件
        File file = new File(fileName);

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            showToast("保存失败！无法找到该路径,请确认手机中是否有插入SD卡!");
            return;
        }

        // compress returns false when encoding or writing fails, which is reported as a
        // storage-permission problem.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
            showToast("注册成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!");
        } else {
            showToast("保存失败！请在设置里面检查是否允许本游戏获取存储权限!");
        }
    }

    /**
     * Used below Android 10. Renders the window's decor view through its drawing cache and saves
     * it as HJGAME/ScreenImage/<timestamp>.png on external storage, creating the folders first.
     * The PNG format ignores the quality value of 90. Any exception, including a missing storage
     * path, ends in the failure toast.
     */
    private void screenShotView() {
        try {
            // 获取当前窗口的根视图
            View view = getWindow().getDecorView();
            // 设置是否可以获取绘图缓存
            view.setDrawingCacheEnabled(true);
            // 如果绘图缓存无法，强制构建绘图缓存
            view.buildDrawingCache();
            // 返回这个缓存视图
            Bitmap bitmap = view.getDrawingCache();
            // 将缓存内容画到画布中
            Canvas canvas = new Canvas(bitmap);
            // 把视图视图内容画到画布中
            view.draw(canvas);


            // 文件保存路径
            String filePath = getSDCardPath() + "/HJGAME/ScreenImage";


            String fileName = filePath + "/" + getFileName() + ".png";

            File file = new File(filePath);

            File saveFile = new File(fileName);
            //判断文件夹是否存在,如果不存在就创建，否则不创建
            if (!file.exists() && !file.isDirectory()) {
                //通过file的mkdirs()方法创建目录中包含却不存在的文件夹
                file.mkdirs();
            }

            if (!saveFile.exists() && !saveFile.isFile()) {
                saveFile.createNewFile();
            }

            FileOutputStream outputStream = new FileOutputStream(saveFile);

            //将图片完整地写入文件
            boolean bIsSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);

            if (bIsSuccess) {
                showToast("注册成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!");
            } else {
                showToast("保存失败！请在设置里面检查是否允许本游戏获取存储权限!");
            }

            outputStream.flush();
            outputStream.close();


            // 将这张图片显示在系统图库中
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            // The media-scanner broadcast adds the new file to the system gallery so the user can
            // find the screenshot.
            intent.setData(Uri.fromFile(saveFile));
            mContext.sendBroadcast(intent);


        } catch (Exception e) {
            e.printStackTrace();
            showToast("保存失败！请在设置里面检查是否允许本游戏获取存储权限!");
        }
    }

    /**
     * 保存使用账号到相册（android10使用）
     *
     * @param accountname 账号
     */
    private void saveAccountPic(String accountname) {
        // Used on Android 10 and later. Inserts an image row through MediaStore and writes the
        // decor-view bitmap into the stream it returns, so no direct file path is needed.
        View rootView = getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap bitmap = rootView.getDrawingCache();
        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        java.util.Date date = new java.util.Date(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        // The display name is built from the account and a timestamp, with the slash and spaces
        // kept exactly as written in the string.
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "/sp_ " + accountname + " _ " + formatter.format(date));
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, "账号");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        OutputStream os;
        try {
            os = mContext.getContentResolver().openOutputStream(uri);
            if (os != null) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    showToast("注册成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!");

                } else {
                    showToast("保存失败！请在设置里面检查是否允许本游戏获取存储权限!");
                }
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast("保存失败！请在设置里面检查是否允许本游戏获取存储权限!");
        }
    }


    /**
     * 获取SDCard的目录路径功能
     */
    private String getSDCardPath() {
        // Returns the external storage directory when its state is MEDIA_MOUNTED.
        File sdcardDir = null;
        // 判断SDCard是否存在
        boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdcardExist) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }
        return sdcardDir.toString();
    }

    /**
     * 保存的文件名称: 以时间命名
     */
    public static String getFileName() {
        return getCharacterAndNumber();
    }

    /**
     * 使用系统当前日期加以调整作为照片的名称
     */
    public static String getCharacterAndNumber() {
        // Names are timestamps to the second. Two saves within the same second get the same name,
        // and the later file replaces the earlier one.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // 获取当前系统时间
        java.util.Date date = new java.util.Date(System.currentTimeMillis());

        return formatter.format(date);
    }

    /**
     * Every toast goes through mHandler with the error code, so messages from network callbacks
     * appear as long toasts on the handler's thread.
     */
    private void showToast(String message) {
        Message msg = new Message();
        msg.obj = message;
        msg.what = error;
        mHandler.sendMessage(msg);
    }

    /**
     * Back works like the close button: the dialog is dismissed and the login selector is shown
     * again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
        new Yx_SeleltorLoginView(mContext).show();
    }

}
