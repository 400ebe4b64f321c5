/*
 * Renders the side menu from MenuItem objects. Each row shows either the divider line or the
 * content block, and its background marks the selected item. Selection lives in the items
 * themselves: setSelected clears every flag through unselectAll, sets one and notifies, while
 * unselectAll on its own leaves the redraw to its caller. isEnabled forwards each item's
 * selectable flag.
 */
package ru.lanmeno.shtrafy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.menu.MenuItem;

/**
 * Side menu rows: title, count badge, arrow and the selection highlight. The DIVIDER item is drawn
 * as a separator line. The adapter works on the caller's own list, which the caller refills.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Background of the selected row: a grey veil that shows on a light and on a dark menu.
     */
    private static final int SELECTED_ROW_COLOR = 0x4D808080;

    private final int mResource;
    private final LayoutInflater mInflater;

    public MenuAdapter(Context context, int resource, List<MenuItem> items) {
        super(context, resource, items);
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, which lets unselectable items such as
        // the divider ignore taps.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isSelectable();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        final MenuItem item = getItem(position);
        final boolean isDivider = item.getId() == MenuItem.MenuItemIds.DIVIDER;
        view.findViewById(R.id.dividerView).setVisibility(isDivider ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.contentView).setVisibility(isDivider ? View.GONE : View.VISIBLE);
        // Set on every bind, so a recycled row loses an old highlight.
        view.setBackgroundColor(item.isSelected() ? SELECTED_ROW_COLOR : Color.TRANSPARENT);

        ((TextView) view.findViewById(R.id.titleTextView)).setText(item.getTitle());
        final TextView countTextView = (TextView) view.findViewById(R.id.countTextView);
        // The count is filled in even when hidden; isShowCount alone decides whether it appears.
        countTextView.setText(String.valueOf(item.getCount()));
        countTextView.setVisibility(item.isShowCount() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.arrowTextView).setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Selects only the item at this position and redraws the list.
     */
    public void setSelected(int position) {
        unselectAll();
        getItem(position).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Clears every selection flag; the caller redraws.
     */
    public void unselectAll() {
        // Walks every position through getItem, so it covers all items the adapter holds right
        // now.
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setSelected(false);
        }
    }
}
