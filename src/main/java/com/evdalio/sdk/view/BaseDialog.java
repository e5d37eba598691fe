/*
 * Base for dialogs that size their own window. onCreate drops the title bar and runs the subclass
 * hooks loadLayout, findViewById, setListener and processLogic in that order. It then sets a
 * transparent background, computes the window size from the screen and the scale, applies the
 * gravity, keeps outside touches from cancelling the dialog and sets fullscreen. Layouts and views
 * can be looked up by resource name through XResourceUtil, and a touch on the dialog hides the
 * soft keyboard while a view has focus.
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

public abstract class BaseDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Multiplier on the base dip sizes and again on the derived height; left at 0 by the
	 * matchParent constructor, whose sizing path does not read it.
	 */
	private float mScale;
	private boolean mMatchParent;
	/**
	 * Window gravity applied at the end of onCreate; only the scale-and-gravity constructor
	 * changes it from centred.
	 */
	private int gravity_direction = Gravity.CENTER;

	public BaseDialog(Context context, float scale) {
		super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
		mScale = scale;
	}

	public BaseDialog(Context context, float scale, int gravity) {
		super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
		mScale = scale;
		gravity_direction = gravity;
	}

	public BaseDialog(Context context, float scale, String theme) {
		// The theme string is parsed as a numeric style resource id, so a non-numeric string
		// throws NumberFormatException before the dialog exists.
		super(context, Integer.parseInt(theme));
		mScale = scale;

	}

	public BaseDialog(Context context, boolean matchParent) {
		super(context, XResourceUtil.getStyleId(context, "yx_DialogStyle"));
		mMatchParent = matchParent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is added, so this precedes
		// super.onCreate and the layout hook inside initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Content is built before the window is sized, so processLogic already runs with the views
		// found by the earlier hooks.
		initView();
		Window window = getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = window.getAttributes();
		if (mMatchParent) {
			lp.width = CommonUtil.getWidthMetrics(getContext());
			lp.height = CommonUtil.getHeightMetrics(getContext());
		} else {
			// When getScreenDirection reports 1, the width comes from a screen-width bucket and
			// the height follows it. Otherwise the height is bucketed and the width is 9/20 of the
			// width metrics, e.g. 1920 px gives 864 px.
			if (CommonUtil.getScreenDirection(getContext()) == 1) {
				int screenWidth = CommonUtil.getScreenWidth(getContext());
				if (screenWidth >= 720)
					lp.width = CommonUtil.dip2px(getContext(), 420 * mScale);
				else if (screenWidth >= 480)
					lp.width = CommonUtil.dip2px(getContext(), 380 * mScale);
				else
					lp.width = CommonUtil.getWidthMetrics(getContext()) * 9 / 10;
				// Height keeps a 16:15 ratio to the width and applies the scale a second time: an
				// 840 px width at scale 1.0 gives 896 px.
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
				lp.width = CommonUtil.getWidthMetrics(getContext()) * 9 / 20;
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
		// While a view holds focus, the touch only hides the keyboard and returns that call's
		// result, so super.onTouchEvent never sees that touch.
		if (getCurrentFocus() != null) {
			InputMethodManager manager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			return manager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
}
