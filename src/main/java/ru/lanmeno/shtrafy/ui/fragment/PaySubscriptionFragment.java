/*
 * Creates an order for one or more subscriptions, shows its count, cost and price, asks for
 * whatever extra fields the server requires, and confirms the order before handing over to
 * PayFragment for payment. onCreateView reads the requisite and subscription ids from arguments,
 * binds the views and sends the create request at once; its answer is stored and drives updateUI.
 * updateUI shows the fio field and fetches the TatOkato list only when the order's required fields
 * name them. The pay button validates the visible fields and sends them with the confirm request,
 * whose answer switches to PayFragment with product type SUBSCRIPPTION. Failed or cancelled
 * requests raise dialogs that resend the request or pop back.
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
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.APIErrorsTable;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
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
import ru.lanmeno.shtrafy.network.api.order.OrderCreateWithSubscriptionsRequest;
import ru.lanmeno.shtrafy.ui.activity.OfertaActivity;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;
import ru.lanmeno.shtrafy.util.TextUtilsEx;

public class PaySubscriptionFragment extends BaseFragment implements OnDialogListener {
    //***********************************************************************************//
    //
    // CONSTANTS
    //
    //***********************************************************************************//

    private static final String EXTRAS_KEY_REQUISITE = "EXTRAS_KEY_REQUISITE";
    /**
     * The ids travel as an Integer ArrayList, which is why the list overload of newInstance takes
     * ArrayList rather than List.
     */
    private static final String EXTRAS_KEY_SUBSCRIPTIONS_ID = "EXTRAS_KEY_SUBSCRIPTIONS_ID";

    /**
     * One static tag shared by the create, confirm and TatOkato requests of every instance.
     */
    private static final Object REQUEST_TAG = new Object();

    /**
     * ERROR pops back on either button; RETRY resends the create request on positive; the TatOkato
     * id resends the list request on positive; negative pops back for all three.
     */
    protected static final int DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_ERROR = 100;
    protected static final int DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_RETRY = 101;
    private static final int DIALOG_ID_TAT_OKATO_REQUEST = 102;

    //***********************************************************************************//
    //
    // VARIABLES
    //
    //***********************************************************************************//

    private OrderCreateWithFinesResponseData mOrderCreateWithSubscriptionsResponseData;

    /**
     * Filled by updateUI once the create response arrives.
     */
    private TextView mSubscriptionsCountTextView;
    private TextView mSubscriptionsSumTextView;
    private TextView mSubscriptionsTotalSumTextView;

    /**
     * Wraps the fio input and is shown only when the order requires fio; checkInputValues reads
     * its visibility to decide whether to validate it.
     */
    private View mFioView;
    private EditText mFioEditText;

    /**
     * Made visible only after the TatOkato list has loaded; its visibility likewise decides
     * whether a selection is required.
     */
    private View mTatOkatoView;
    private IcsSpinner mTatOkatoIcsSpinner;

    private TextView mOfertaTextView;

    private Button mPayButton;

    /**
     * Set from arguments in onCreateView and sent as-is with each create request.
     */
    private List<Integer> mSubscriptionsId;
    private Requisite mRequisite;

    //***********************************************************************************//
    //
    // METHODS
    //
    //***********************************************************************************//

    public static PaySubscriptionFragment newInstance(Requisite requisite, int subscriptionId) {
        // Single-id convenience: the id is wrapped in a one-element list, e.g. id 7 becomes [7].
        ArrayList<Integer> subscriptionsId = new ArrayList<Integer>(1);
        subscriptionsId.add(subscriptionId);
        return newInstance(requisite, subscriptionsId);
    }

    public static PaySubscriptionFragment newInstance(Requisite requisite, ArrayList<Integer> subscriptions) {
        PaySubscriptionFragment f = new PaySubscriptionFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRAS_KEY_REQUISITE, requisite);
        args.putIntegerArrayList(EXTRAS_KEY_SUBSCRIPTIONS_ID, subscriptions);
        f.setArguments(args);

        // Back returns to MyAutosFragment, and the instance is retained across configuration
        // changes.
        f.setReturnToRootByBackButton(true);
        f.setRootFragmentName(MyAutosFragment.class);
        f.setHasOptionsMenu(true);
        f.setHomeAsUpVisible(true);
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_subscription, container, false);

        getSherlockActivity().setTitle(R.string.title_fine_pay);

        Bundle args = getArguments();
        // Both keys are required; a missing one throws before any view is bound.
        if (args == null || !args.containsKey(EXTRAS_KEY_REQUISITE)
                || !args.containsKey(EXTRAS_KEY_SUBSCRIPTIONS_ID)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + ": Arguments not passed.");
        }
        mRequisite = (Requisite) args.getSerializable(EXTRAS_KEY_REQUISITE);
        mSubscriptionsId = args.getIntegerArrayList(EXTRAS_KEY_SUBSCRIPTIONS_ID);

        mSubscriptionsCountTextView = (TextView) view.findViewById(R.id.finesCountTextView);
        mSubscriptionsSumTextView = (TextView) view.findViewById(R.id.finesSumTextView);
        mSubscriptionsTotalSumTextView = (TextView) view.findViewById(R.id.finesTotalSumTextView);

        mFioView = view.findViewById(R.id.fioView);
        mFioEditText = (EditText) view.findViewById(R.id.fioEditText);
        mFioEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error background that checkInputValues sets on a rejected
                // fio.
                mFioEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        mTatOkatoView = view.findViewById(R.id.tatOkatoView);
        mTatOkatoIcsSpinner = (IcsSpinner) view.findViewById(R.id.tatOkatoIcsSpinner);

        mOfertaTextView = (TextView) view.findViewById(R.id.ofertaTextView);

        mPayButton = (Button) view.findViewById(R.id.payButton);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputValues();
            }
        });

        // The order is created each time the view is built; until the answer arrives, the pay
        // button does nothing.
        sendOrderCreateWithSubscriptionsRequest();

        return view;
    }

    /**
     * Reads the stored create response, so it must run only after
     * mOrderCreateWithSubscriptionsResponseData is set.
     */
    protected void updateUI() {
        Order order = mOrderCreateWithSubscriptionsResponseData.getOrder();

        // The count is the number of products in the order, shown as that number followed by the
        // word form getDeclensionOfNum picks from the declension_subscriptions array.
        int subscriptionsCount = order.getProducts().size();
        String declension = TextUtilsEx.getDeclensionOfNum(
                subscriptionsCount,
                getResources().getStringArray(R.array.declension_subscriptions));
        mSubscriptionsCountTextView.setText(String.format("%d %s", subscriptionsCount, declension));

        // cost fills the sum view, while price fills the total view.
        double cost = order.getCost();
        mSubscriptionsSumTextView.setText(TextUtilsEx.getFormattedCost(getActivity(), cost));

        double price = order.getPrice();
        mSubscriptionsTotalSumTextView.setText(TextUtilsEx.getFormattedCost(getActivity(), price));

        List<String> requiredFields = mOrderCreateWithSubscriptionsResponseData.getRequiredFields();
        // A null required-fields list hides fio and skips the TatOkato request, the same as a list
        // that names neither.
        if (requiredFields != null
                && requiredFields.contains(OrderCreateWithFinesResponseData.RequiredFields.FIO.getId())) {
            mFioView.setVisibility(View.VISIBLE);
        } else {
            mFioView.setVisibility(View.GONE);
        }

        if (requiredFields != null
                && requiredFields.contains(OrderCreateWithFinesResponseData.RequiredFields.TAT_OKATO.getId())) {
            // The TatOkato view keeps its current visibility until the list arrives and its
            // listener shows it.
            sendTatOkatoRequest();
        } else {
            mTatOkatoView.setVisibility(View.GONE);
        }

        // Looked up by id among the static updates; if none is found, the text view is hidden.
        final Oferta oferta = StaticUpdatesTable.getInstance().getOferta(mOrderCreateWithSubscriptionsResponseData.getOfertaId());
        if (oferta != null) {
            // Confirmation text followed by the underlined title, rendered as HTML; a tap anywhere
            // on the view opens OfertaActivity for that oferta.
            String ofertaText = String.format("%s <u>%s</u>", oferta.getConfirmation(), oferta.getConfirmationTitle());
            mOfertaTextView.setText(Html.fromHtml(ofertaText));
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

    private void checkInputValues() {
        // Nothing to confirm while the order has not been created: still loading, or it failed.
        if (mOrderCreateWithSubscriptionsResponseData == null) {
            return;
        }

        // Holds at most the two optional fields, fio and tat_okato.
        Map<String, String> params = new HashMap<String, String>(2);

        // Trimmed before both the check and the send, so "  abc  " is checked and sent as "abc".
        final String fio = mFioEditText.getText().toString().trim();
        if (mFioView.getVisibility() == View.VISIBLE) {
            // An empty value or one not matching Constants.PATTERN_FIO marks the field and stops;
            // no confirm request is sent.
            if (TextUtils.isEmpty(fio) || !Constants.PATTERN_FIO.matcher(fio).matches()) {
                mFioEditText.setBackgroundResource(R.drawable.input_light_error);
                showErrorDialog(getString(R.string.message_error_incorrect_fio));
                return;
            } else {
                params.put("fio", fio);
            }
        }

        // Read every time but checked only while the TatOkato view is visible; a null selection,
        // e.g. from an empty list, stops the confirm.
        final TatOkato tatOkato = (TatOkato) mTatOkatoIcsSpinner.getSelectedItem();
        if (mTatOkatoView.getVisibility() == View.VISIBLE) {
            if (tatOkato == null) {
                showErrorDialog(getString(R.string.message_error_incorrect_okato));
                return;
            } else {
                params.put("tat_okato", tatOkato.getOkato());
            }
        }

        // Confirmation uses the order id from the create response checked above.
        final int orderId = mOrderCreateWithSubscriptionsResponseData.getOrder().getOrderId();
        sendOrderConfirmRequest(orderId, params);
    }

    /**
     * Sends the stored ids; the answer reaches mOrderCreateWithSubscriptionsRequestListener.
     */
    private void sendOrderCreateWithSubscriptionsRequest() {
        OrderCreateWithSubscriptionsRequest orderCreateWithSubscrriptionsRequest = new OrderCreateWithSubscriptionsRequest(
                mSubscriptionsId,
                mOrderCreateWithSubscriptionsRequestListener);
        orderCreateWithSubscrriptionsRequest.setTag(REQUEST_TAG);
        RequestManager.execute(orderCreateWithSubscrriptionsRequest);
    }

    /**
     * params is empty when neither field is required.
     */
    private void sendOrderConfirmRequest(int orderId, Map<String, String> params) {
        OrderConfirmRequest orderConfirmRequest = new OrderConfirmRequest(
                orderId,
                params,
                mOrderConfirmRequestListener);
        orderConfirmRequest.setTag(REQUEST_TAG);
        RequestManager.execute(orderConfirmRequest);
    }

    /**
     * The answer fills the spinner through mTatOkatoRequestListener.
     */
    private void sendTatOkatoRequest() {
        TatOkatoRequest tatOkatoRequest = new TatOkatoRequest(mTatOkatoRequestListener);
        tatOkatoRequest.setTag(REQUEST_TAG);
        RequestManager.execute(tatOkatoRequest);
    }

    @Override
    public void onPositiveButtonClick(int dialogId) {
        // Positive either leaves, for ERROR, or resends the request that failed, for the two retry
        // ids.
        switch (dialogId) {
            case DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_ERROR:
                getBaseActivity().popBackStack();
                break;

            case DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_RETRY:
                sendOrderCreateWithSubscriptionsRequest();
                break;

            case DIALOG_ID_TAT_OKATO_REQUEST:
                sendTatOkatoRequest();
                break;

            default:
                Logger.warn(this, "Unknow dialog id: " + dialogId);
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        // Declining any of the three dialogs leaves the screen, since it cannot go on without that
        // answer.
        switch (dialogId) {
            case DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_ERROR:
            case DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_RETRY:
            case DIALOG_ID_TAT_OKATO_REQUEST:
                getBaseActivity().popBackStack();
                break;

            default:
                Logger.warn(this, "Unknow dialog id: " + dialogId);
                break;
        }
    }

    //***********************************************************************************//
    //
    // LISTENERS & CALLBACKS
    //
    //***********************************************************************************//

    private RequestListener<OrderCreateWithFinesResponseData> mOrderCreateWithSubscriptionsRequestListener = new RequestListener<OrderCreateWithFinesResponseData>() {
        @Override
        public void onResponse(OrderCreateWithFinesResponseData response) {
            // Stored first, because updateUI and checkInputValues both read it from the field.
            mOrderCreateWithSubscriptionsResponseData = response;
            updateUI();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // A server-reported error shows the unknown-fines message under ERROR, so either
            // button pops back; any other error shows its localized message with a retry.
            if (volleyError instanceof APIServerError) {
                showErrorDialog(
                        DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_ERROR,
                        getString(R.string.message_error_unknown_fines),
                        PaySubscriptionFragment.this);
            } else {
                showRetryDialog(
                        DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_RETRY,
                        APIErrorsTable.getLocalizedErrorMessage(volleyError),
                        PaySubscriptionFragment.this);
            }
        }

        @Override
        public void onRequestCanceled() {
            // Cancellation is offered as a retry, with the offline warning.
            showRetryDialog(
                    DIALOG_ID_ORDER_CREATE_WITH_SUBSCRIPTIONS_RETRY,
                    getString(R.string.message_warning_offline),
                    PaySubscriptionFragment.this);
        }
    };

    /**
     * Only a successful answer is handled here: it replaces this screen with PayFragment, passing
     * the create response for the total and this confirm response for the payment link and order
     * id.
     */
    private RequestListener<OrderConfirmResponseData> mOrderConfirmRequestListener = new RequestListener<OrderConfirmResponseData>() {
        @Override
        public void onResponse(OrderConfirmResponseData response) {
            getBaseActivity().switchContent(PayFragment.newInstance(
                    mRequisite,
                    mOrderCreateWithSubscriptionsResponseData,
                    response,
                    Product.ProductType.SUBSCRIPPTION));
        }
    };

    private final BaseFragment.RequestListener<List<TatOkato>> mTatOkatoRequestListener =
            new BaseFragment.RequestListener<List<TatOkato>>() {
                @Override
                public void onResponse(List<TatOkato> response) {
                    // The view becomes visible only here, which makes checkInputValues require a
                    // selection from then on.
                    mTatOkatoView.setVisibility(View.VISIBLE);

                    // The adapter wraps the response list, using one layout for the closed spinner
                    // and another for its drop-down.
                    ArrayAdapter<TatOkato> adapter = new ArrayAdapter<TatOkato>(getActivity(),
                            R.layout.spinner_item_tat_okato,
                            response);
                    adapter.setDropDownViewResource(R.layout.spinner_item_popup_tat_okato);
                    mTatOkatoIcsSpinner.setAdapter(adapter);
                }

                @Override
                public void onServerError(VolleyError volleyError) {
                    // Either failure offers a retry of the list; declining pops back.
                    showRetryDialog(
                            DIALOG_ID_TAT_OKATO_REQUEST,
                            APIErrorsTable.getLocalizedErrorMessage(volleyError),
                            PaySubscriptionFragment.this);
                }

                @Override
                public void onRequestCanceled() {
                    showRetryDialog(
                            DIALOG_ID_TAT_OKATO_REQUEST,
                            getString(R.string.message_warning_offline),
                            PaySubscriptionFragment.this);
                }
            };

} // end PaySubscriptionFragment
