/*
 * Inflates the other-login-methods bar and passes taps on its WeChat item to a listener set
 * through a static setter.
 */
package com.evdalio.sdk.HBView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evdalio.sdk.master.OnLoginWxlinener;
import com.evdalio.sdk.utils.XResourceUtil;

/**
 * 其他登录方式栏 (登录选择框里): 微信登录一项, 点击交给 setItemOnClickInterface 设置的监听.
 */
public class MainTabLayout extends LinearLayout {

    /**
     * Static, so one listener serves every instance and the last setItemOnClickInterface call
     * replaces the previous one.
     */
    private static OnLoginWxlinener mOnLoginWxlinener;

    public static void setItemOnClickInterface(OnLoginWxlinener onLoginWxlinener) {
        mOnLoginWxlinener = onLoginWxlinener;
    }

    public MainTabLayout(Context context) {
        this(context, null);
    }

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(XResourceUtil.getLayoutId(context, "yx_main_tab_layout"), this, true);
        View yx_tab_wechat = findViewById(XResourceUtil.getId(context, "yx_tab_wechat"));
        yx_tab_wechat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any listener has been set do nothing.
                if (mOnLoginWxlinener != null) {
                    mOnLoginWxlinener.succeed();
                }
            }
        });
    }
}
