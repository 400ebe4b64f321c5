/*
 * Shows the details of one paid fine passed in as an argument: pay date, state, fine date, amount,
 * protocol and code article. The article comes from the cached code table when possible, otherwise
 * from the fine's own text, and the article block is hidden when neither exists. A receipt button,
 * visible only for fines with a receipt, opens GetBillFragment for the same fine.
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
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.util.Utils;

/*
 * Fine info.
 */

public class PayedFineInfoFragment extends BaseFragment {

    /**
     * The fine is stored as a serializable argument that onCreateView requires. Back returns to
     * the PayedFinesFragment root.
     */
    public static PayedFineInfoFragment newInstance(Fine fine) {
        final PayedFineInfoFragment fragment = new PayedFineInfoFragment();
        final Bundle args = new Bundle();
        args.putSerializable(EXTRAS_KEY_FINE, fine);
        fragment.setArguments(args);
        fragment.setReturnToRootByBackButton(true);
        fragment.setRootFragmentName(PayedFinesFragment.class);
        fragment.setHasOptionsMenu(true);
        fragment.setHomeAsUpVisible(true);
        return fragment;
    }

    private static final String EXTRAS_KEY_FINE = "EXTRAS_KEY_FINE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payed_fine_info, container, false);
        getSherlockActivity().setTitle(R.string.title_fine_info);

        final Bundle args = getArguments();
        if (args == null || !args.containsKey(EXTRAS_KEY_FINE)) {
            throw new IllegalArgumentException(getClass().getSimpleName() +
                    ": Arguments not passed.");
        }
        final Fine fine = (Fine) args.getSerializable(EXTRAS_KEY_FINE);

        final TextView payDateTextView = (TextView) view.findViewById(R.id.payDateTextView);
        // The pay date may be null, in which case the field keeps its layout default. Both dates
        // are shown as two-digit day and month, then the four-digit year, separated by dots.
        if (fine.getPayDate() != null) {
            payDateTextView.setText(fine.getPayDate().toString("dd.MM.yyyy"));
        }

        final TextView stateTextView = (TextView) view.findViewById(R.id.stateTextView);
        stateTextView.setText(fine.getState().getNameResId());

        final TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        dateTextView.setText(fine.getDate().toString("dd.MM.yyyy"));

        final Button getBillButton = (Button) view.findViewById(R.id.getBillButton);
        // INVISIBLE keeps the button's space, so the layout does not shift between fines with and
        // without receipts. The listener is attached either way, but an invisible button gets no
        // clicks.
        getBillButton.setVisibility(fine.isHasReceipt() ? View.VISIBLE : View.INVISIBLE);
        getBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().switchContent(GetBillFragment.newInstance(fine));
            }
        });

        final TextView sumTextView = (TextView) view.findViewById(R.id.sumTextView);
        // The amount is formatted with Utils.DOUBLE_NUMBER_FORMAT and inserted into the
        // value_fine_price_rub template.
        sumTextView.setText(getString(R.string.value_fine_price_rub,
                Utils.DOUBLE_NUMBER_FORMAT.format(fine.getSum())));

        final TextView protocolTextView = (TextView) view.findViewById(R.id.protocolTextView);
        protocolTextView.setText(fine.getProtocol());

        final TextView koapLabelTextView = (TextView) view.findViewById(R.id.koapLabelTextView);
        final TextView koapTextView = (TextView) view.findViewById(R.id.koapTextView);
        final TextView articleTextView = (TextView) view.findViewById(R.id.articleTextView);
        // A positive article id is looked up in the cached code table and takes priority over the
        // free-text article. An id the table lacks (not loaded yet or outdated) falls back to it.
        final Map<Integer, Koap> map = StaticUpdatesTable.getInstance().getKoapResponseData();
        final Koap koap = fine.getArticleId() > 0 && map != null ? map.get(fine.getArticleId()) : null;
        if (koap != null) {
            // The value_koap template builds the code reference from the article number and part,
            // and the short description goes in the line below.
            koapTextView.setText(getString(R.string.value_koap, koap.getArticleNumber(), koap.getArticlePart()));
            articleTextView.setText(koap.getShortText());
        } else if (!TextUtils.isEmpty(fine.getArticle())) {
            // Free text goes into the code field with no short description. When there is no text
            // either, the label and both fields are hidden.
            koapTextView.setText(fine.getArticle());
            articleTextView.setVisibility(View.GONE);
        }else {
            koapLabelTextView.setVisibility(View.GONE);
            koapTextView.setVisibility(View.GONE);
            articleTextView.setVisibility(View.GONE);
        }

        return view;
    }
}
