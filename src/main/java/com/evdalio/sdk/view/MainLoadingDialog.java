/*
 * A dialog in the yx_DialogStyle theme that shows the constructor's text in its loading layout and
 * cannot be closed by a touch outside it.
 */
package com.evdalio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evdalio.sdk.utils.XResourceUtil;

/**
 * 加载中对话框: 转圈和一行文字.
 */
public class MainLoadingDialog extends Dialog {

    private String mText;

    public MainLoadingDialog(Context context, String text) {
        super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
        // The text is kept and applied in onCreate, because the text view exists only after
        // setContentView.
        mText = text;
        // Only outside touches are blocked; the dialog stays cancelable with Back.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(XResourceUtil.getLayoutId(getContext(), "yx_loading_dialog"));
        TextView yx_loading_text = findViewById(XResourceUtil.getId(getContext(), "yx_loading_text"));
        yx_loading_text.setText(mText);
    }
}
