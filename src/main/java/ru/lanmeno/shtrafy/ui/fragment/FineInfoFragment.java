/*
 * Shows one fine's details from a Requisite and a Fine passed as serialized arguments. The static
 * factory packs both into the argument bundle, and onCreateView unpacks them and fills the date,
 * sum, protocol and article fields. It shows the expired and pay buttons only when the fine
 * reports those states. Both buttons go to the single onClick: pay opens the payment screen with
 * the same two objects when the device is online, and expired shows a dialog with text from
 * VariablesTable. The article block reads the shared Koap map held by StaticUpdatesTable.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * This layout shows detailed info about {@link Fine} object.
 * It must be created with only {@link Fine} and {@link Requisite}
 * objects as an arguments. If not exception {@link IllegalArgumentException} will be thrown.
 *
 * After fragment successfully created, fills it with a fields from the arguments
 * and sets onClickListeners.
 *
 */
public class FineInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys that onCreateView checks and reads, so newInstance is the way to create this
     * fragment with its data.
     */
    private static final String EXTRAS_KEY_REQUISITE = "EXTRAS_KEY_REQUISITE";
    private static final String EXTRAS_KEY_FINE = "EXTRAS_KEY_FINE";

    /**
     * Set in onCreateView from the arguments and reused by onClick to build the payment screen;
     * null until the view has been created.
     */
    private Requisite mRequisite;
    private Fine mFine;

    public static FineInfoFragment newInstance(Requisite requisite, Fine fine) {
        FineInfoFragment f = new FineInfoFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRAS_KEY_REQUISITE, requisite);
        args.putSerializable(EXTRAS_KEY_FINE, fine);
        f.setArguments(args);

        // Marks CurrentFinesFragment as the root for back navigation and requests a return to it
        // by the back button; BaseFragment acts on both flags.
        f.setReturnToRootByBackButton(true);
        f.setRootFragmentName(CurrentFinesFragment.class);
        
        f.setHasOptionsMenu(true);
        f.setHomeAsUpVisible(true);

        return f;
    }

    //********************************************************************************
    //*******************************Lifecycle****************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fine_info, container, false);

        getSherlockActivity().setTitle(R.string.title_fine_info);

        Bundle args = getArguments();
        // Arguments are checked here at view creation, not in the factory, so a fragment built
        // without newInstance fails only when it is first shown.
        if(args == null || !args.containsKey(EXTRAS_KEY_REQUISITE) || !args.containsKey(EXTRAS_KEY_FINE)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + ": Arguments not passed.");
        }
        mRequisite = (Requisite)args.getSerializable(EXTRAS_KEY_REQUISITE);
        mFine = (Fine)args.getSerializable(EXTRAS_KEY_FINE);

        TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
        // Day and month are zero-padded to two digits and the year has four, separated by dots.
        dateTextView.setText(mFine.getDate().toString("dd.MM.yyyy"));

        Button expiredButton = (Button)view.findViewById(R.id.expiredButton);
        // The listener is attached only when the button is visible, so onClick gets expiredButton
        // only for an expired fine.
        if(mFine.isExpired()) {
            expiredButton.setVisibility(View.VISIBLE);
            expiredButton.setOnClickListener(this);
        } else {
            expiredButton.setVisibility(View.GONE);
        }

        TextView sumTextView = (TextView)view.findViewById(R.id.sumTextView);
        // The sum is formatted by the shared Utils.DOUBLE_NUMBER_FORMAT and then inserted into the
        // roubles string resource.
        sumTextView.setText(getString(R.string.value_fine_price_rub,
                Utils.DOUBLE_NUMBER_FORMAT.format(mFine.getSum())));

        TextView protocolTextView = (TextView)view.findViewById(R.id.protocolTextView);
        protocolTextView.setText(mFine.getProtocol());

        TextView koapLabelTextView = (TextView)view.findViewById(R.id.koapLabelTextView);
        TextView koapTextView = (TextView)view.findViewById(R.id.koapTextView);
        TextView articleTextView = (TextView)view.findViewById(R.id.articleTextView);

        // Three cases. A positive article id found in the cached Koap table is shown as article
        // number, part and short text. Otherwise a free-text article replaces the number and the
        // short text is hidden. With neither, the label and both fields are hidden.
        Map<Integer, Koap> koapResponseData = StaticUpdatesTable.getInstance()
                .getKoapResponseData();
        // An id of zero or below skips the lookup, and a map that is not loaded (null) gives no
        // koap, so the code falls to the free-text or hidden case.
        Koap koap = mFine.getArticleId() > 0 && koapResponseData != null
                ? koapResponseData.get(mFine.getArticleId()) : null;
        if(koap != null) {
            koapTextView.setText(getString(R.string.value_koap,
                    koap.getArticleNumber(), koap.getArticlePart()));
            articleTextView.setText(koap.getShortText());
        } else if(!TextUtils.isEmpty(mFine.getArticle())) {
            koapTextView.setText(mFine.getArticle());

            // The label and koapTextView stay visible here; only the short-text line is hidden,
            // because free text has no short text.
            articleTextView.setVisibility(View.GONE);
        } else {
            koapLabelTextView.setVisibility(View.GONE);
            koapTextView.setVisibility(View.GONE);
            articleTextView.setVisibility(View.GONE);
        }

        Button payButton = (Button)view.findViewById(R.id.payButton);
        if(mFine.isPayable()) {
            payButton.setVisibility(View.VISIBLE);
            payButton.setOnClickListener(this);
        } else {
            payButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.payButton:
                // Paying needs the network, so when offline the user gets a warning dialog and
                // stays on this screen.
                if(!Utils.isOnline(getActivity())) {
                    showErrorDialog(getString(R.string.message_warning_offline));
                } else {
                    // The payment screen gets the same requisite and fine objects that were read
                    // from the arguments.
                    getBaseActivity().switchContent(PayFineFragment.newInstance(mRequisite, mFine));
                }
                break;
            case R.id.expiredButton:
                showMessageDialog(getString(R.string.title_fine_expired),
                        VariablesTable.getInstance().getFineExpiredText());
                break;
            default:
                // Reached only if some other view uses this fragment as its click listener; in
                // this file only the two buttons do.
                Logger.warn(this, "Unknow biew id: " + view.getId());
                break;
        }
    }

    @Override
    public String getFragmentFlurryName() {
        // Screen name for tracking, taken from string resources.
        return getString(R.string.flurry_tag_fine_information);
    }
}
