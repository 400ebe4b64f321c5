/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity of the SlidingMenu
 * library (jfeinstein10), which no package registry serves. It is not that library: a small
 * replacement written from this app's calls only.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A Sherlock fragment activity with a {@link SlidingMenu} laid over its content.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    /**
     * Inflates the layout into the menu panel and puts the panel into the window at once, so
     * fragments can be committed into it right away. Call it after setContentView, which clears
     * the window's content.
     */
    public void setBehindContentView(int layoutResId) {
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, slidingMenu, false));
    }

    /** The menu panel, added to the window on first use. */
    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            addContentView(mSlidingMenu, mSlidingMenu.getLayoutParams());
        }
        return mSlidingMenu;
    }

    /** Opens the menu when closed, closes it when open. */
    public void toggle() {
        getSlidingMenu().toggle();
    }
}
