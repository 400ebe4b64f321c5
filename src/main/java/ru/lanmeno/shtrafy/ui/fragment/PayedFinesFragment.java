/*
 * Lists paid fines grouped by requisite in an expandable list. Each requisite returned as having
 * paid fines gets its paid fines attached from DBHelper before the adapter is built. Only one
 * group stays expanded at a time. Tapping a fine opens PayedFineInfoFragment. The adapter receives
 * this fragment as its click listener, and onClick opens GetBillFragment for the receipt button
 * when the device is online.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.PayedFinesExpandableAdapter;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/*
 * Оплаченные штрафы.
 */

public class PayedFinesFragment extends BaseFragment implements View.OnClickListener {

    public static PayedFinesFragment newInstance() {
        final PayedFinesFragment fragment = new PayedFinesFragment();
        fragment.setFragmentId(FragmentId.PAYED_FINES);
        // Registered as a root fragment under FragmentId.PAYED_FINES, which detail screens return
        // to on back.
        fragment.setRootFragment(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payed_fines, container, false);
        getSherlockActivity().setTitle(R.string.title_payed_fines);

        final List<Requisite> requisites = DBHelper.getInstance().getRequisitesWithPayedFines();
        // One database query per requisite fills its fines before the adapter exists, so the
        // adapter sees complete groups from the start.
        for (final Requisite requisite : requisites) {
            final List<Fine> finesList = DBHelper.getInstance().getPayedFines(requisite.getRequisiteId());
            requisite.setFines(finesList);
        }

        final PayedFinesExpandableAdapter adapter = new PayedFinesExpandableAdapter(
                getActivity(), this, requisites);

        final ExpandableListView payedFinesExpandableListView =
                (ExpandableListView) view.findViewById(R.id.payedFinesExpandableListView);
        // The empty view replaces the list when the adapter reports no groups.
        payedFinesExpandableListView.setEmptyView(view.findViewById(R.id.emptyListView));
        payedFinesExpandableListView.setAdapter(adapter);
        payedFinesExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses every group except the one just expanded. For example, with 3 groups,
                // expanding group 1 collapses groups 0 and 2.
                final int len = adapter.getGroupCount();
                for (int i = 0; i < len; i++) {
                    if (i != groupPosition) {
                        payedFinesExpandableListView.collapseGroup(i);
                    }
                }
            }
        });

        payedFinesExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final Fine fine = adapter.getChild(groupPosition, childPosition);
                // Returning true marks the click as handled. A null child returns false and leaves
                // the click to default handling.
                if (fine != null) {
                    getBaseActivity().switchContent(PayedFineInfoFragment.newInstance(fine));
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.billButton:
                // The receipt screen is opened only when online. Offline, a warning is shown and
                // navigation stays put.
                if (!Utils.isOnline(getActivity())) {
                    showErrorDialog(getString(R.string.message_warning_offline));
                } else {
                    // The fine is read from the view's R.id.TAG_KEY_FINE tag. A button without
                    // that tag does nothing.
                    final Fine fine = (Fine) v.getTag(R.id.TAG_KEY_FINE);
                    if (fine != null)
                        getBaseActivity().switchContent(GetBillFragment.newInstance(fine));
                }
                break;

            default:
                // Clicks from unexpected views are only logged, not acted on.
                Logger.warn(this, "Unknow view id: " + v.getId());
        }
    }

    @Override
    public String getFragmentFlurryName() {
        return getString(R.string.flurry_tag_paid_fines_list);
    }

}
