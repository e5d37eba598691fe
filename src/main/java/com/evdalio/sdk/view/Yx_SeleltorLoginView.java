/*
 * Shows three login entries, binding them by resource name. On a click it dismisses itself and
 * opens the matching screen on the same Activity: Yx_Register with true for the account-login
 * entry, Yx_Register with false for the register entry, or Yx_photoRegister for the phone entry.
 * Only the phone screen gets a callback, and through it this same selector instance is shown again
 * rather than built anew.
 */
package com.evdalio.sdk.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evdalio.sdk.master.RegisterandPhotoLiener;
import com.evdalio.sdk.utils.XResourceUtil;

/**
 * 登录方式选择: 账号登录, 账号注册, 手机登录, 以及 MainTabLayout 里的微信登录.
 * Opening a screen dismisses the selector; the phone screen's close shows it again.
 */
public class Yx_SeleltorLoginView extends BaseDialog {

    /**
     * Passed on to each screen this selector opens, so they are all built on the same Activity.
     */
    private Activity mContext;
    private TextView yx_selector_account_login;
    private TextView yx_selector_account_register;
    private TextView yx_selector_phone_login;

    public Yx_SeleltorLoginView(Activity activity) {
        super(activity, 1f);
        mContext = activity;
    }

    @Override
    protected void loadLayout() {
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_seleltor_login"));
    }

    @Override
    protected void findViewById() {
        yx_selector_account_login = findViewById(XResourceUtil.getId(mContext, "yx_selector_account_login"));
        yx_selector_account_register = findViewById(XResourceUtil.getId(mContext, "yx_selector_account_register"));
        yx_selector_phone_login = findViewById(XResourceUtil.getId(mContext, "yx_selector_phone_login"));
    }

    @Override
    protected void setListener() {
        yx_selector_account_login.setOnClickListener(this);
        yx_selector_account_register.setOnClickListener(this);
        yx_selector_phone_login.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == XResourceUtil.getId(mContext, "yx_selector_account_login")) {
            dismiss();
            new Yx_Register(mContext, true).show();
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_selector_account_register")) {
            dismiss();
            new Yx_Register(mContext, false).show();
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_selector_phone_login")) {
            dismiss();
            new Yx_photoRegister(mContext, new RegisterandPhotoLiener() {
                @Override
                public void succeed() {
                    // succeed can arrive while the selector is still up, and this check keeps show
                    // from being called on a dialog that is already showing.
                    if (!isShowing()) {
                        show();
                    }
                }
            }).show();
        }
    }
}
