/*
 * Opens a WebViewDialog built from the intent extras, finishes itself once that dialog is
 * dismissed, and passes activity results on to UnicornSDK. Its dialog subclass registers
 * SdkJsInterface bound to this activity and re-broadcasts registration results as ordinary
 * results.
 */
package com.evdalio.sdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evdalio.sdk.UnicornSDK;

/**
 * @Description: 承载 WebViewDialog 的页面, 对话框关闭时结束
 */
public class WebViewActivity extends Activity {

    public interface WebViewListener {
        void onFinish(int code, String msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewDialog dialog = new WebViewDialog(this, getIntent().getExtras()) {
            @Override
            public void setJSMethod() {
                // The interface name comes from the launch extra under JAVASCRIPT_INTERFACE_TAG,
                // so the page must call that same name.
                mWebView.addJavascriptInterface(new SdkJsInterface(WebViewActivity.this),
                        mBundle.getString(JAVASCRIPT_INTERFACE_TAG));
            }

            @Override
            public void onBroadcastReceiver(Intent intent) {
                // 注册的结果与其他结果一样回到页面
                if ("h5_result_register".equals(intent.getStringExtra("type"))) {
                    // The copied intent keeps the original action and extras; only type changes to
                    // h5_result.
                    sendBroadcast(new Intent(intent).putExtra("type", "h5_result"));
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finishing here leaves no empty activity behind once the dialog closes.
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnicornSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
