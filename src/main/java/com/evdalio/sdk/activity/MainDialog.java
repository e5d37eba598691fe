/*
 * Shows a tip dialog with up to three buttons that the back key cannot cancel, and looks up its
 * layout and view ids by name through XResourceUtil. Texts and visibility are cached in fields and
 * pushed to the views by processLogic. Each setter reruns processLogic once its view has been
 * found, so settings work before or after the dialog appears. Clicks are routed by view id to the
 * listener stored for that button.
 */
package com.evdalio.sdk.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evdalio.sdk.utils.XResourceUtil;
import com.evdalio.sdk.view.BaseDialog;

/**
 * 提示对话框: 提示文字, 取消 / 其他 / 确定 三个按钮.
 * The views exist only from show() on, so the setters keep their values and processLogic applies them.
 * The other button shows only when setOtherText gave it a text; a button without a listener dismisses.
 */
public class MainDialog extends BaseDialog {

    /**
     * Kept for resolving the layout and every view id by name, including once more on each click.
     */
    private Context mContext;
    private TextView yx_dialog_tip;
    private TextView yx_dialog_cancel;
    private TextView yx_dialog_other;
    private TextView yx_dialog_confirm;

    /**
     * Cached texts; null means the layout's own text is left in place for that view.
     */
    private String mTipText;
    private String mCancelText;
    private String mOtherText;
    private String mConfirmText;
    /**
     * Defaults to false, so the cancel button shows unless setCancelIsGone(true) is called.
     */
    private boolean mCancelIsGone;
    /**
     * Listeners are read only at click time, so one set after the dialog is shown still takes
     * effect.
     */
    private View.OnClickListener mCancelListener;
    private View.OnClickListener mOtherListener;
    private View.OnClickListener mConfirmListener;

    public MainDialog(Context context) {
        super(context, 0.6f);
        mContext = context;
        // The back key and touches outside do not close it, so the dialog ends only through its
        // buttons or an explicit dismiss.
        setCancelable(false);
    }

    @Override
    protected void loadLayout() {
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_main_dialog"));
    }

    @Override
    protected void findViewById() {
        yx_dialog_tip = findViewById(XResourceUtil.getId(mContext, "yx_dialog_tip"));
        yx_dialog_cancel = findViewById(XResourceUtil.getId(mContext, "yx_dialog_cancel"));
        yx_dialog_other = findViewById(XResourceUtil.getId(mContext, "yx_dialog_other"));
        yx_dialog_confirm = findViewById(XResourceUtil.getId(mContext, "yx_dialog_confirm"));
    }

    @Override
    protected void setListener() {
        yx_dialog_cancel.setOnClickListener(this);
        yx_dialog_other.setOnClickListener(this);
        yx_dialog_confirm.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        // Each text is applied only when set, so an unset one never overwrites the layout's
        // default with null.
        if (mTipText != null) {
            yx_dialog_tip.setText(mTipText);
        }
        if (mCancelText != null) {
            yx_dialog_cancel.setText(mCancelText);
        }
        if (mOtherText != null) {
            yx_dialog_other.setText(mOtherText);
        }
        if (mConfirmText != null) {
            yx_dialog_confirm.setText(mConfirmText);
        }
        yx_dialog_cancel.setVisibility(mCancelIsGone ? View.GONE : View.VISIBLE);
        // Visibility is tied to mOtherText itself, so calling setOtherText(null) after giving it a
        // text hides the button again.
        yx_dialog_other.setVisibility(mOtherText == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Before the views exist only the field changes; afterwards processLogic reapplies every
     * setting, not just this one.
     */
    public void setTipText(String text) {
        mTipText = text;
        if (yx_dialog_tip != null) {
            processLogic();
        }
    }

    public void setCancelText(String text) {
        mCancelText = text;
        if (yx_dialog_cancel != null) {
            processLogic();
        }
    }

    public void setOtherText(String text) {
        mOtherText = text;
        if (yx_dialog_other != null) {
            processLogic();
        }
    }

    public void setConfimText(String text) {
        mConfirmText = text;
        if (yx_dialog_confirm != null) {
            processLogic();
        }
    }

    /**
     * 隐藏取消按钮
     */
    public void setCancelIsGone(boolean isGone) {
        mCancelIsGone = isGone;
        if (yx_dialog_cancel != null) {
            processLogic();
        }
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        mCancelListener = listener;
    }

    public void setOnOhterListener(View.OnClickListener listener) {
        mOtherListener = listener;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        mConfirmListener = listener;
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener listener = null;
        // Ids are resolved by name on each click and compared with the clicked view's id; a view
        // that matches none of the three gets no listener and so dismisses.
        if (v.getId() == XResourceUtil.getId(mContext, "yx_dialog_cancel")) {
            listener = mCancelListener;
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_dialog_other")) {
            listener = mOtherListener;
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_dialog_confirm")) {
            listener = mConfirmListener;
        }
        // A set listener replaces the dismissal, so that listener must close the dialog itself if
        // closing is wanted.
        if (listener != null) {
            listener.onClick(v);
        } else {
            dismiss();
        }
    }
}
