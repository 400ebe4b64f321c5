/*
 * Draws each fine as its date in dd.MM.yyyy form and its sum formatted as rubles, reusing recycled
 * rows of the layout id passed in.
 */
package ru.lanmeno.shtrafy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Read-only fine rows (date and sum), for lists sized by Utils.setListViewHeightBasedOnChildren.
 */
public class FinesAdapter extends ArrayAdapter<Fine> {

    private final int mResource;
    private final LayoutInflater mInflater;

    public FinesAdapter(Context context, int resource, List<Fine> fines) {
        super(context, resource, fines);
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the same layout id, so any recycled view fits. That layout must contain
        // dateTextView and sumTextView.
        final View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        // The date is formatted without a null check, so every fine in this list needs a date.
        final Fine fine = getItem(position);
        ((TextView) view.findViewById(R.id.dateTextView)).setText(fine.getDate().toString("dd.MM.yyyy"));
        ((TextView) view.findViewById(R.id.sumTextView)).setText(getContext().getString(
                R.string.value_fine_price_rub, Utils.DOUBLE_NUMBER_FORMAT.format(fine.getSum())));
        return view;
    }
}
