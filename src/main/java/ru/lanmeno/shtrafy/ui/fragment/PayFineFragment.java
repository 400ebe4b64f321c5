/*
 * Builds a payment order on the server from a requisite and a list of fine ids, shows its cost
 * breakdown, collects any extra fields the server asks for, confirms the order and then hands over
 * to the payment screen. onCreateView reads the arguments, wires the views and sends the
 * order-create request. Its listener stores the response and calls updateUI, which may start a TAT
 * OKATO list request. The pay button runs checkInputValues, which validates the visible fields and
 * sends the confirm request; on success the content switches to PayFragment. Failed requests open
 * dialogs whose ids route the button clicks back through onPositiveButtonClick and
 * onNegativeButtonClick.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.FinesAdapter;
import ru.lanmeno.shtrafy.datatable.APIErrorsTable;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Oferta;
import ru.lanmeno.shtrafy.model.Order;
import ru.lanmeno.shtrafy.model.Product;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.TatOkato;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.model.network.response.order.OrderConfirmResponseData;
import ru.lanmeno.shtrafy.model.network.response.order.OrderCreateWithFinesResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.TatOkatoRequest;
import ru.lanmeno.shtrafy.network.api.order.OrderConfirmRequest;
import ru.lanmeno.shtrafy.network.api.order.OrderCreateWithFinesRequest;
import ru.lanmeno.shtrafy.ui.activity.OfertaActivity;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.ui.view.ExpandablePanel;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;
import ru.lanmeno.shtrafy.util.TextUtilsEx;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Implements OnDialogListener so that the retry and error dialogs it opens report their button
 * clicks back to it, keyed by the dialog ids below.
 */
public class PayFineFragment extends BaseFragment implements OnDialogListener {

    // Dialog identifiers.
    protected static final int DIALOG_ID_ORDER_CREATE_WITH_FINES_RETRY = 100;
    /**
     * Shown when the server answers with an APIServerError. Both of its buttons pop the back
     * stack, unlike the retry dialog, whose positive button resends the create request.
     */
    protected static final int DIALOG_ID_ORDER_CREATE_WITH_FINES_ERROR = 101;
    /**
     * Positive click resends only the TAT OKATO list request and leaves the created order in
     * place; negative click leaves the screen.
     */
    private static final int DIALOG_ID_TAT_OKATO_REQUEST = 102;

    // Fragment arguments keys.
    private static final String EXTRAS_KEY_REQUISITE = "EXTRAS_KEY_REQUISITE";
    /**
     * The value is stored as an Integer ArrayList, which newInstance puts and onCreateView reads
     * back with the matching Bundle calls.
     */
    private static final String EXTRAS_KEY_FINES_ID = "EXTRAS_KEY_FINES_ID";

    // Request tag.
    private static final Object REQUEST_TAG = new Object();

    // UI components.
    private ExpandablePanel mFailedFinesExpandablePanel;
    private TextView mFailedFinesDescTextView;
    private ListView mFailedFinesListView;
    private TextView mFinesCountTextView;
    private TextView mFinesSumTextView;
    private TextView mFinesFeeTextView;
    private TextView mFinesTotalSumTextView;
    /**
     * Container of the FIO input. checkInputValues uses its visibility, set in updateUI, to decide
     * whether FIO is validated and sent.
     */
    private View mFioView;
    private EditText mFioEditText;
    /**
     * Its visibility decides whether a TAT OKATO selection is required. Only the TAT OKATO
     * listener makes it visible; updateUI hides it when the field is not required.
     */
    private View mTatOkatoView;
    private IcsSpinner mTatOkatoIcsSpinner;
    private TextView mOfertaTextView;
    private Button mPayButton;

    // Arguments.
    private Requisite mRequisite;
    /**
     * Sent unchanged in every order-create request, including each retry.
     */
    private List<Integer> mFinesId;

    // Response.
    private OrderCreateWithFinesResponseData mOrderCreateWithFinesResponseData;

