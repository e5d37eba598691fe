/*
 * Shows a non-cancelable dialog at the bottom of the screen whose three text views each close it
 * and report one code to a LoadFileLinener. The overridden hooks set a layout found by name
 * through XResourceUtil, bind the three views by resource name and send their clicks to onClick.
 * onClick maps the clicked id to the code.
 */
package com.evdalio.sdk.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evdalio.sdk.master.LoadFileLinener;
import com.evdalio.sdk.utils.XResourceUtil;

/**
 * 选择上传文件类型: 图片 call(1), 视频 call(2), 取消 call(3). Not cancelable, so the page's file
 * chooser always gets an answer.
 */
public class Yx_LoadFileView extends BaseDialog {

    private Context mContext;
    private LoadFileLinener mLoadFileLinener;
    private TextView yx_load_file_image;
    private TextView yx_load_file_video;
    private TextView yx_load_file_cancel;

    public Yx_LoadFileView(Context context, LoadFileLinener loadFileLinener) {
        super(context, 0.6f, Gravity.BOTTOM);
        mContext = context;
        mLoadFileLinener = loadFileLinener;
        setCancelable(false);
    }

    @Override
    protected void loadLayout() {
        setContentView(XResourceUtil.getLayoutId(mContext, "yx_load_file_view"));
    }

    @Override
    protected void findViewById() {
        yx_load_file_image = findViewById(XResourceUtil.getId(mContext, "yx_load_file_image"));
        yx_load_file_video = findViewById(XResourceUtil.getId(mContext, "yx_load_file_video"));
        yx_load_file_cancel = findViewById(XResourceUtil.getId(mContext, "yx_load_file_cancel"));
    }

    @Override
    protected void setListener() {
        yx_load_file_image.setOnClickListener(this);
        yx_load_file_video.setOnClickListener(this);
        yx_load_file_cancel.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onClick(View v) {
        int which;
        // Ids are looked up by name on each click. Any view that is neither the image entry nor
        // the video entry falls through to 3, and that includes the cancel entry.
        if (v.getId() == XResourceUtil.getId(mContext, "yx_load_file_image")) {
            which = 1;
        } else if (v.getId() == XResourceUtil.getId(mContext, "yx_load_file_video")) {
            which = 2;
        } else {
            which = 3;
        }
        // The dialog is already dismissed when the listener runs. With a null listener, a click
        // only dismisses.
        dismiss();
        if (mLoadFileLinener != null) {
            mLoadFileLinener.call(which);
        }
    }
}
