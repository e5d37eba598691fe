/*
 * Empty subclass of WebViewActivity; it behaves exactly like its parent.
 */
package com.evdalio.sdk.activity;

public class SPWebviewActivity extends WebViewActivity {
}