    /**
     * Create new instance of {@link PayFineFragment} with predefined {@link Requisite} details.
     *
     * @param requisite Predefined {@link Requisite}.
     * @param fine      Fine for therefore requisite has been created.
     * @return New instance of {@link PayFineFragment}.
     * @see Fine#getFineId()
     * @see Requisite
     */
    public static PayFineFragment newInstance(Requisite requisite, Fine fine) {
        // Wraps the single fine id in a one-element list and delegates, so both factories produce
        // the same argument layout.
        ArrayList<Integer> finesId = new ArrayList<Integer>(1);
        finesId.add(fine.getFineId());
        return newInstance(requisite, finesId);
    }

    /**
     * Create new instance of {@link PayFineFragment} with predefined {@link Requisite} details.
     *
     * @param requisite Predefined {@link Requisite}.
     * @param finesId   Array of unique identifiers of fines by which was created predefined
     *                  {@link Requisite} details.
     * @return New instance of {@link PayFineFragment}.
     * @see Fine#getFineId()
     * @see Requisite
     */
    public static PayFineFragment newInstance(Requisite requisite, ArrayList<Integer> finesId) {
        PayFineFragment result = new PayFineFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRAS_KEY_REQUISITE, requisite);
        args.putIntegerArrayList(EXTRAS_KEY_FINES_ID, finesId);
        result.setArguments(args);
        result.setReturnToRootByBackButton(true);
        result.setRootFragmentName(CurrentFinesFragment.class);
        result.setHasOptionsMenu(true);
        result.setHomeAsUpVisible(true);
        // The retained instance keeps its fields across activity recreation, but onCreateView
        // still runs again and sends a new create request.
        result.setRetainInstance(true);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_fine, container, false);

        getSherlockActivity().setTitle(R.string.title_fine_pay);

        // Parse arguments.
        Bundle arguments = getArguments();
        // Both keys must be present, otherwise no request could be built. Only key presence is
        // checked, so a key mapped to null still passes.
        if (arguments == null || !arguments.containsKey(EXTRAS_KEY_REQUISITE) ||
                !arguments.containsKey(EXTRAS_KEY_FINES_ID)) {
            throw new IllegalArgumentException(getClass().getSimpleName()
                    + ": Arguments not passed.");
        }
        mRequisite = (Requisite) arguments.getSerializable(EXTRAS_KEY_REQUISITE);
        mFinesId = arguments.getIntegerArrayList(EXTRAS_KEY_FINES_ID);

        // UI components.
        mFailedFinesExpandablePanel = (ExpandablePanel) rootView.findViewById(R.id.failedFinesExpandablePanel);
        // Stays hidden until a create response lists fines that failed the check.
        mFailedFinesExpandablePanel.setVisibility(View.GONE); // Default value.
        mFailedFinesDescTextView = (TextView) rootView.findViewById(R.id.failedFinesDescTextView);
        mFailedFinesListView = (ListView) rootView.findViewById(R.id.failedFinesListView);
        mFinesCountTextView = (TextView) rootView.findViewById(R.id.finesCountTextView);
        mFinesSumTextView = (TextView) rootView.findViewById(R.id.finesSumTextView);
        mFinesFeeTextView = (TextView) rootView.findViewById(R.id.finesFeeTextView);
        mFinesTotalSumTextView = (TextView) rootView.findViewById(R.id.finesTotalSumTextView);
        mFioView = rootView.findViewById(R.id.fioView);
        mFioEditText = (EditText) rootView.findViewById(R.id.fioEditText);
        // Any edit restores the normal background, clearing the error look that checkInputValues
        // sets on invalid FIO.
        mFioEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Update state.
                mFioEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });
        mTatOkatoView = rootView.findViewById(R.id.tatOkatoView);
        mTatOkatoIcsSpinner = (IcsSpinner) rootView.findViewById(R.id.tatOkatoIcsSpinner);
        mOfertaTextView = (TextView) rootView.findViewById(R.id.ofertaTextView);
        mPayButton = (Button) rootView.findViewById(R.id.payButton);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInputValues();
            }
        });

        // The pay button has no effect until this request succeeds, because checkInputValues
        // returns while the response field is still null.
        sendOrderCreateWithFinesRequest();

        return rootView;
    }

    /**
     * Update UI.
     */
    protected void updateUI() {
        // A null or empty list of failed fines hides the panel. Otherwise the server's explanation
        // text is shown, and the failed fine ids are resolved to Fine rows through DBHelper.
        if (mOrderCreateWithFinesResponseData.getCheckFailedFines() == null ||
                mOrderCreateWithFinesResponseData.getCheckFailedFines().isEmpty()) {
            mFailedFinesExpandablePanel.setVisibility(View.GONE);
        } else {
            mFailedFinesExpandablePanel.setVisibility(View.VISIBLE);

            mFailedFinesDescTextView.setText(mOrderCreateWithFinesResponseData.getCheckFailedText());
            List<Fine> fines = DBHelper.getInstance().getFinesByFineId(mOrderCreateWithFinesResponseData.getCheckFailedFines());

            FinesAdapter finesAdapter = new FinesAdapter(getActivity(), R.layout.list_item_simple_fine_view, fines);
            mFailedFinesListView.setAdapter(finesAdapter);
            Utils.setListViewHeightBasedOnChildren(mFailedFinesListView);
        }

        Order order = mOrderCreateWithFinesResponseData.getOrder();
        // The count comes from the products in the server's order, not from the number of
        // requested ids. The declension helper picks the word form from the string array for that
        // number.
        int finesCount = order.getProducts().size();
        String finesDeclension = TextUtilsEx.getDeclensionOfNum(finesCount,
                getResources().getStringArray(R.array.declension_fines));
        mFinesCountTextView.setText(String.format("%d %s", finesCount, finesDeclension));
        // The three amounts map as follows: getCost is shown as the fines sum, getFee as the fee,
        // and getPrice as the total.
        double finesSum = order.getCost();
        mFinesSumTextView.setText(TextUtilsEx.getFormattedCost(getActivity(), finesSum));
        double finesFee = order.getFee();
        mFinesFeeTextView.setText(TextUtilsEx.getFormattedCost(getActivity(), finesFee));
        double finesTotalSum = order.getPrice();
        mFinesTotalSumTextView.setText(TextUtilsEx.getFormattedCost(getActivity(), finesTotalSum));

        // Required fields arrive as ids. The FIO section is shown only when the FIO id is among
        // them.
        if (mOrderCreateWithFinesResponseData.getRequiredFields()
                .contains(OrderCreateWithFinesResponseData.RequiredFields.FIO.getId())) {
            mFioView.setVisibility(View.VISIBLE);
        } else {
            mFioView.setVisibility(View.GONE);
        }

        if (mOrderCreateWithFinesResponseData.getRequiredFields()
                .contains(OrderCreateWithFinesResponseData.RequiredFields.TAT_OKATO.getId())) {
            // The TAT OKATO section is not made visible here; it appears only once the list
            // arrives, so a selection is demanded only after that.
            sendTatOkatoRequest();
            // Spinner will be updated in mTatOkatoRequestListener.
        } else {
            mTatOkatoView.setVisibility(View.GONE);
        }

        // The offer is looked up locally by the id from the response. If it is not found, the text
        // is hidden and gets no click handler.
        final Oferta oferta = StaticUpdatesTable.getInstance().getOferta(
                mOrderCreateWithFinesResponseData.getOfertaId());
        if (oferta != null) {
            // The confirmation sentence is followed by the underlined title, rendered as HTML.
            // Tapping anywhere on the text opens OfertaActivity for this offer.
            String text = String.format("%s <u>%s</u>", oferta.getConfirmation(),
                    oferta.getConfirmationTitle());
            mOfertaTextView.setText(Html.fromHtml(text));
            mOfertaTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfertaActivity.startActivity(getActivity(), oferta);
                }
            });
        } else {
            mOfertaTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Check input values – personal data and selected TAT OKATO.
     */
    private void checkInputValues() {
        // Nothing to confirm while the order has not been created: still loading, or it failed.
        if (mOrderCreateWithFinesResponseData == null) {
            return;
        }

        // Holds at most two entries, "fio" and "tat_okato", and only for the sections that are
        // visible.
        Map<String, String> fields = new HashMap<String, String>(2);

        // Read and trimmed even when the section is hidden, but checked and sent only when it is
        // visible.
        String fio = mFioEditText.getText().toString().trim();
        if (mFioView.getVisibility() == View.VISIBLE) {
            // Empty input or input that fails PATTERN_FIO turns the field red, shows an error and
            // stops, so no confirm request is sent.
            if (TextUtils.isEmpty(fio) || !Constants.PATTERN_FIO.matcher(fio).matches()) {
                mFioEditText.setBackgroundResource(R.drawable.input_light_error);
                showErrorDialog(getString(R.string.message_error_incorrect_fio));
                return;
            }
            fields.put("fio", fio);
        }

        // Null when the spinner has no adapter or nothing is selected.
        TatOkato tatOkato = (TatOkato) mTatOkatoIcsSpinner.getSelectedItem();
        if (mTatOkatoView.getVisibility() == View.VISIBLE) {
            if (tatOkato == null) {
                showErrorDialog(getString(R.string.message_error_enter_data));
                return;
            }
            // The request sends the item's okato code, not its display name.
            fields.put("tat_okato", tatOkato.getOkato());
        }

        // The order id comes from the create response. If neither section is visible, the fields
        // map goes out empty.
        int orderId = mOrderCreateWithFinesResponseData.getOrder().getOrderId();
        sendOrderConfirmRequest(orderId, fields);
    }

    // *********************************************************************************************
    // Requests.
    // *********************************************************************************************

    private RequestListener<OrderCreateWithFinesResponseData> mOrderCreateWithFinesRequestListener
            = new RequestListener<OrderCreateWithFinesResponseData>() {
        @Override
        public void onResponse(OrderCreateWithFinesResponseData response) {
            // Stored before updateUI, because both updateUI and later checkInputValues read this
            // field.
            mOrderCreateWithFinesResponseData = response;
            updateUI();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // An APIServerError gets an error dialog with a fixed message. Any other Volley error
            // gets a retry dialog with the localized text from APIErrorsTable.
            if (volleyError instanceof APIServerError) {
                showErrorDialog(DIALOG_ID_ORDER_CREATE_WITH_FINES_ERROR,
                        getString(R.string.message_error_unknown_fines),
                        PayFineFragment.this);
            } else {
                showRetryDialog(DIALOG_ID_ORDER_CREATE_WITH_FINES_RETRY,
                        APIErrorsTable.getLocalizedErrorMessage(volleyError),
                        PayFineFragment.this);
            }
        }

        @Override
        public void onRequestCanceled() {
            // A cancelled request is treated as offline and offers a retry.
            showRetryDialog(DIALOG_ID_ORDER_CREATE_WITH_FINES_RETRY,
                    getString(R.string.message_warning_offline),
                    PayFineFragment.this);
        }
    };

    private void sendOrderCreateWithFinesRequest() {
        OrderCreateWithFinesRequest request = new OrderCreateWithFinesRequest(mFinesId,
                mOrderCreateWithFinesRequestListener);
        request.setTag(REQUEST_TAG);
        RequestManager.execute(request);
    }

    // ********************

    private RequestListener<OrderConfirmResponseData> mOrderConfirmRequestListener
            = new RequestListener<OrderConfirmResponseData>() {
        // Replaces the content with PayFragment, passing the requisite, the create response, this
        // confirm response and the FINE product type.
        @Override
        public void onResponse(OrderConfirmResponseData response) {
            // Order confirmed, open the payment screen.
            getBaseActivity().switchContent(PayFragment.newInstance(mRequisite,
                    mOrderCreateWithFinesResponseData, response, Product.ProductType.FINE));
        }
    };

    private void sendOrderConfirmRequest(int orderId, Map<String, String> fields) {
        OrderConfirmRequest request = new OrderConfirmRequest(orderId, fields,
                mOrderConfirmRequestListener);
        request.setTag(REQUEST_TAG);
        RequestManager.execute(request);
    }

    // ********************

    private final RequestListener<List<TatOkato>> mTatOkatoRequestListener = new RequestListener<List<TatOkato>>() {
        @Override
        public void onResponse(List<TatOkato> response) {
            // Made visible only here, so checkInputValues starts requiring a selection once the
            // list has loaded.
            mTatOkatoView.setVisibility(View.VISIBLE);

            // The collapsed spinner and its dropdown rows use different item layouts.
            ArrayAdapter<TatOkato> adapter = new ArrayAdapter<TatOkato>(getActivity(), R.layout.spinner_item_tat_okato, response);
            adapter.setDropDownViewResource(R.layout.spinner_item_popup_tat_okato);
            mTatOkatoIcsSpinner.setAdapter(adapter);

            // Update spinner.
            for (int i = 0; i < response.size(); i++) {
                TatOkato tatOkato = response.get(i);
                // Null entries are skipped. The first item whose name matches the default string,
                // ignoring case, is selected; if none matches, the spinner keeps its initial
                // selection.
                if (tatOkato != null
                        && tatOkato.getName().equalsIgnoreCase(getString(R.string.value_default_tat_okato))) {
                    mTatOkatoIcsSpinner.setSelection(i);
                    break;
                }
            }
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // Server errors and cancellation both lead to the same retry dialog, whose positive
            // button calls sendTatOkatoRequest again.
            showRetryDialog(DIALOG_ID_TAT_OKATO_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError), PayFineFragment.this);
        }

        @Override
        public void onRequestCanceled() {
            showRetryDialog(DIALOG_ID_TAT_OKATO_REQUEST, getString(R.string.message_warning_offline), PayFineFragment.this);
        }
    };

    private void sendTatOkatoRequest() {
        TatOkatoRequest request = new TatOkatoRequest(mTatOkatoRequestListener);
        request.setTag(REQUEST_TAG);
        RequestManager.execute(request);
    }

    @Override
    public void onPositiveButtonClick(int dialogId) {
        // Retry dialogs resend their own request. The error dialog has nothing to retry and leaves
        // the screen instead.
        switch (dialogId) {
            case DIALOG_ID_ORDER_CREATE_WITH_FINES_RETRY:
                sendOrderCreateWithFinesRequest();
                break;
            case DIALOG_ID_ORDER_CREATE_WITH_FINES_ERROR:
                getBaseActivity().popBackStack();
                break;
            case DIALOG_ID_TAT_OKATO_REQUEST:
                sendTatOkatoRequest();
                break;
            default:
                // Unknown ids are only logged, and the click is otherwise ignored.
                Logger.warn(this, "Unknow dialog id: " + dialogId);
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        // Declining any of the three dialogs leaves this screen, since the order cannot go on
        // without that data.
        switch (dialogId) {
            case DIALOG_ID_ORDER_CREATE_WITH_FINES_RETRY:
            case DIALOG_ID_ORDER_CREATE_WITH_FINES_ERROR:
            case DIALOG_ID_TAT_OKATO_REQUEST:
                getBaseActivity().popBackStack();
                break;
            default:
                Logger.warn(this, "Unknow dialog id: " + dialogId);
                break;
        }
    }

    @Override
    public String getFragmentFlurryName() {
        // The analytics tag name comes from a string resource.
        return getString(R.string.flurry_tag_confirm_payment);
    }
}
