/*
 * Two-step phone binding dialog whose layout and view IDs are looked up by resource name through
 * XResourceUtil. "Get code" sends the phone with step "1" and an empty code. "Submit" sends the
 * phone and code with step "2". Both requests go through bindingPhone to LoginModel.bindingPhone,
 * and the reply decides whether the dialog closes or shows a toast. findViewById reads views from
 * the layout set in loadLayout, so it finds them only after loadLayout has run.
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
 * 绑定手机: 获取验证码 (step 1) 和绑定 (step 2) 都走 LoginModel.bindingPhone.
 * Step 1 with status 0 means the code was sent (the msg is shown); step 2 with status 0 closes.
 * Any other status shows the server's msg.
 */
public class Main_BindMobileDialog extends BaseMainDialog {

    private Activity mContext;
    private LoginModel mLoginModel;
    private EditText yx_et_bind_phone;
    private EditText yx_et_bind_code;
    private TextView yx_bind_get_code;
    private TextView yx_bind_submit;

    public Main_BindMobileDialog(Activity activity) {
        super(activity, 1f);
        mContext = activity;
        mLoginModel = new LoginModel(activity);
    }

    @Override
    protected void loadLayout() {
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_bind_mobile_dialog"));
    }

    @Override
    protected void findViewById() {
        yx_et_bind_phone = findViewById(XResourceUtil.getId(mContext, "yx_et_bind_phone"));
        yx_et_bind_code = findViewById(XResourceUtil.getId(mContext, "yx_et_bind_code"));
        yx_bind_get_code = findViewById(XResourceUtil.getId(mContext, "yx_bind_get_code"));
        yx_bind_submit = findViewById(XResourceUtil.getId(mContext, "yx_bind_submit"));
    }

    @Override
    protected void setListener() {
        yx_bind_get_code.setOnClickListener(this);
        yx_bind_submit.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, although step 1 uses only the phone.
        String phone = yx_et_bind_phone.getText().toString().trim();
        String code = yx_et_bind_code.getText().toString().trim();
        // IDs are resolved by name on each click and compared with the clicked view's ID.
        if (v.getId() == XResourceUtil.getId(mContext, "yx_bind_get_code")) {
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_edt_phone"));
                return;
            }
            // An empty code is sent for step 1, so the "binding_code" key is still present in the
            // request.
            bindingPhone(phone, "", "1");
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_bind_submit")) {
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_edt_phone"));
                return;
            }
            // The phone is checked before the code, so with both empty only the phone prompt
            // appears.
            if (TextUtils.isEmpty(code)) {
                ToastUtils.toastShort(mContext, XResourceUtil.getStringId(mContext, "yx_edt_validate"));
                return;
            }
            bindingPhone(phone, code, "2");
        }
    }

    /**
     * step is final so the callback can tell whether it is answering a code request or a bind.
     */
    private void bindingPhone(String phone, String code, final String step) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("binding_phone", phone);
            jsonObject.put("binding_code", code);
            jsonObject.put("step", step);
            // Each request also carries method_name "Native".
            jsonObject.put("method_name", "Native");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLoginModel.bindingPhone(jsonObject, new NativeCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // A missing status counts as -1 and so as failure. A successful step 1 still
                    // shows the server's msg as a toast, and only a successful step 2 closes the
                    // dialog. A reply that is not JSON is logged and nothing is shown.
                    if (resultJson.optInt("status", -1) == 0 && "2".equals(step)) {
                        dismiss();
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
