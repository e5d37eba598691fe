/*
 * A focusable popup that inflates the help layout at a fixed width and wraps its height.
 * showUpOnCenter measures the content and places the popup directly above an anchor view, centred
 * on it.
 */
package com.evdalio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evdalio.sdk.utils.XResourceUtil;

/**
 * 无法登录时的帮助说明.
 */
public class CanNotLoginPopupWindow extends PopupWindow {

    public CanNotLoginPopupWindow(Context context, int width) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(XResourceUtil.getLayoutId(context, "yx_can_not_login_popup"), null);
        setContentView(contentView);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, together with a non-null background, let a tap outside
        // or Back dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 显示在 anchor 上方, 水平居中
     */
    public void showUpOnCenter(View anchor) {
        View contentView = getContentView();
        // UNSPECIFIED lets the content report its natural size before it is shown, since a
        // WRAP_CONTENT height gives no pixel value.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A positive set width is used; a WRAP_CONTENT or MATCH_PARENT width is negative and falls
        // back to the measured width.
        int popupWidth = getWidth() > 0 ? getWidth() : contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Example: an anchor at x=100 that is 300 wide, a popup 200 wide and 80 tall, and an
        // anchor top at y=500 give x = 100 + (300-200)/2 = 150 and y = 500 - 80 = 420.
        showAtLocation(anchor, Gravity.NO_GRAVITY,
                location[0] + (anchor.getWidth() - popupWidth) / 2, location[1] - popupHeight);
    }
}
