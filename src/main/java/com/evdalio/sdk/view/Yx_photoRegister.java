/*
 * Dialog for signing in by phone number and SMS code on top of BaseDialog. The code button sends
 * the phone to LoginModel.getCode, and on success it locks itself behind a 60-second countdown.
 * The submit button sends phone and code to LoginModel.phoneLogin. A receiver registered while the
 * dialog is started listens for the "com.sp.registerpage" broadcast; it closes the dialog on a
 * "phone_login" result or toasts an "error_tip" message. Closing through the close view or the
 * back key dismisses the dialog and calls the listener's succeed.
 */
package com.evdalio.sdk.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.core.callback.SPCallback;
import com.evdalio.sdk.entity.LoginResult;
import com.evdalio.sdk.entity.ParamsGenerate;
import com.evdalio.sdk.logic.LoginModel;
import com.evdalio.sdk.master.PhotoRegisterCodeLiener;
import com.evdalio.sdk.master.RegisterandPhotoLiener;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XCommUtil;
import com.evdalio.sdk.utils.XResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Yx_photoRegister extends BaseDialog {
    private TextView yx_user_deal;
    private TextView yx_login_forget_code;
    private EditText yx_et_register_phone;
    private EditText yx_et_login_code;
    private TextView yx_register_phone;
    /**
     * Non-null only between onStart and onStop; the null check in registerBindPhoneReceiver relies
     * on this.
     */
    private LoginPageReceiver loginPageReceiver;
    private Activity mContext;
    private SPCallback<LoginResult> mCallback;
    private LoginModel mLoginModel;
    private ImageView yx_phoneRegisterback_close;
    /**
     * Notified with succeed when the user closes the dialog, not when login completes.
     */
    public RegisterandPhotoLiener mRegisterandPhotoLiener;
    public Yx_photoRegister(Activity context, final RegisterandPhotoLiener registerandPhotoLiener) {
        // Scale 1.0 keeps the base dip sizes and the centred gravity of BaseDialog.
        super(context, 1.0f);
        mLoginModel = new LoginModel(context);
        mCallback = MasterAPI.getInstance().getLoginCallback();
        mContext = context;
        mRegisterandPhotoLiener = registerandPhotoLiener;
    }
    @Override
    protected void loadLayout() {
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_phonereight"));
    }
    @Override
    protected void findViewById() {
        // Ids are resolved by name at runtime, so each name must exist in the layout loaded by
        // loadLayout or the later setListener calls fail on a null view.
        yx_et_register_phone=findViewById(XResourceUtil.getId(mContext,"yx_et_register_phone"));
        yx_et_login_code=findViewById(XResourceUtil.getId(mContext,"yx_et_login_code"));
        yx_login_forget_code=findViewById(XResourceUtil.getId(mContext,"yx_login_forget_code"));
        yx_register_phone=findViewById(XResourceUtil.getId(mContext,"yx_register_phone"));
        yx_user_deal=findViewById(XResourceUtil.getId(mContext,"yx_user_deal"));
        yx_phoneRegisterback_close=findViewById(XResourceUtil.getId(mContext, "yx_phoneRegisterback_close"));
    }
    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {
        yx_et_register_phone.setOnClickListener(this);
        yx_et_login_code.setOnClickListener(this);
        yx_login_forget_code.setOnClickListener(this);
        yx_register_phone.setOnClickListener(this);
        yx_user_deal.setOnClickListener(this);
        yx_phoneRegisterback_close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Click targets are matched by comparing the view id with ids resolved by name on every
        // click.
        if (v.getId() == XResourceUtil.getId(mContext, "yx_register_phone")) {
            String phone = yx_et_register_phone.getText().toString().trim();
            String code=yx_et_login_code.getText().toString().trim();
            // Empty phone is checked before empty code, so with both blank only the phone prompt
            // is shown.
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.toastShort(mContext,XResourceUtil.getStringId(mContext,"yx_edt_phone"));
                return;
            }
            if (TextUtils.isEmpty(code)) {
                ToastUtils.toastShort(mContext,XResourceUtil.getStringId(mContext,"yx_edt_validate"));
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("method_name", "Native");
                jsonObject.put("username", phone);
                jsonObject.put("captcha",code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The result is not handled here; it arrives later through the broadcast handled by
            // LoginPageReceiver.
            mLoginModel.phoneLogin(jsonObject, new ParamsGenerate(mContext));
        }else if (v.getId() == XResourceUtil.getId(mContext, "yx_login_forget_code")) {

            String phone = yx_et_register_phone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.toastShort(mContext,XResourceUtil.getStringId(mContext,"yx_edt_phone"));
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("method_name", "Native");
                jsonObject.put("phone", phone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the success callback changes the button; if the request fails, the button stays
            // enabled and keeps its label.
            mLoginModel.getCode(jsonObject, new ParamsGenerate(mContext), new PhotoRegisterCodeLiener() {
                @Override
                public void succeed() {
                    // Disabling blocks another request while the countdown runs; onFinish
                    // re-enables it.
                    if (yx_login_forget_code.isEnabled()) {
                        yx_login_forget_code.setEnabled(false);
                    }
                    // Ticks every second for 60 seconds, showing whole seconds left: 45500 ms
                    // remaining shows "45s".
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            yx_login_forget_code.setText(millisUntilFinished / 1000 + "s");
                        }
                        @Override
                        public void onFinish() {
                            yx_login_forget_code.setEnabled(true);
                            // Restores the button's original label text from the string resources.
                            yx_login_forget_code.setText(mContext.getString(XResourceUtil.getStringId(mContext, "yx_btn_validatecode")));
                        }
                    }.start();
                }
            });
        }else if (v.getId() == XResourceUtil.getId(mContext, "yx_user_deal")) {
            // 点击查看用户协议
            XCommUtil.startWebViewActivity(mContext, "", "http://sdk.example/agreement.html", "spsdk", false, null);
        }else if(v.getId()==XResourceUtil.getId(mContext,"yx_phoneRegisterback_close")){
            // The close view counts as leaving the flow, so the listener is told through succeed
            // after dismissing.
            Yx_photoRegister.this.dismiss();
            if (mRegisterandPhotoLiener != null) {
                mRegisterandPhotoLiener.succeed();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBindPhoneReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterBindPhoneReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the close view: the dialog is dismissed and the listener
        // gets succeed.
        super.onBackPressed();
        Yx_photoRegister.this.dismiss();
        if (mRegisterandPhotoLiener != null) {
            mRegisterandPhotoLiener.succeed();
        }
    }

    /**
     * The action type travels in the extra named "Native". Any type other than "phone_login" or
     * "error_tip" is ignored, and an error tip without a "msg" extra shows nothing.
     */
    public class LoginPageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.sp.registerpage")) {
                String type = intent.getStringExtra("Native");
                if ("phone_login".equals(type)) {
                    // A successful phone login closes only this dialog; the listener is not
                    // notified.
                    Yx_photoRegister.this.dismiss();
                } else if ("error_tip".equals(type)) {
                    String msg = intent.getStringExtra("msg");
                    if (msg != null) {
                        ToastUtils.toastShort(mContext, msg);
                    }
                }
            }
        }
    }


    private void registerBindPhoneReceiver() {
        // Guards against registering twice if onStart runs again without a matching onStop.
        if (loginPageReceiver == null) {
            loginPageReceiver = new LoginPageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sp.registerpage");
            // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts from this
            // app; below it the app's signature permission (see the manifest) does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(loginPageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(loginPageReceiver, filter, mContext.getPackageName() + ".permission.JS_CALLBACK", null);
            }

        }
    }

    private void unRegisterBindPhoneReceiver() {
        if (loginPageReceiver != null) {
            mContext.unregisterReceiver(loginPageReceiver);
            // Clearing the field lets the next onStart register a fresh receiver.
            loginPageReceiver = null;
        }
    }




}
