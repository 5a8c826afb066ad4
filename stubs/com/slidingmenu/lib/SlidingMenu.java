/* Stand-in for SlidingMenu: a panel laid over the activity's content that code slides in from the right (showMenu) and out again (showContent). */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;

	private static final int DURATION = 250;
	private final LinearLayout mPanel;
	private final View mShadow;
	private final FrameLayout mMenu;
	private int mBehindOffset;
	private float mFadeDegree;
	private boolean mShowing;

	public SlidingMenu(Context context) {
		super(context);
		mPanel = new LinearLayout(context);
		mPanel.setClickable(true);
		mShadow = new View(context);
		mPanel.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		mMenu = new FrameLayout(context);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mMenu.setBackground(a.getDrawable(0));
		a.recycle();
		mPanel.addView(mMenu, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		addView(mPanel, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	/** Only a right-hand menu is built. */
	public void setMode(int mode) {
	}

	/** Only opened from code: no swipe opens the menu. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidth(int width) {
		mShadow.getLayoutParams().width = width;
		mShadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** Laid over android.R.id.content, so the action bar's Up and menu items stay usable. */
	public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
		// Here slideStyle and actionbarOverlay are ignored, unlike SlidingMenu, where
		// SLIDING_WINDOW slides the whole window decor, action bar included.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mMenu.removeAllViews();
		mMenu.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	public void showMenu() {
		slide(true);
	}

	public void showContent() {
		slide(false);
	}

	private void slide(boolean show) {
		mShowing = show;
		bringToFront();
		mPanel.animate().translationX(show ? 0 : mPanel.getWidth()).setDuration(DURATION);
		setBackgroundColor(show ? Color.argb((int) (mFadeDegree * 255), 0, 0, 0) : Color.TRANSPARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mPanel.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset
				+ mShadow.getLayoutParams().width);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mShowing)
			mPanel.setTranslationX(mPanel.getWidth());
	}
}
