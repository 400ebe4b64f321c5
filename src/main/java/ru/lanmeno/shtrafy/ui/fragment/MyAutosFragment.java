/*
 * Lists the saved requisites from DBHelper, read once each time the view is created, with an
 * empty-state view and a footer button that opens the check fines screen. Tapping a row with a
 * requisite id of 0 or less opens check fines prefilled with that requisite; any other row opens
 * its auto info screen.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.MyAutosAdapter;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Requisite;

/**
 * My autos fragment.
 */
public class MyAutosFragment extends BaseFragment {

    /**
     * Creates a new instance of this fragment
     *
     * @return Instance of MyAutosFragment
     */
    public static MyAutosFragment newInstance() {
        // Not retained across configuration changes, unlike LoginFragment and MenuFragment.
        MyAutosFragment f = new MyAutosFragment();
        f.setFragmentId(FragmentId.MY_AUTOS);
        f.setRootFragment(true);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_autos, container, false);

        // Update actionbar title
        getSherlockActivity().setTitle(R.string.title_my_autos);

        // Get autos
        List<Requisite> autos = DBHelper.getInstance().getRequisites();

        final MyAutosAdapter adapter = new MyAutosAdapter(getActivity(), R.layout.list_item_auto_view, autos);

        // Add list view footer
        View footerView = inflater.inflate(R.layout.list_item_my_autos_footer, null);
        // The footer button opens check fines with no requisite, so a new auto can be entered.
        footerView.findViewById(R.id.addAutoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().switchContent(CheckFinesFragment.newInstance());
            }
        });

        ListView myAutosLIstView = (ListView) view.findViewById(R.id.myAutosListView);
        // The footer is added before setAdapter, because older Android versions reject
        // addFooterView once an adapter is set.
        myAutosLIstView.addFooterView(footerView);
        myAutosLIstView.setAdapter(adapter);
        myAutosLIstView.setEmptyView(view.findViewById(R.id.emptyListView));
        myAutosLIstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Requisite requisite = (Requisite) adapter.getItem(position);

                // Switch content
                if (requisite.getRequisiteId() <= 0) {
                    // No requisite -> open check fines fragment
                    getBaseActivity().switchContent(CheckFinesFragment.newInstance(requisite));
                } else {
                    // Requisite exists -> open auto info fragment
                    getBaseActivity().switchContent(AutoInfoFragment.newInstance(requisite));
                }
            }
        });

        return view;
    }

    @Override
    public String getFragmentFlurryName() {
        return getString(R.string.flurry_tag_my_cars);
    }
}
