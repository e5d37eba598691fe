/*
 * Base for dialogs that size their own window and anchor it to the bottom by default. onCreate
 * drops the title bar and runs the subclass hooks loadLayout, findViewById, setListener and
 * processLogic in order. It then makes the background transparent and computes width and height
 * from the screen and the scale. Finally it sets gravity, stops outside touches from cancelling
 * and sets fullscreen. In full-size mode the height is 400 px less than the screen height metrics.
 * Names passed to setContentView and findViewById are resolved through XResourceUtil, and touches
 * hide the soft keyboard while a view has focus.
 */
package com.evdalio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.XResourceUtil;

public abstract class BaseMainDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Multiplier applied to the base dip sizes and again to the derived height; unused by the
	 * matchParent path, where it stays 0.
	 */
	private float mScale;
	private boolean mMatchParent;
	/**
	 * Window gravity set in onCreate; bottom unless the scale-and-gravity constructor supplies
	 * another value.
	 */
	private int gravity_direction = Gravity.BOTTOM;

	public BaseMainDialog(Context context, float scale) {
		super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
		mScale = scale;
	}

	public BaseMainDialog(Context context, float scale, int gravity) {
		super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
		mScale = scale;
		gravity_direction = gravity;
	}

	public BaseMainDialog(Context context, float scale, String theme) {
		// Parses the string as a numeric style id; any non-numeric text throws
		// NumberFormatException.
		super(context, Integer.parseInt(theme));
		mScale = scale;

	}

	public BaseMainDialog(Context context, boolean matchParent) {
		super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
		mMatchParent = matchParent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features can only be requested before content exists, hence before super.onCreate
		// and the layout hook.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Subclass views are created and wired before the window attributes change, so
		// processLogic can rely on them.
		initView();
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = window.getAttributes();
		if (mMatchParent) {
			lp.width = CommonUtil.getWidthMetrics(getContext());
			// Full width but 400 px short of the full height, e.g. 1920 px of height metrics
			// leaves 1520 px.
			lp.height = CommonUtil.getHeightMetrics(getContext())-400;
		} else {
			// When getScreenDirection reports 1, the width is bucketed by screen width and the
			// height derived from it. Otherwise the height is bucketed and the width becomes 9/16
			// of the width metrics, e.g. 1920 px gives 1080 px.
			if (CommonUtil.getScreenDirection(getContext()) == 1) {
				int screenWidth = CommonUtil.getScreenWidth(getContext());
				if (screenWidth >= 720)
					lp.width = CommonUtil.dip2px(getContext(), 420 * mScale);
				else if (screenWidth >= 480)
					lp.width = CommonUtil.dip2px(getContext(), 380 * mScale);
				else
					lp.width = CommonUtil.getWidthMetrics(getContext()) * 9 / 10;
				// 16:15 height-to-width ratio times the scale: an 840 px width at scale 1.0 yields
				// 896 px.
				lp.height = (int) (lp.width * (16f / 15f) * mScale);
			} else {
				int screenHeight = CommonUtil.getScreenHeight(getContext());
				if (screenHeight >= 720)
					lp.height = CommonUtil.dip2px(getContext(), 420 * mScale);
				else if (screenHeight >= 480)
					lp.height = CommonUtil.dip2px(getContext(), 380 * mScale);
				else
					lp.height = (int) (CommonUtil.getHeightMetrics(getContext())
							* 0.88f * mScale);
				lp.width = CommonUtil.getWidthMetrics(getContext()) * 9 / 16;
			}
		}
		lp.gravity = gravity_direction;
		window.setAttributes(lp);
		setCanceledOnTouchOutside(false);// 点击空白处dialog不消失
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	private void initView() {
		loadLayout();
		findViewById();
		setListener();
		processLogic();
	}

	public void setContentView(String layoutRes) {
		super.setContentView(XResourceUtil.getLayoutId(getContext(), layoutRes));
	}

	@Override
	public void setContentView(int layoutRes) {
		super.setContentView(layoutRes);
	}

	public View findViewById(String id) {
		return super.findViewById(XResourceUtil.getId(getContext(), id));
	}

	protected abstract void loadLayout();

	protected abstract void findViewById();

	protected abstract void setListener();
    
	protected abstract void processLogic();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a focused view, the touch is consumed to hide the keyboard and super.onTouchEvent
		// is skipped.
		if (getCurrentFocus() != null) {
			InputMethodManager manager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			return manager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
}
