/*
 * Backs an expandable list where each group is a requisite and each child is an unpaid fine, a
 * divider row or a placeholder. getChild drives the rest: getChildType sorts its result into
 * empty, divider or fine, getChildView dispatches on that type, and isChildSelectable lets only
 * fines through. Listeners are attached once, when a row is first inflated. The requisite and fine
 * tags are reset on every bind, so a recycled row reports the item it now shows. The groups are a
 * private copy, changed only by clear and addAll, and each of these notifies the list.
 */
package ru.lanmeno.shtrafy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.util.TextUtilsEx;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Requisites with their unpaid fines. The children of a group are
 * {@link Requisite#getNotPayedFinesWithDividers()}, read on every call, so fines set after
 * {@link #addAll(List)} show too; a requisite without unpaid fines gets one placeholder child,
 * for which {@link #getChild(int, int)} returns null. The buttons and headers carry the R.id.TAG_KEY_*
 * tags and report clicks to the listener given.
 */
public class CurrentFinesExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Type numbers must stay in 0..getChildTypeCount()-1 so the list hands back a recycled view of
     * the matching layout.
     */
    private static final int CHILD_TYPE_FINE = 0;
    private static final int CHILD_TYPE_DIVIDER = 1;
    private static final int CHILD_TYPE_EMPTY = 2;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final View.OnClickListener mListener;
    /**
     * A copy of the list passed in, so later changes to the caller's list do not alter the groups
     * without a notify.
     */
    private final List<Requisite> mRequisites;

    public CurrentFinesExpandableAdapter(Context context, View.OnClickListener listener, List<Requisite> requisites) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mRequisites = new ArrayList<Requisite>(requisites);
    }

    public void clear() {
        mRequisites.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<Requisite> requisites) {
        mRequisites.addAll(requisites);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mRequisites.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // At least one child per group. An empty fine list gives 1, the placeholder, while a list
        // of 4 entries (fines and dividers together) gives 4.
        return Math.max(1, getGroup(groupPosition).getNotPayedFinesWithDividers().size());
    }

    @Override
    public Requisite getGroup(int groupPosition) {
        return mRequisites.get(groupPosition);
    }

    /**
     * Null for the placeholder child of a requisite without unpaid fines.
     */
    @Override
    public Fine getChild(int groupPosition, int childPosition) {
        final List<Fine> fines = getGroup(groupPosition).getNotPayedFinesWithDividers();
        // Any position at or past the end maps to null instead of throwing. On an empty list,
        // position 0 is the placeholder.
        return childPosition < fines.size() ? fines.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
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

    /**
     * Only real fines open the fine screen; dividers and the placeholder have no fine data.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return getChildType(groupPosition, childPosition) == CHILD_TYPE_FINE;
    }

    @Override
    public int getChildTypeCount() {
        // Must equal the number of CHILD_TYPE_* values.
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // A null from getChild means the placeholder. Otherwise the fine's own divider flag
        // decides between divider and fine.
        final Fine fine = getChild(groupPosition, childPosition);
        if (fine == null) {
            return CHILD_TYPE_EMPTY;
        }
        return fine.isDivider() ? CHILD_TYPE_DIVIDER : CHILD_TYPE_FINE;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_current_fines_group, parent, false);
            // The listener is set only on first inflation, and recycled rows keep it.
            view.findViewById(R.id.checkFinesButton).setOnClickListener(mListener);
        }
        final Requisite requisite = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.autoNumberTextView)).setText(requisite.getAutoNumberWithRegion());
        final int count = requisite.getCurrentFinesCount();
        ((TextView) view.findViewById(R.id.finesCountTextView)).setText(mContext.getString(
                R.string.value_fines_count_with_sum, count, TextUtilsEx.getDeclensionOfNum(count,
                        mContext.getResources().getStringArray(R.array.declension_fines))));
        view.findViewById(R.id.expiredTextView).setVisibility(requisite.hasExpiredFines() ? View.VISIBLE : View.GONE);
        // Retagged on each bind because a recycled group row may have shown another requisite.
        view.findViewById(R.id.checkFinesButton).setTag(R.id.TAG_KEY_REQUISITE, requisite);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        final Requisite requisite = getGroup(groupPosition);
        final Fine fine = getChild(groupPosition, childPosition);
        // getChildType returns the same type here as when the list picked convertView, so the
        // recycled view matches the layout each branch expects.
        switch (getChildType(groupPosition, childPosition)) {
            case CHILD_TYPE_EMPTY:
                return getEmptyView(requisite, convertView, parent);
            case CHILD_TYPE_DIVIDER:
                return getDividerView(requisite, fine, convertView, parent);
            default:
                return getFineView(requisite, fine, convertView, parent);
        }
    }

    private View getEmptyView(Requisite requisite, View convertView, ViewGroup parent) {
        // A recycled view here always comes from an earlier empty-type row, so the cast to
        // TextView holds.
        final TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.list_item_current_fines_empty, parent, false));
        // Fines of a requisite the server does not know yet have never been checked.
        final boolean isChecked = requisite.isWasChecked() && requisite.getRequisiteId() > 0;
        // Only a requisite that was checked and has a positive id reads "no fines". For example,
        // id 0 with the checked flag set still reads "not checked".
        view.setText(isChecked ? R.string.label_list_item_no_fines : R.string.label_list_item_not_checked);
        return view;
    }

    private View getDividerView(Requisite requisite, Fine divider, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_current_fines_divider, parent, false);
            final View driverHeaderView = view.findViewById(R.id.driverHeaderView);
            // The header tags hold the ObtainedBy id, so the listener can tell which document kind
            // was tapped. The values never change per view, so they are set only once.
            driverHeaderView.setTag(R.id.TAG_KEY_OBTAINES_BY, Fine.ObtainedBy.DRIVER_LICENSE.getId());
            driverHeaderView.setOnClickListener(mListener);
            final View autoHeaderView = view.findViewById(R.id.autoHeaderView);
            autoHeaderView.setTag(R.id.TAG_KEY_OBTAINES_BY, Fine.ObtainedBy.AUTO_NUMBER.getId());
            autoHeaderView.setOnClickListener(mListener);
            view.findViewById(R.id.payAllButton).setOnClickListener(mListener);
        }
        final Fine.FinesDivider kind = divider.getDivider();
        // One divider layout serves three kinds. Exactly one section is made visible on each bind,
        // since a recycled view may have shown another kind.
        view.findViewById(R.id.driverHeaderView).setVisibility(kind == Fine.FinesDivider.DRIVER ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.autoHeaderView).setVisibility(kind == Fine.FinesDivider.AUTO ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sumView).setVisibility(kind == Fine.FinesDivider.SUM ? View.VISIBLE : View.GONE);
        if (kind == Fine.FinesDivider.SUM) {
            ((TextView) view.findViewById(R.id.finesSumTextView)).setText(TextUtilsEx.getFormattedFinesSum(mContext,
                    R.string.label_list_item_fines_to_pay, requisite.getPayableFinesCount(),
                    requisite.getPayableFinesSum(), true));
            // Only the sum divider carries the pay-all button, so only it gets the requisite tag.
            view.findViewById(R.id.payAllButton).setTag(R.id.TAG_KEY_REQUISITE, requisite);
        }
        return view;
    }

    private View getFineView(Requisite requisite, Fine fine, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_current_fines_child, parent, false);
            view.findViewById(R.id.payButton).setOnClickListener(mListener);
        }
        ((TextView) view.findViewById(R.id.dateTextView)).setText(fine.getDate().toString("dd.MM.yyyy"));
        ((TextView) view.findViewById(R.id.sumTextView)).setText(mContext.getString(
                R.string.value_fine_price_rub, Utils.DOUBLE_NUMBER_FORMAT.format(fine.getSum())));

        final TextView koapTextView = (TextView) view.findViewById(R.id.koapTextView);
        final String article = getArticle(fine);
        koapTextView.setText(article);
        // Hidden when the article text is empty or null, so no blank line is left in the row.
        koapTextView.setVisibility(TextUtils.isEmpty(article) ? View.GONE : View.VISIBLE);

        final TextView stateTextView = (TextView) view.findViewById(R.id.stateTextView);
        // Cleared when there is no state, or a recycled row would keep the previous fine's state
        // text.
        if (fine.getState() != null) {
            stateTextView.setText(fine.getState().getNameResId());
        } else {
            stateTextView.setText(null);
        }
        view.findViewById(R.id.expiredTextView).setVisibility(fine.isExpired() ? View.VISIBLE : View.GONE);

        final View payButton = view.findViewById(R.id.payButton);
        // Both tags are set even when the button is hidden; the listener reads the requisite and
        // the fine from it.
        payButton.setVisibility(fine.isPayable() ? View.VISIBLE : View.GONE);
        payButton.setTag(R.id.TAG_KEY_REQUISITE, requisite);
        payButton.setTag(R.id.TAG_KEY_FINE, fine);
        return view;
    }

    /**
     * The KoAP article and part when the cached table knows the fine's article, else the
     * fine's own article text (may be empty).
     */
    private String getArticle(Fine fine) {
        // An id of 0 or below skips the cached table. A missing table or an unknown id also falls
        // back to the fine's text; for example, article id 12 absent from the map returns
        // getArticle().
        if (fine.getArticleId() > 0) {
            final Map<Integer, Koap> koapMap = StaticUpdatesTable.getInstance().getKoapResponseData();
            final Koap koap = koapMap != null ? koapMap.get(fine.getArticleId()) : null;
            if (koap != null) {
                return mContext.getString(R.string.value_koap, koap.getArticleNumber(), koap.getArticlePart());
            }
        }
        return fine.getArticle();
    }
}
