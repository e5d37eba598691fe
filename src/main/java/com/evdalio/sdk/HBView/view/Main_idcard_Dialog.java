/*
 * Real-name verification dialog with resource-name lookups done by XResourceUtil. The user enters
 * a name and an ID number, and after local non-empty checks both go to LoginModel.bdIDCard. A
 * status 0 reply closes the dialog and then runs the optional callback set with setOnVerified; any
 * other reply shows the server's msg. DSBridgeApi's showCertificationInf opens this dialog without
 * a callback.
 */
package com.evdalio.sdk.HBView.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdalio.sdk.core.callback.NativeCallback;
import com.evdalio.sdk.logic.LoginModel;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XResourceUtil;
import com.evdalio.sdk.view.BaseMainDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证: 姓名和身份证号提交给 LoginModel.bdIDCard; status 0 关闭 (并执行 setOnVerified 给的操作), 否则提示服务器的 msg.
 */
public class Main_idcard_Dialog extends BaseMainDialog {

    private Activity mContext;
    private LoginModel mLoginModel;
    private EditText yx_et_idcard_name;
    private EditText yx_et_idcard_number;
    private TextView yx_idcard_submit;
    /**
     * Optional; when it is null a successful verification only closes the dialog.
     */
    private Runnable mOnVerified;

    public Main_idcard_Dialog(Activity activity) {
        super(activity, 1f);
        mContext = activity;
        mLoginModel = new LoginModel(activity);
    }

    /**
     * 认证通过后执行, 如等待认证的登录
     */
    public Main_idcard_Dialog setOnVerified(Runnable onVerified) {
        mOnVerified = onVerified;
        // Returns this so it can be chained, for example new
        // Main_idcard_Dialog(a).setOnVerified(r).show().
        return this;
    }

    @Override
    protected void loadLayout() {
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_idcard_dialog"));
    }

    @Override
    protected void findViewById() {
        yx_et_idcard_name = findViewById(XResourceUtil.getId(mContext, "yx_et_idcard_name"));
        yx_et_idcard_number = findViewById(XResourceUtil.getId(mContext, "yx_et_idcard_number"));
        yx_idcard_submit = findViewById(XResourceUtil.getId(mContext, "yx_idcard_submit"));
    }

    @Override
    protected void setListener() {
        yx_idcard_submit.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == XResourceUtil.getId(mContext, "yx_idcard_submit")) {
            String name = yx_et_idcard_name.getText().toString().trim();
            String idCard = yx_et_idcard_number.getText().toString().trim();
            // Name is checked before the ID number, so with both empty only the name prompt is
            // shown.
            if (TextUtils.isEmpty(name)) {
                ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_edt_real_name"));
                return;
            }
            if (TextUtils.isEmpty(idCard)) {
                ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_edt_idcard"));
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("bd_name", name);
                jsonObject.put("bd_idcard", idCard);
                // method_name "Native" is sent along with the name and ID number.
                jsonObject.put("method_name", "Native");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mLoginModel.bdIDCard(jsonObject, new NativeCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        // A missing status counts as -1 and so as failure; a reply that is not
                        // JSON is logged and leaves the dialog open.
                        if (resultJson.optInt("status", -1) == 0) {
                            // The dialog is dismissed before the callback runs, so anything the
                            // callback shows appears without this dialog behind it.
                            dismiss();
                            if (mOnVerified != null) {
                                mOnVerified.run();
                            }
                        } else {
                            ToastUtils.toastShort(mContext, resultJson.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
