/*
 * Backs an expandable list of requisites whose children are the fines in each requisite's getFines
 * list, read on every call. It keeps the caller's list itself, not a copy, and has no placeholder.
 * A requisite with no fines shows only its header, with zero children. The header count comes from
 * getChildrenCount, paired with the declined word for fines. The bill button gets its listener
 * once on inflation and its fine tag on every bind.
 */
package ru.lanmeno.shtrafy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.util.TextUtilsEx;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Requisites with their paid fines, which the caller set with {@link Requisite#setFines(List)}.
 * A fine with a receipt shows billButton, tagged with R.id.TAG_KEY_FINE, whose clicks go to the
 * listener given.
 */
public class PayedFinesExpandableAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final View.OnClickListener mListener;
    private final List<Requisite> mRequisites;

    public PayedFinesExpandableAdapter(Context context, View.OnClickListener listener, List<Requisite> requisites) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        // The caller's list is kept as is. After changing it, the caller must call
        // notifyDataSetChanged for the list to redraw.
        mRequisites = requisites;
    }

    @Override
    public int getGroupCount() {
        return mRequisites.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // getFines must be non-null for every requisite; an empty list gives no children.
        return getGroup(groupPosition).getFines().size();
    }

    @Override
    public Requisite getGroup(int groupPosition) {
        return mRequisites.get(groupPosition);
    }

    @Override
    public Fine getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getFines().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every paid fine row can be tapped.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.list_item_payed_fines_group, parent, false);
        final Requisite requisite = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.autoNumberTextView)).setText(requisite.getAutoNumberWithRegion());
        // Counts all fines in the group. For example, three paid fines give 3, with the word
        // matched to that number by getDeclensionOfNum.
        final int count = getChildrenCount(groupPosition);
        ((TextView) view.findViewById(R.id.finesCountTextView)).setText(mContext.getString(
                R.string.value_fines_count_with_sum, count, TextUtilsEx.getDeclensionOfNum(count,
                        mContext.getResources().getStringArray(R.array.declension_fines))));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_payed_fines_child, parent, false);
            view.findViewById(R.id.billButton).setOnClickListener(mListener);
        }
        final Fine fine = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.dateTextView)).setText(fine.getDate().toString("dd.MM.yyyy"));
        ((TextView) view.findViewById(R.id.sumTextView)).setText(mContext.getString(
                R.string.value_fine_price_rub, Utils.DOUBLE_NUMBER_FORMAT.format(fine.getSum())));
        final TextView payDateTextView = (TextView) view.findViewById(R.id.payDateTextView);
        // Text and visibility both follow getPayDate, so a recycled row with no pay date hides the
        // line instead of showing the last one.
        payDateTextView.setText(fine.getPayDate() == null ? null : mContext.getString(
                R.string.value_list_item_pay_date, fine.getPayDate().toString("dd.MM.yyyy")));
        payDateTextView.setVisibility(fine.getPayDate() == null ? View.GONE : View.VISIBLE);

        final View billButton = view.findViewById(R.id.billButton);
        billButton.setVisibility(fine.isHasReceipt() ? View.VISIBLE : View.GONE);
        // The tag is set even when the button is hidden, so the listener always finds the fine
        // this row shows.
        billButton.setTag(R.id.TAG_KEY_FINE, fine);
        return view;
    }
}
