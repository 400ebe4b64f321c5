/*
 * Builds one row per requisite: the plate with its region, a block of up to two document lines,
 * and the not-registered note. The registration line falls back from the short certificate to the
 * full one. The block hides when neither document is given.
 */
package ru.lanmeno.shtrafy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.Requisite;

/**
 * My autos rows: the plate with its region, the documents given, and a note on requisites saved
 * offline that the server does not know yet (id 0 or below).
 */
public class MyAutosAdapter extends ArrayAdapter<Requisite> {

    private final int mResource;
    private final LayoutInflater mInflater;

    public MyAutosAdapter(Context context, int resource, List<Requisite> requisites) {
        super(context, resource, requisites);
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        final Requisite requisite = getItem(position);
        ((TextView) view.findViewById(R.id.autoNumberTextView)).setText(requisite.getAutoNumberWithRegion());

        // The full registration certificate stands in for the short one when only it is given.
        final String registration = TextUtils.isEmpty(requisite.getRegistrationLicense())
                ? requisite.getRegistrationFullLicense() : requisite.getRegistrationLicense();
        // Collected in a list so the join puts a newline only between existing lines. For example,
        // a driver licence alone gives one line with no trailing break.
        final List<String> documents = new ArrayList<String>();
        if (!TextUtils.isEmpty(requisite.getDriverLicense())) {
            documents.add(getContext().getString(R.string.value_list_item_driver_license, requisite.getDriverLicense()));
        }
        if (!TextUtils.isEmpty(registration)) {
            documents.add(getContext().getString(R.string.value_list_item_registration, registration));
        }
        final TextView documentsTextView = (TextView) view.findViewById(R.id.documentsTextView);
        documentsTextView.setText(TextUtils.join("\n", documents));
        // Hidden for a requisite with no driver licence and no registration certificate of either
        // kind.
        documentsTextView.setVisibility(documents.isEmpty() ? View.GONE : View.VISIBLE);

        // Shown for an id of 0 or below, for example a requisite saved locally with id 0.
        view.findViewById(R.id.notRegisteredTextView)
                .setVisibility(requisite.getRequisiteId() <= 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
