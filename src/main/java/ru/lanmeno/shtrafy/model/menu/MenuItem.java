/*
 * Mutable state for one menu entry: its MenuItemIds value, title, counter and display flags, which
 * callers read and change through getters and setters. The overloaded constructors all delegate to
 * the four-argument one, which decides whether the counter is shown.
 */
package ru.lanmeno.shtrafy.model.menu;

/**
 * Модель данных для пункта меню
 */
public class MenuItem {
    private MenuItemIds mId;
    private String mTitle;
    private int mCount;
    private boolean mShowCount;
    private boolean mSelected;
    /**
     * The arrow and selectable flags start true and selected starts false, and since no
     * constructor changes them, only the setters do.
     */
    private boolean mShowArrow = true;
    private boolean mSelectable = true;

    public MenuItem(MenuItemIds id, String title, int count, boolean showCount) {
        this.mId = id;
        this.mTitle = title;
        this.mCount = count;
        mShowCount = showCount;
    }

    /**
     * Empty title, count 0, counter hidden.
     */
    public MenuItem(MenuItemIds id) {
        this(id, "", 0, false);
    }

    public MenuItem(MenuItemIds id, String title) {
        this(id, title, 0, false);
    }

    /**
     * Passing a count turns counter display on, so MenuItem(id, t, 0) shows 0 while MenuItem(id,
     * t) shows no counter.
     */
    public MenuItem(MenuItemIds id, String title, int count) {
        this(id, title, count, true);
    }

    public MenuItemIds getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public boolean isShowCount() {
        return mShowCount;
    }

    public void setShowCount(boolean showCount) {
        this.mShowCount = showCount;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public boolean isShowArrow() {
        return mShowArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.mShowArrow = showArrow;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        this.mSelectable = selectable;
    }

    public enum MenuItemIds {
        CHECK_FINES, MY_AUTOS, CURRENT_FINES, PAYED_FINES, PROFILE, HELP, LOGIN, LOGOUT, DIVIDER
    }
}
