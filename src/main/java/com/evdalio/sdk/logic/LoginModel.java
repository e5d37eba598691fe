/*
 * Drives the account flows behind a login page, which may be a web page or native screens:
 * password login, quick and regular registration, phone-code login, phone binding, password
 * recovery and change, real-name ID checks, and listing or deleting saved accounts. Most methods
 * build their fields with ParamsGenerate and post the packed result as a single "data" form field
 * to the URL derived from Constant.BASE_URL. Each reply goes back as an
 * "action_js_callback_result" broadcast limited to this app's package, carrying the caller's
 * method name and a result string. The shared fields mCallbackMethodName and mResponseStr are
 * written by each request and read later by loginComplete, registerComplete and errorTip. The
 * method name "Native" adds broadcasts to "com.sp.loginpage" or "com.sp.registerpage".
 */
package com.evdalio.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.applog.GameReportHelper;
import com.google.gson.Gson;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;
import com.evdalio.sdk.HBView.view.Main_idcard_Dialog;
import com.evdalio.sdk.core.MainController;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.NativeCallback;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.entity.Account;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.entity.LoginUserInfo;
import com.evdalio.sdk.entity.ParamsGenerate;
import com.evdalio.sdk.http.OKHttpCallback;
import com.evdalio.sdk.http.OkHttp;
import com.evdalio.sdk.http.OkHttpParams;
import com.evdalio.sdk.master.PhotoRegisterCodeLiener;
import com.evdalio.sdk.utils.AESEncryptor;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XDeviceManager;
import com.evdalio.sdk.utils.XPreferenceUtil;
import com.evdalio.sdk.utils.XResourceUtil;
import com.evdalio.sdk.view.MainLoadingDialog;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one Activity. It serves as the context for preferences, dialogs and
 * resource lookups, and it sends every broadcast.
 */
public class LoginModel {

    private Activity mActivity;

    /**
     * Taken from the caller's "method_name" at the start of most requests and echoed as
     * "methodName" in reply broadcasts. errorTip, loginComplete and registerComplete always read
     * this field. The value "Native" turns on the extra native-page broadcasts.
     */
    private String mCallbackMethodName;

    /**
     * Holds the last raw server reply or a JSON string built here. loginComplete and
     * registerComplete forward it as "resultStr", so each success path sets it before calling
     * them.
     */
    private String mResponseStr;

