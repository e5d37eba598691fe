/*
 * Builds the account list once, in the constructor, from CommonUtil.getNotDeleteAccounts: one
 * inflated TextView row per account, appended to yx_account_list in stored order, so the most
 * recently saved account comes last. Each row passes its own Account to the listener, if one is
 * set, and then dismisses the popup. Focus, outside touches and a transparent background let a tap
 * outside or Back close it.
 */
package com.evdalio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdalio.sdk.entity.Account;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.XResourceUtil;

/**
 * 历史账号列表: 每行一个未删除账号的用户名, 点击一行回报该账号并关闭.
 */
public class MultiAccountPopupWindow extends PopupWindow {

    public interface OnItemClickListener {
        void onItemClick(Account account);
    }

    private OnItemClickListener mOnItemClickListener;

    public MultiAccountPopupWindow(Context context, int width) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(XResourceUtil.getLayoutId(context, "yx_multi_account_popup"), null);
        LinearLayout yx_account_list = contentView.findViewById(XResourceUtil.getId(context, "yx_account_list"));
        // The list is a snapshot: accounts saved or deleted later only show in a newly created
        // window.
        for (final Account account : CommonUtil.getNotDeleteAccounts()) {
            // Inflated with the parent but attachToRoot false, so the row gets the list's layout
            // params and is added by addView below.
            TextView item = (TextView) LayoutInflater.from(context).inflate(XResourceUtil.getLayoutId(context, "yx_multi_account_item"), yx_account_list, false);
            item.setText(account.getUserName());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set after construction;
                    // with none set, a click only dismisses the popup.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(account);
                    }
                    dismiss();
                }
            });
            yx_account_list.addView(item);
        }
        setContentView(contentView);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable and a non-null background makes a tap outside
        // or Back dismiss the list.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
