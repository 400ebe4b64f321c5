/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of the SlidingMenu library
 * (jfeinstein10), which no package registry serves. It is not that library: a small replacement
 * written from this app's calls only. The menu panel is shown and hidden without animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The menu panel. It lies over the content window and holds the behind view. Opened, it covers
 * the content from the side given by {@link #setMode(int)}, leaving the behind offset's width of
 * the content visible; closed, it is gone.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu opens from the right edge. */
    public static final int RIGHT = 1;
    /** The content takes no swipe that opens the menu. */
    public static final int TOUCHMODE_NONE = 2;

    /** Called when the menu has opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    private int mMode = RIGHT;
    private int mBehindOffset;
    private OnOpenedListener mOnOpenedListener;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        // Touches on the open panel do not fall through to the content below.
        setClickable(true);
        setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Replaces the behind view shown in the panel. */
    public void setMenu(View menu) {
        removeAllViews();
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Width of the content that stays visible while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        updateMargins();
    }

    /** Only {@link #RIGHT} is known; any other mode opens the menu from the left. */
    public void setMode(int mode) {
        mMode = mode;
        updateMargins();
    }

    /** Does nothing: the content is never faded. */
    public void setFadeDegree(float fadeDegree) {
    }

    /** Does nothing: no swipe ever opens this menu, as with {@link #TOUCHMODE_NONE}. */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    /** Whether the menu is open. */
    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Opens the menu and tells the listener. */
    private void showMenu() {
        if (!isMenuShowing()) {
            setVisibility(VISIBLE);
            if (mOnOpenedListener != null) {
                mOnOpenedListener.onOpened();
            }
        }
    }

    /** Closes the menu, so the whole content shows. */
    public void showContent() {
        setVisibility(GONE);
    }

    /** Opens the menu when closed, closes it when open. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void updateMargins() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
        params.rightMargin = mMode == RIGHT ? 0 : mBehindOffset;
        setLayoutParams(params);
    }
}