    public LoginModel(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Reads "username", "password" and "method_name" from jo and posts a Constant.LOGIN request.
     * On status 0 it builds a LoginResult and finishes through loginComplete, or through the
     * ID-card dialog first. Statuses -1 and -5 give the expired-account message, and any other
     * status forwards the raw reply to errorTip.
     */
    public void login(JSONObject jo, ParamsGenerate paramsGenerate) {
        final String username = jo.optString("username");
        String password = jo.optString("password");
        // An empty password is replaced by the device IMEI from XDeviceManager, encrypted with
        // ParamsGenerate.ENCRYPT_KEY. That same derived value is sent to the server and later
        // saved with the account.
        if (TextUtils.isEmpty(password)) {
            password = AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY, "1234567890123456", XDeviceManager.getInstance().getImei(mActivity));
        }
        // A final copy is needed because the anonymous callback captures the password after the
        // reassignment above.
        final String finalPassword = password;
        // Set before the request so the success handler and errorTip address the caller's page
        // callback.
        mCallbackMethodName = jo.optString("method_name");
        paramsGenerate.put("username", username);
        paramsGenerate.put("password", password);
        // getHttpParams packs everything put into paramsGenerate, including username and password,
        // under the LOGIN action.
        String send_data = paramsGenerate.getHttpParams(Constant.LOGIN, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
        // The callback is typed with LoginUserInfo, so onSuccess receives both the raw response
        // text and the parsed object.
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>() {

            @Override
            public void onSuccess(String response, LoginUserInfo loginUserInfo) {
                // Stored first, so whichever of loginComplete, idCardVerify or errorTip runs below
                // forwards this exact reply.
                mResponseStr = response;
                if (loginUserInfo.getStatus() == 0) {
                    String ws_host = loginUserInfo.getUser().getWs_host();
                    if (!TextUtils.isEmpty(ws_host)) {
                        if (ws_host.startsWith("ws://")) {
                            Constant.WEBSOCKET_URL = ws_host + Constant.WEBSOCKET_PATH;
                        } else {
                            Constant.WEBSOCKET_URL = "ws://" + ws_host + Constant.WEBSOCKET_PATH;
                        }
                    }
                    // Looks up the locally saved account for the returned username. Its type
                    // decides below whether the ID-card dialog is needed.
                    Account account = CommonUtil.getLoginAccount(loginUserInfo.getUser().getUsername());
                    LoginResult rs = new LoginResult();
                    rs.setStatus(loginUserInfo.getStatus());
                    rs.setUsername(loginUserInfo.getUser().getUsername());
                    rs.setSession_id(loginUserInfo.getSession_id());
                    rs.setToken(loginUserInfo.getUser().getToken());
                    rs.setMsg(loginUserInfo.getMsg());
                    rs.setTimestamp(loginUserInfo.getTimestamp());

                    // When MasterAPI's mIsIdcardVerify is 1, a saved account of type "1" skips the
                    // dialog. loginComplete and registerComplete set that type, so a username that
                    // has finished once on this device is not asked again. Any other flag value
                    // goes straight to loginComplete.
                    if (1 == MasterAPI.getInstance().mIsIdcardVerify) {
                        //开启了实名认证
                        if (account != null && "1".equals(account.getType())) {
                            loginComplete(rs, finalPassword);
                        } else {
                            idCardVerify(rs, finalPassword);
                        }
                    } else {
                        loginComplete(rs, finalPassword);
                    }
                } else if (loginUserInfo.getStatus() == -1 || loginUserInfo.getStatus() == -5) {
                    errorTip("账号信息已过期,请重新输入密码进行登陆");
                } else {
                    errorTip(response);
                }
            }

            // On network or parse failure the exception message goes to errorTip. teaLoginUpload
            // gets an empty username, which makes it send nothing.
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                errorTip(e.getMessage());
                teaLoginUpload("");
            }
        });
    }

    /**
     * Makes no request. It calls MainController's logout, then answers the page with a JSON reply
     * built here, status 0 and a success message, or "{}" if building it throws.
     */
    public void logout(JSONObject json) {
        mCallbackMethodName = json.optString("method_name");
        MainController.getInstance().logout();
        try {
            JSONObject jo = new JSONObject();
            jo.put("status", 0);
            jo.put("msg", "登出成功");
            mResponseStr = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            mResponseStr = "{}";
        }

        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", mCallbackMethodName);
        intent.putExtra("resultStr", mResponseStr);
        // setPackage limits delivery to receivers inside this app; every broadcast below follows
        // the same pattern.
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
    }

    /**
     * Asks TelephonyManager for the device ID, and any exception (for example a missing
     * phone-state permission) leaves it empty. An empty or null ID is replaced by Math.random()
     * scaled to below 10^15 and printed as a whole number; a draw of 0.25 gives "250000000000000".
     * The result is never empty, but in that fallback it differs on every call.
     */
    public String getImei(Context context) {
        String deviceId = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                deviceId = manager.getDeviceId();
                Log.i("YXSDK", "PhoneImei: " + deviceId);
            }
        } catch (Exception e) {
            deviceId = "";
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "" + (long) (Math.random() * 1000000000000000L);
        }
        return deviceId;
    }

    /**
     * Chooses credentials and posts a Constant.REGISTER request. With no last account it uses
     * getImei as the username, or a random number if that is empty, plus a random six-digit
     * password, and sets "once_register_quick". Otherwise it reuses the last account's stored
     * username and password.
     */
    public void quickRegister(final JSONObject json, ParamsGenerate paramsGenerate) {

        String username = null;
        String password = null;
        Account account = CommonUtil.getLastLoginAccount();
        String imei = null;
        try {
            imei = getImei(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (account == null) {
            if (TextUtils.isEmpty(imei)) {
                // The username is a random integer below 10^9. The password is 100000 plus
                // SecureRandom's value in [0, 900000), so it always has six digits, from 100000 to
                // 999999.
                username = "" + (int) (Math.random() * 1000000000);
                password = "" + (100000 + new SecureRandom().nextInt(900000));
            } else {
                password = "" + (100000 + new SecureRandom().nextInt(900000));
                username = imei;
            }
            // Records that this device created an account through quick registration; actionKushou
            // reads this flag before sending its one-time events.
            XPreferenceUtil.savePreference(mActivity, "once_register_quick", true);
        } else {
            String cname = account.getUserName();
            // If the stored account has a null username, a toast is shown and both credentials
            // stay null. The empty-password check below then stops before anything is sent.
            if (cname != null) {
                username = cname;
                password = account.getPassword();
            } else {
                ToastUtils.toastShort(mActivity, "账号问题，请重新登录!");
            }
        }
        mCallbackMethodName = json.optString("method_name");
        paramsGenerate.put("username", username);
        paramsGenerate.put("password", password);
        String send_data = paramsGenerate.getHttpParams(Constant.REGISTER, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
        // Checked after the parameters are packed but before the request. A null or empty password
        // ends with only a toast and no broadcast, which also happens when modifyPassword has
        // cleared the last account's password.
        if (TextUtils.isEmpty(password)) {
            ToastUtils.toastShort(mActivity, "请您输入密码,再继续登录");
            return;
        }
        final String finalUsername = username;
        final String finalPassword = password;
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>("快速注册'") {
            @Override
            public void onSuccess(String response, LoginUserInfo loginUserInfo) {
                mResponseStr = response;
                // These user flags from the reply are saved to preferences before the status is
                // examined, so they are written whatever status the server returned.
                String isShowIdcard = loginUserInfo.getUser().getIsShowIdcard();
                loginUserInfo.getUser().getIsShowPhone();
                int status = loginUserInfo.getStatus();
                String phone = loginUserInfo.getUser().getPhone();
                String id_card = loginUserInfo.getUser().getId_card();
                String force_adult_verify = loginUserInfo.getUser().getForce_adult_verify();
                XPreferenceUtil.savePreference(mActivity, "IsShowIdcard", isShowIdcard);
                XPreferenceUtil.savePreference(mActivity, "Force_adult_verify", force_adult_verify);
                XPreferenceUtil.savePreference(mActivity, "phone", phone);
                XPreferenceUtil.savePreference(mActivity, "id_card", id_card);
                // The username is recorded in MasterAPI for every reply that reaches onSuccess,
                // including failing statuses.
                MasterAPI.getInstance().setUsername(finalUsername);
                boolean isSuccess;
                // Statuses 0 and 1 both finish through registerComplete with flag true, the
                // quick-register variant. Only status 0 counts as a success for actionKushou and
                // teaRegistUpload. Any other status goes to errorTip and skips actionKushou.
                if (status == 0) {
                    isSuccess = true;
                    actionKushou(finalUsername, isSuccess);
                    registerComplete(true, finalUsername, finalPassword);
                } else if (status == 1) {
                    isSuccess = false;
                    actionKushou(finalUsername, isSuccess);
                    registerComplete(true, finalUsername, finalPassword);
                } else {
                    isSuccess = false;
                    errorTip(response);
                }
                // Runs after every branch, so a failing status is also reported to
                // teaRegistUpload, with isSuccess false.
                teaRegistUpload("quickRegister", finalUsername, isSuccess);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * Reports a registration to the SDK selected by MainSDK.getJrttType(). Types 2 (TurboAgent)
     * and 1 (GameReportHelper) fire only while "once_register_quick" is true and "once_register"
     * still holds its default true. Type 3 logs a GDTAction "REGISTER" event with the username on
     * every call.
     */
    public void actionKushou(String username, boolean isSuccess) {
        boolean once_register = XPreferenceUtil.getPreference(mActivity, "once_register", true);
        boolean quick_register = XPreferenceUtil.getPreference(mActivity, "once_register_quick", false);
        if (quick_register && once_register) {
            // Cleared before the events are sent, so later registrations skip the type 1 and 2
            // reports while these preferences keep their values.
            XPreferenceUtil.savePreference(mActivity, "once_register", false);
            if (MainSDK.getJrttType() == 2) {
                //注册
                TurboAgent.onRegister();
            }
            if (MainSDK.getJrttType() == 1) {
                GameReportHelper.onEventRegister(username, isSuccess);
            }
        }
        if (MainSDK.getJrttType() == 3) {
            try {
                // A JSONException while building the event payload is only printed, and the event
                // is then not logged.
                JSONObject jsonAction = new JSONObject();
                jsonAction.put("username", username);
                GDTAction.logAction("REGISTER", jsonAction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers user-chosen credentials through Constant.REGISTER. The reply is parsed as plain
     * JSON rather than LoginUserInfo. Status 0 finishes through registerComplete with flag false,
     * which makes its broadcast type "h5_result_register".
     */
    public void register(JSONObject json, ParamsGenerate paramsGenerate) {
        final String username = json.optString("username");
        final String password = json.optString("password");
        mCallbackMethodName = json.optString("method_name");
        paramsGenerate.put("username", username);
        paramsGenerate.put("password", password);
        String send_data = paramsGenerate.getHttpParams(Constant.REGISTER, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback() {

            @Override
            public void onSuccess(String response, Object response_data) {
                // Stays false when the reply is not valid JSON, so teaRegistUpload below then
                // reports a failure.
                boolean isSuccess = false;
                try {
                    mResponseStr = response;
                    JSONObject jo = new JSONObject(response);
                    if (jo.optInt("status") == 0) {
                        isSuccess = true;
                        // username and password are the caller's own values, captured as finals,
                        // not fields of the server reply.
                        registerComplete(false, username, password);
                    } else {
                        isSuccess = false;
                        errorTip(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorTip(e.getMessage());
                }
                teaRegistUpload("quickRegister", username, isSuccess);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * 快速注册 和 注册 成功登录成功后的操作
     *
     * @param isSuccess 为true时是快速注册，为false时是注册
     * @param username  后台返回的用户名
     * @param password  用户的密码
     */
    private void registerComplete(boolean isSuccess, String username, String password) {
        // Saves the account under tag "csregister", then reloads it, sets type "1" and saves again
        // under "cslogin". Login checks that type to skip the ID-card dialog for this username.
        CommonUtil.saveLoginAccount(mActivity, username, password, "csregister");
        Account account = CommonUtil.getLoginAccount(username);
        if (account != null) {
            account.setType("1");
            CommonUtil.saveLoginAccount(account, "cslogin");
        }
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        // A true flag gives the normal "h5_result" type; false, used by register, gives
        // "h5_result_register". The username is also attached.
        intent.putExtra("type", isSuccess ? "h5_result" : "h5_result_register");
        intent.putExtra("methodName", mCallbackMethodName);
        intent.putExtra("resultStr", mResponseStr);
        intent.putExtra("username", username);
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
        // Native callers are also told "quick_register" on "com.sp.loginpage", so the native
        // screen can react after either registration path.
        if ("Native".equals(mCallbackMethodName)) {
            Intent intent1 = new Intent();
            intent1.setAction("com.sp.loginpage");
            intent1.putExtra("Native", "quick_register");
            intent1.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(intent1);
        }


    }

    /**
     * 手机登陆
     *
     * @param json           传入的参数数据
     * @param paramsGenerate 基本参数生产器
     */
    public void phoneLogin(JSONObject json, ParamsGenerate paramsGenerate) {
        // Logs in with a phone number and SMS captcha through Constant.PHONE_LOGIN. A loading
        // dialog shown before the request is dismissed in both callbacks.
        final String username = json.optString("username");
        String captcha = json.optString("captcha");
        mCallbackMethodName = json.optString("method_name");
        paramsGenerate.put("username", username);
        paramsGenerate.put("captcha", captcha);
        String send_data = paramsGenerate.getHttpParams(Constant.PHONE_LOGIN, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
        // The loading text is looked up by resource name "yx_login_loding" through XResourceUtil
        // and is also passed to the callback's constructor.
        String loadingText = mActivity.getString(XResourceUtil.getStringId(mActivity, "yx_login_loding"));
        final MainLoadingDialog bar = new MainLoadingDialog(mActivity, loadingText);
        bar.show();
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>(loadingText) {
            @Override
            public void onSuccess(String response, LoginUserInfo loginUserInfo) {
                mResponseStr = response;
                if (null != bar) {
                    bar.dismiss();
                }
                if (loginUserInfo.getStatus() == 0) {
                    String ws_host = loginUserInfo.getUser().getWs_host();
                    if (!TextUtils.isEmpty(ws_host)) {
                        if (ws_host.startsWith("ws://")) {
                            Constant.WEBSOCKET_URL = ws_host + Constant.WEBSOCKET_PATH;
                        } else {
                            Constant.WEBSOCKET_URL = "ws://" + ws_host + Constant.WEBSOCKET_PATH;
                        }
                    }
                    // An empty id_card in the reply marks the user as not yet verified. That,
                    // rather than the saved account type used by login, decides whether the dialog
                    // is shown.
                    String id_card = loginUserInfo.getUser().getId_card();
                    CommonUtil.getLoginAccount(loginUserInfo.getUser().getUsername());
                    LoginResult rs = new LoginResult();
                    rs.setStatus(loginUserInfo.getStatus());
                    rs.setUsername(loginUserInfo.getUser().getUsername());
                    rs.setSession_id(loginUserInfo.getSession_id());
                    rs.setToken(loginUserInfo.getUser().getToken());
                    rs.setMsg(loginUserInfo.getMsg());
                    rs.setTimestamp(loginUserInfo.getTimestamp());
                    // Phone login has no password, so the same encrypted IMEI used as login's
                    // fallback is what loginComplete saves with the account.
                    String password = AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY, "1234567890123456", XDeviceManager.getInstance().getImei(mActivity));
                    String phone = loginUserInfo.getUser().getPhone();
                    XPreferenceUtil.savePreference(mActivity, "phone", phone);
                    boolean needIdcardVerify = 1 == MasterAPI.getInstance().mIsIdcardVerify && TextUtils.isEmpty(id_card);
                    // Only opens the dialog. The registration events below still run before the
                    // early return.
                    if (needIdcardVerify) {
                        idCardVerify(rs, password);
                    }

                    // Registration events for types 1, 2 and 3 are sent on every successful phone
                    // login. Unlike actionKushou, there is no once-only preference guard.
                    if (MainSDK.getJrttType() == 1) {
                        GameReportHelper.onEventRegister(username, true);
                    }
                    if (MainSDK.getJrttType() == 2) {
                        TurboAgent.onRegister();
                    }

                    if (MainSDK.getJrttType() == 3) {
                        try {
                            JSONObject jsonAction = new JSONObject();
                            jsonAction.put("username", username);
                            GDTAction.logAction("REGISTER", jsonAction);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Returning here leaves the login callback, preference saving and page
                    // broadcasts to loginComplete, which runs from the dialog's onVerified.
                    if (needIdcardVerify) {
                        return; // 实名认证通过后由 idCardVerify 完成登录
                    }
                    SPCallback<LoginResult> loginCallback = MasterAPI.getInstance().getLoginCallback();
                    // 非 Native 调用由 loginComplete 回调并通知页面
                    if (loginCallback != null && "Native".equals(mCallbackMethodName)) {
                        String session_id = rs.getSession_id();
                        String token = rs.getToken();
                        long timestamp = rs.getTimestamp();
                        // These setters write back values just read from rs, leaving it unchanged.
                        rs.setSession_id(session_id);
                        rs.setUsername(rs.getUsername());
                        MasterAPI.getInstance().setUsername(rs.getUsername());
                        XPreferenceUtil.savePreference(mActivity, "sessionId", session_id);
                        XPreferenceUtil.savePreference(mActivity, "token", token);
                        // The timestamp is stored as text, for example 42 becomes "42", matching
                        // how loginComplete stores it.
                        XPreferenceUtil.savePreference(mActivity, "timestamp", timestamp + "");
                        XPreferenceUtil.savePreference(mActivity, "loginInfo", new Gson().toJson(rs));
                        loginCallback.onSuccess(1, rs);
                    }

                    // Native callers get an "h5_result" reply and "phone_login" on
                    // "com.sp.registerpage". Other callers go through loginComplete, which does
                    // the same saving and also stores the account.
                    if ("Native".equals(mCallbackMethodName)) {
                        Intent intent = new Intent();
                        intent.setAction("action_js_callback_result");
                        intent.putExtra("type", "h5_result");
                        intent.putExtra("methodName", mCallbackMethodName);
                        intent.putExtra("resultStr", mResponseStr);
                        intent.setPackage(mActivity.getPackageName());
                        mActivity.sendBroadcast(intent);
                        Intent intent1 = new Intent();
                        intent1.setAction("com.sp.registerpage");
                        intent1.putExtra("Native", "phone_login");
                        intent1.setPackage(mActivity.getPackageName());
                        mActivity.sendBroadcast(intent1);
                    } else {
                        loginComplete(rs, password);
                    }
                } else {
                    // Any non-zero status forwards the raw reply text, which errorTip passes on
                    // unchanged when it is JSON.
                    errorTip(response);
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (null != bar) {
                    bar.dismiss();
                }
                errorTip(e.getMessage());
                teaLoginUpload("");
            }
        });
    }

    /**
     * 注册账号，绑定手机号码
     *
     * @param json
     * @param nativeCallback
     */
    public void bindingPhone(JSONObject json, NativeCallback nativeCallback) {
        // Sends the phone number, captcha and step to Constant.BINDING_PHONE, using a new
        // ParamsGenerate built from the Activity. Any reply, whatever its status, goes unparsed to
        // nativeCallback if one is given and to the page.
        String binding_phone = json.optString("binding_phone");
        String binding_code = json.optString("binding_code");
        String step = json.optString("step");
        // Kept as a local final, so a later request that changes mCallbackMethodName does not
        // redirect this reply. The failure path goes through errorTip, which uses the shared field
        // instead.
        final String binding_methodName = json.optString("method_name");
        ParamsGenerate params = new ParamsGenerate(mActivity);

        params.put("phone", binding_phone);
        params.put("captcha", binding_code);
        params.put("step", step);

        String send_data = params.getHttpParams(Constant.BINDING_PHONE, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = params.getPrefixURL(Constant.BASE_URL);
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String data, Object load) {
                if (nativeCallback != null) {
                    nativeCallback.onResult(data);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", binding_methodName);
                intent.putExtra("resultStr", data);
                intent.setPackage(mActivity.getPackageName());
                mActivity.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * Turns msg into the page reply. Text starting with "{" is forwarded as-is. Other text is
     * wrapped, so "timeout" becomes {"status":-1,"msg":"timeout"}. A null msg becomes "操作失败"
     * first.
     */
    private void errorTip(String msg) {
        if (msg == null) {
            msg = "操作失败";
        }
        try {
            if (msg.startsWith("{")) {
                mResponseStr = msg;
            } else {
                JSONObject jo = new JSONObject();
                jo.put("status", -1);
                jo.put("msg", msg);
                mResponseStr = jo.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", mCallbackMethodName);
        intent.putExtra("resultStr", mResponseStr);
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
        // Native callers also get a readable message with a code. A JSON reply
        // {"status":2,"msg":"bad"} gives "bad[错误码: 2]", plain text "timeout" gives "timeout[错误码:
        // -1]", and text that starts with "{" but fails to parse gives "操作失败[错误码: -1]".
        if ("Native".equals(mCallbackMethodName)) {
            int err_state = -1;
            String message = msg;
            if (msg.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(msg);
                    message = json.optString("msg");
                    err_state = json.optInt("status");
                } catch (JSONException e) {
                    message = "操作失败";
                }
            }
            message = message + "[错误码: " + err_state + "]";

            Intent intent1 = new Intent();
            intent1.setAction("com.sp.loginpage");
            // The second setAction replaces the first, so intent1 goes to "com.sp.registerpage".
            // The copy sent next switches the action to "com.sp.loginpage", so both native pages
            // receive the same error extras.
            intent1.setAction("com.sp.registerpage");
            intent1.putExtra("Native", "error_tip");
            intent1.putExtra("msg", message);
            intent1.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(intent1);
            mActivity.sendBroadcast(new Intent(intent1).setAction("com.sp.loginpage"));
        }
    }

    /**
     * On success it broadcasts "com.sp.ad" with ad_type "ad_register" and a {"username":...} JSON
     * in "ad_params". Separately, for jrtt type 1 it always sends a "tea_agent_register" result
     * carrying the registration type and success flag, failures included.
     */
    private void teaRegistUpload(String registType, String username, boolean isSuccess) {
        if (isSuccess) {
            Intent ad_intent = new Intent();
            ad_intent.setAction("com.sp.ad");
            ad_intent.putExtra("ad_type", "ad_register");
            JSONObject ad_params = new JSONObject();
            try {
                ad_params.put("username", username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ad_intent.putExtra("ad_params", ad_params.toString());
            ad_intent.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(ad_intent);
        }
        if (MainSDK.getJrttType() == 1) {
            Intent intent = new Intent();
            intent.setAction("action_js_callback_result");
            intent.putExtra("type", "tea_agent_register");
            intent.putExtra("regist_type", registType);
            intent.putExtra("is_success", isSuccess);
            intent.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(intent);
        }
    }

    /**
     * Sends the "tea_agent" login event only for jrtt type 1 and a non-empty username. An empty
     * name, as passed from the failure paths, sends nothing.
     */
    private void teaLoginUpload(String username) {
        if (MainSDK.getJrttType() == 1 && !TextUtils.isEmpty(username)) {
            Intent intent = new Intent();
            intent.setAction("action_js_callback_result");
            intent.putExtra("type", "tea_agent");
            intent.putExtra("username", username);
            intent.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(intent);
        }
    }

    /**
     * 手机验证码登陆的验证码获取接口
     *
     * @param json
     * @param paramsGenerate
     * @param liener
     */
    public void getCode(JSONObject json, ParamsGenerate paramsGenerate, PhotoRegisterCodeLiener liener) {
        // Requests an SMS captcha by reusing the PHONE_LOGIN action with "send_captcha" 1 and the
        // phone as username. Status 0 is forwarded to the page. Native callers are also told
        // "verification_code" on "com.sp.loginpage", and liener.succeed() runs only in that native
        // case. Other statuses go to errorTip.
        String phone = json.optString("phone");
        mCallbackMethodName = json.optString("method_name");
        paramsGenerate.put("username", phone);
        paramsGenerate.put("send_captcha", 1);
        String send_data = paramsGenerate.getHttpParams(Constant.PHONE_LOGIN, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = paramsGenerate.getPrefixURL(Constant.BASE_URL);
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String data, Object load) {
                Log.i("SPH5", "resultStr : " + data);
                try {
                    JSONObject jo = new JSONObject(data);
                    int status = jo.optInt("status");
                    if (status == 0) {
                        Intent intent = new Intent();
                        intent.setAction("action_js_callback_result");
                        intent.putExtra("type", "h5_result");
                        intent.putExtra("methodName", mCallbackMethodName);
                        intent.putExtra("resultStr", data);
                        intent.setPackage(mActivity.getPackageName());
                        mActivity.sendBroadcast(intent);
                        if ("Native".equals(mCallbackMethodName)) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.sp.loginpage");
                            intent1.putExtra("Native", "verification_code");
                            intent1.setPackage(mActivity.getPackageName());
                            mActivity.sendBroadcast(intent1);
                            liener.succeed();
                        }
                    } else {
                        errorTip(data);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON goes to errorTip as-is. An empty reply uses
                    // the parse exception's message instead, so the native message is not blank.
                    if (TextUtils.isEmpty(data)) {
                        errorTip(e.getMessage());
                    } else {
                        errorTip(data);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * Runs one step of phone password recovery through Constant.GET_PASSWORD with type "phone".
     * The reply is forwarded unparsed to nativeCallback, if given, and to the page.
     */
    public void getCode2(JSONObject json, final NativeCallback nativeCallback) {
        String step = json.optString("step");
        mCallbackMethodName = json.optString("method_name");
        ParamsGenerate params = new ParamsGenerate(mActivity);

        params.put("type", "phone");
        params.put("step", step);
        params.put("username", json.optString("username"));
        // optString returns "" for a missing key, so step is never null here. The captcha is sent
        // only for step "0".
        if (step.equals("0")) {
            params.put("captcha", json.optString("captcha"));
        }
        String send_data = params.getHttpParams(Constant.GET_PASSWORD, 1);

        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = params.getPrefixURL(Constant.BASE_URL);
        Log.i("SPH5", "send_url : " + send_url);

        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String data, Object load) {
                Log.i("SPH5", "resultStr : " + data);
                if (nativeCallback != null) {
                    nativeCallback.onResult(data);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", mCallbackMethodName);
                intent.putExtra("resultStr", data);
                intent.setPackage(mActivity.getPackageName());
                mActivity.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * 手机找回密码
     *
     * @param json
     * @param paramsGenerate
     * @param nativeCallback
     */
    public void getPassword(JSONObject json, ParamsGenerate paramsGenerate, final NativeCallback nativeCallback) {
        // Sends the recovery code, new password, username and step to GET_PASSWORD through the
        // caller's ParamsGenerate. The reply is passed through unparsed under the method name
        // captured at call time.
        String code = json.optString("code");
        String password = json.optString("password");
        String username = json.optString("username");
        final String finalMethodName = json.optString("method_name");
        paramsGenerate.put("type", "phone");
        paramsGenerate.put("step", json.optString("step"));
        paramsGenerate.put("code", code);
        paramsGenerate.put("password", password);
        paramsGenerate.put("username", username);

        String send_data = paramsGenerate.getHttpParams(Constant.GET_PASSWORD, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = paramsGenerate.getPrefixURL(Constant.BASE_URL);

        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback() {
            @Override
            public void onSuccess(String data, Object load) {
                Log.i("SPH5", "resultStr : " + data);
                Log.i("SPH5", "data : " + load);
                if (nativeCallback != null) {
                    nativeCallback.onResult(data);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", finalMethodName);
                intent.putExtra("resultStr", data);
                intent.setPackage(mActivity.getPackageName());
                mActivity.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * Submits name and ID number to Constant.REAL_NAME_AUTHENTICATION behind a "认证中..." loading
     * dialog. The reply's status is not inspected, so any reply is forwarded and no saved account
     * is updated here.
     */
    public void bdIDCard(JSONObject json, final NativeCallback nativeCallback) {
        String name = json.optString("bd_name");
        String idCard = json.optString("bd_idcard");
        String loadingText = "认证中...";
        mCallbackMethodName = json.optString("method_name");
        ParamsGenerate params = new ParamsGenerate(mActivity);

        params.put("name", name);
        params.put("id_card", idCard);
        String send_data = params.getHttpParams(Constant.REAL_NAME_AUTHENTICATION, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = params.getPrefixURL(Constant.BASE_URL);
        final MainLoadingDialog loadingDialog = new MainLoadingDialog(mActivity, loadingText);
        loadingDialog.show();
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback(loadingText) {
            @Override
            public void onSuccess(String data, Object load) {
                if (nativeCallback != null) {
                    nativeCallback.onResult(data);
                }
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", mCallbackMethodName);
                intent.putExtra("resultStr", data);
                intent.setPackage(mActivity.getPackageName());
                mActivity.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * 修改密码接口
     *
     * @param json
     * @param nativeCallback
     */
    public void modifyPassword(JSONObject json, final NativeCallback nativeCallback) {
        // Sends the old and new passwords to Constant.CHANGE_PASSWORD behind a "修改中..." dialog.
        // The reply goes to nativeCallback first, and the page broadcast follows only after the
        // status-0 cleanup below.
        String old_password = json.optString("old_password");
        String password = json.optString("password");
        String loadingText = "修改中...";
        final String modify_methodName = json.optString("method_name");
        ParamsGenerate params = new ParamsGenerate(mActivity);

        params.put("password", password);
        params.put("old_password", old_password);
        String send_data = params.getHttpParams(Constant.CHANGE_PASSWORD, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", send_data);
        String send_url = params.getPrefixURL(Constant.BASE_URL);
        final MainLoadingDialog loadingDialog = new MainLoadingDialog(mActivity, loadingText);
        loadingDialog.show();
        OkHttp.getInstance(mActivity).post(send_url, okHttpParams, true, new OKHttpCallback(loadingText) {
            @Override
            public void onSuccess(String data, Object load) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                if (nativeCallback != null) {
                    nativeCallback.onResult(data);
                }

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int status = jsonObject.optInt("status");
                    // On status 0 the last account's stored password is cleared and saved. After
                    // that, quickRegister for this account stops at its empty-password check, and
                    // the user must log in again.
                    if (status == 0) {
                        Account lastAccount = CommonUtil.getLastLoginAccount();
                        lastAccount.setPassword("");
                        CommonUtil.saveLoginAccount(lastAccount);
                        // Posted to the Activity's UI thread, so logout runs there whichever
                        // thread delivers the callback.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainController.getInstance().logout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", modify_methodName);
                intent.putExtra("resultStr", data);
                intent.setPackage(mActivity.getPackageName());
                mActivity.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                errorTip(e.getMessage());
            }
        });
    }

    /**
     * 获取登陆账号信息的接口
     *
     * @param json
     */

    public void getAccount(JSONObject json) {
        // Answers locally without a request. Each saved account not marked deleted is converted
        // with Gson into a JSON object and added to an array; an empty list gives "[]".
        final String methodName = json.optString("method_name");
        List<Account> accounts = CommonUtil.getNotDeleteAccounts();
        JSONArray jsonArray = new JSONArray();

        try {
            if (accounts.size() > 0) {
                for (Account account : accounts) {
                    jsonArray.put(new JSONObject(new Gson().toJson(account)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        intent.putExtra("resultStr", jsonArray.toString());
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
    }

    /**
     * 删除登陆账号信息的接口
     *
     * @param json
     */

    public void deleteAccount(JSONObject json) {
        // Deletes the saved account with the given username, then replies with the remaining
        // accounts in the same array format as getAccount.
        final String methodName = json.optString("method_name");
        String username = json.optString("username");
        CommonUtil.deleteLoginAccount(username);
        List<Account> accounts = CommonUtil.getNotDeleteAccounts();
        JSONArray jsonArray = new JSONArray();

        try {
            if (accounts.size() > 0) {
                for (Account account : accounts) {
                    jsonArray.put(new JSONObject(new Gson().toJson(account)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        intent.putExtra("resultStr", jsonArray.toString());
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
    }

    /**
     * 登录成功后的操作
     *
     * @param result   数据model
     * @param password 用户的密码
     */
    private void loginComplete(LoginResult result, String password) {
        // Session data is saved and onSuccess(1, result) is called only when a login callback is
        // registered with MasterAPI. The saved data is the session id, token, timestamp as text,
        // and the Gson form of result.
        SPCallback<LoginResult> loginCallback = MasterAPI.getInstance().getLoginCallback();
        if (loginCallback != null) {
            String session_id = result.getSession_id();
            String token = result.getToken();
            long timestamp = result.getTimestamp();
            result.setSession_id(session_id);
            result.setUsername(result.getUsername());
            MasterAPI.getInstance().setUsername(result.getUsername());
            XPreferenceUtil.savePreference(mActivity, "sessionId", session_id);
            XPreferenceUtil.savePreference(mActivity, "token", token);
            XPreferenceUtil.savePreference(mActivity, "timestamp", timestamp + "");
            XPreferenceUtil.savePreference(mActivity, "loginInfo", new Gson().toJson(result));
            loginCallback.onSuccess(1, result);
        }
        // Runs whether or not a callback exists. The account is saved with the given password
        // under "cslogin", then reloaded and marked type "1", which lets a later login skip the
        // ID-card dialog.
        CommonUtil.saveLoginAccount(mActivity, result.getUsername(), password, "cslogin");
        Account account = CommonUtil.getLoginAccount(result.getUsername());
        if (account != null) {
            account.setType("1");
            CommonUtil.saveLoginAccount(account, "cslogin");
        }

        // Reports the login for jrtt type 1, then forwards mResponseStr, which the calling success
        // handler stored, to the page. Native callers also get "phone_login" on
        // "com.sp.registerpage".
        teaLoginUpload(result.getUsername());
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", mCallbackMethodName);
        intent.putExtra("resultStr", mResponseStr);
        intent.setPackage(mActivity.getPackageName());
        mActivity.sendBroadcast(intent);
        if ("Native".equals(mCallbackMethodName)) {
            Intent intent1 = new Intent();
            intent1.setAction("com.sp.registerpage");
            intent1.putExtra("Native", "phone_login");
            intent1.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(intent1);
        }

    }

    /**
     * Shows Main_idcard_Dialog on the UI thread. loginComplete runs only from the dialog's
     * onVerified callback, so nothing is saved or reported unless that callback fires. result and
     * password are captured as finals for the nested runnables.
     */
    private void idCardVerify(final LoginResult result, final String password) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Main_idcard_Dialog(mActivity).setOnVerified(new Runnable() {
                    @Override
                    public void run() {
                        loginComplete(result, password);
                    }
                }).show();
            }
        });
    }
}
