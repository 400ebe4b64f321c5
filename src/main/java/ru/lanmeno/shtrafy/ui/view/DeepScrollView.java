/*
 * Scrolls the ScrollView to a view nested at any depth. It adds up each ancestor's getTop until it
 * reaches this view, then clamps the sum to the scroll range. It then smooth-scrolls only if the
 * position changes, so repeated calls during layout cost nothing.
 */
package ru.lanmeno.shtrafy.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * ScrollView that can scroll to a view nested at any depth inside it.
 */
public class DeepScrollView extends ScrollView {

    public DeepScrollView(Context context) {
        super(context);
    }

    public DeepScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeepScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Smoothly scrolls so that the child's top is at the top of this view, as far as the content
     * allows. Called from layout passes too, so it does nothing when the view is already there or
     * the child is not inside this view.
     */
    public void scrollToDeepChild(View child) {
        // getTop is relative to the direct parent, so the offsets are summed level by level. For
        // example, a child at top 40 inside a layout at top 300 gives y = 340.
        int y = 0;
        View view = child;
        while (view != this) {
            y += view.getTop();
            final ViewParent parent = view.getParent();
            // The walk reached the window root without meeting this view, so the child is not
            // inside it and nothing scrolls.
            if (!(parent instanceof View)) {
                return;
            }
            view = (View) parent;
        }
        // A ScrollView holds at most one child. Without it there is no content height to bound
        // against.
        if (getChildCount() == 0) {
            return;
        }
        // The same bound smoothScrollTo applies, so a target past the end is not asked again.
        final int maxY = Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
        // With a content height of 1000, a view height of 600 and no padding, maxY is 400, so a
        // target of 500 is clamped to 400.
        y = Math.min(y, maxY);
        if (y != getScrollY()) {
            smoothScrollTo(0, y);
        }
    }
}
