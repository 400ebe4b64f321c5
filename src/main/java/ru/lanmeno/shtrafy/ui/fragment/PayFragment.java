/*
 * Shows the payment form for an already confirmed order in a WebView, with the order total above
 * it, and polls the server for the order's status until it is paid. newInstance packs the
 * requisite, the create and confirm responses and the product type into arguments, and
 * onCreateView unpacks and checks them. After each resume a Handler sends a status request after a
 * delay. Every unpaid answer or cancellation schedules the next request, so polling continues
 * while the screen is active. A paid answer moves on to a screen chosen by product type, and
 * errors raise dialogs whose buttons either restart polling or leave.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.APIErrorsTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Product;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.model.network.response.order.OrderConfirmResponseData;
import ru.lanmeno.shtrafy.model.network.response.order.OrderCreateWithFinesResponseData;
import ru.lanmeno.shtrafy.model.network.response.order.OrderStatusResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.order.OrderStatusRequest;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.TextUtilsEx;

public class PayFragment extends BaseFragment implements BaseListener<OrderStatusResponseData>, OnDialogListener {

    //***********************************************************************************//
    //
    // CONSTANTS
    //
    //***********************************************************************************//

    private static final long DEFAULT_WAIT_TIME_BEFORE_REQUEST = 5000L; // 5 seconds

    /**
     * Argument keys; the product type is stored under its string id rather than as a serializable.
     */
    private static final String EXTRAS_KEY_REQUISITE = "EXTRAS_KEY_REQUISITE";
    private static final String EXTRAS_KEY_ORDER_DATA = "EXTRAS_KEY_ORDER_DATA";
    private static final String EXTRAS_KEY_ORDER_CONFIRM_DATA = "EXTRAS_KEY_ORDER_CONFIRM_DATA";
    private static final String EXTRAS_KEY_PRODUCT_TYPE = "EXTRAS_KEY_PRODUCT_TYPE";

    /**
     * Static, so every PayFragment instance tags its status requests with this same object.
     */
    private static final Object REQUEST_TAG = new Object();

    /**
     * Dialog ids routed by the button callbacks: RETRY can restart polling, ERROR leaves the
     * screen.
     */
    private static final int DIALOG_ID_ORDER_STATUS_RETRY = 100;
    private static final int DIALOG_ID_ORDER_STATUS_ERROR = 101;

    //***********************************************************************************//
    //
    // VARIABLES
    //
    //***********************************************************************************//

    private Requisite mRequisite;
    /**
     * Both responses come from arguments: the create response supplies the total and the fine ids,
     * the confirm response supplies the payment link and the order id.
     */
    private OrderCreateWithFinesResponseData mOrderCreateWithFinesResponseData;
    private OrderConfirmResponseData mOrderConfirmResponseData;
    private Product.ProductType mProductType;
    /**
     * Created in onCreateView and used to post and remove the status runnable; onResume relies on
     * onCreateView having created it.
     */
    private Handler mHandler;
    /**
     * Most recent status request, kept so onPause can detach and cancel it; null until the first
     * check runs.
     */
    private OrderStatusRequest mOrderStatusRequest;

    //***********************************************************************************//
    //
    // CONSTRUCTORS
    //
    //***********************************************************************************//

    public PayFragment() {
    }

    //***********************************************************************************//
    //
    // METHODS
    //
    //***********************************************************************************//

    public static PayFragment newInstance(Requisite requisite,
                                          OrderCreateWithFinesResponseData orderCreateWithFinesResponseData,
                                          OrderConfirmResponseData orderConfirmResponseData,
                                          Product.ProductType productType) {
        PayFragment f = new PayFragment();
        Bundle args = new Bundle();

        args.putSerializable(EXTRAS_KEY_REQUISITE, requisite);
        args.putSerializable(EXTRAS_KEY_ORDER_DATA, orderCreateWithFinesResponseData);
        args.putSerializable(EXTRAS_KEY_ORDER_CONFIRM_DATA, orderConfirmResponseData);
        // Stored as its string id and turned back into the enum by getValueById in onCreateView; a
        // null productType fails here.
        args.putString(EXTRAS_KEY_PRODUCT_TYPE, productType.getId());
        f.setArguments(args);

        // Back returns to a root screen chosen by product type: MyAutosFragment for SUBSCRIPPTION,
        // CurrentFinesFragment for every other type.
        f.setReturnToRootByBackButton(true);
        if (productType == Product.ProductType.SUBSCRIPPTION) {
            f.setRootFragmentName(MyAutosFragment.class);
        } else {
            f.setRootFragmentName(CurrentFinesFragment.class);
        }

        f.setHasOptionsMenu(true);
        f.setHomeAsUpVisible(true);
        // The instance, and with it the fields, survives configuration changes, yet onCreateView
        // still re-reads the arguments and makes a new Handler each time it runs.
        f.setRetainInstance(true);

        return f;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay, container, false);

        getSherlockActivity().setTitle(R.string.title_payment);

        Bundle args = getArguments();
        // All four keys are required; newInstance always puts them, so a missing one means the
        // fragment was built some other way.
        if (args == null || !args.containsKey(EXTRAS_KEY_REQUISITE)
                || !args.containsKey(EXTRAS_KEY_ORDER_CONFIRM_DATA)
                || !args.containsKey(EXTRAS_KEY_ORDER_DATA)
                || !args.containsKey(EXTRAS_KEY_PRODUCT_TYPE)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + ": Arguments not passed.");
        }
        mRequisite = (Requisite) args.getSerializable(EXTRAS_KEY_REQUISITE);
        mOrderCreateWithFinesResponseData = (OrderCreateWithFinesResponseData) args.getSerializable(
                EXTRAS_KEY_ORDER_DATA);
        mOrderConfirmResponseData = (OrderConfirmResponseData) args.getSerializable(EXTRAS_KEY_ORDER_CONFIRM_DATA);
        mProductType = Product.ProductType.getValueById(args.getString(EXTRAS_KEY_PRODUCT_TYPE));

        // The total comes from the create response, not the confirm response.
        double sum = mOrderCreateWithFinesResponseData.getOrder().getTotal();

        TextView sumTextView = (TextView) view.findViewById(R.id.sumTextView);
        sumTextView.setText(getString(R.string.value_pay_total, TextUtilsEx.getFormattedCost(getActivity(), sum)));

        WebView webView = (WebView) view.findViewById(R.id.webView);
        // The page at the payform link is the payment form itself; this fragment only watches the
        // order status alongside it.
        webView.loadUrl(mOrderConfirmResponseData.getPayformLink());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taking focus on a tap lets text fields inside the loaded page get keyboard
                // input; returning false leaves the touch to the WebView's own handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on for the payment page, and setSavePassword(false) keeps the
        // WebView from offering to store what is typed into it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);

        mHandler = new Handler();

        return view;
    }

    /**
     * Builds a new status request for the confirmed order id on each call and keeps it in
     * mOrderStatusRequest; answers come back to this fragment's BaseListener methods.
     */
    private void sendOrderStatusRequest() {
        mOrderStatusRequest = new OrderStatusRequest(mOrderConfirmResponseData.getOrderId(),
                PayFragment.this);
        mOrderStatusRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mOrderStatusRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts 5 s after every resume; the pending check and a request in flight are
        // dropped on pause. This means no new check is posted while the screen is in the
        // background.
        mHandler.postDelayed(mOrderStatusRunnable, DEFAULT_WAIT_TIME_BEFORE_REQUEST);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mOrderStatusRunnable);
        // A status request still in flight is dropped unheard, so its answer posts no check.
        if (mOrderStatusRequest != null) {
            mOrderStatusRequest.setListener(null);
            mOrderStatusRequest.cancel();
        }
    }

    @Override
    public void onPositiveButtonClick(int dialogId) {
        // Positive on RETRY restarts polling after the usual delay; positive on ERROR pops back
        // out of the payment screen.
        switch (dialogId) {
            case DIALOG_ID_ORDER_STATUS_RETRY:
                mHandler.postDelayed(mOrderStatusRunnable, DEFAULT_WAIT_TIME_BEFORE_REQUEST);
                break;

            case DIALOG_ID_ORDER_STATUS_ERROR:
                getBaseActivity().popBackStack();
                break;

            default:
                Logger.warn(this, "Unknown dialog id: " + dialogId);
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        // Negative does nothing for either dialog, so no check is pending afterwards and polling
        // stays stopped until the next resume.
        switch (dialogId) {
            case DIALOG_ID_ORDER_STATUS_RETRY:
            case DIALOG_ID_ORDER_STATUS_ERROR:
                break;

            default:
                Logger.warn(this, "Unknown dialog id: " + dialogId);
                break;
        }
    }

    /**
     * No progress display is shown while a status check runs.
     */
    @Override
    public void onRequestStarted() {
    }

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onResponse(OrderStatusResponseData response) {
        // A paid answer ends polling, since nothing is reposted on this branch.
        if (response.isPaid()) {

            switch (mProductType) {
                case FINE:
                    // For fines, every fine in the order is marked PAYED in the local database
                    // before the success screen shows.
                    DBHelper.getInstance().updateFinesStatusByFineId(
                            Fine.FineState.PAYED,
                            mOrderCreateWithFinesResponseData.getOrder().getFinesId());
                    getBaseActivity().switchContent(PaySuccessFragment.newInstance(mOrderCreateWithFinesResponseData));
                    break;

                case SUBSCRIPPTION:
                    getBaseActivity().switchContent(AutoInfoFragment.newInstance(mRequisite));
                    break;

                // Any other product type still leaves the payment screen, landing on
                // MyAutosFragment.
                default:
                    Logger.warn(this, "Unknown product type: " + mProductType);
                    getBaseActivity().switchContent(MyAutosFragment.newInstance());
            }

        } else {
            // The next check runs 5 s after this answer, so checks are spaced by the delay plus
            // the round trip; a 1 s round trip gives one check about every 6 s.
            mHandler.postDelayed(mOrderStatusRunnable, DEFAULT_WAIT_TIME_BEFORE_REQUEST);
        }
    }

    @Override
    public void onServerError(VolleyError volleyError) {
        // Polling stops on any error until a dialog button restarts it: an APIServerError shows
        // its localized message under ERROR, anything else shows the offline warning under RETRY.
        if (volleyError instanceof APIServerError) {
            showErrorDialog(DIALOG_ID_ORDER_STATUS_ERROR,
                    APIErrorsTable.getLocalizedErrorMessage(volleyError),
                    PayFragment.this);
        } else {
            showErrorDialog(DIALOG_ID_ORDER_STATUS_RETRY,
                    getString(R.string.message_warning_offline),
                    PayFragment.this);
        }
    }

    @Override
    public void onRequestCanceled() {
        // A cancelled check is rescheduled like an unpaid answer rather than ending polling.
        mHandler.postDelayed(mOrderStatusRunnable, DEFAULT_WAIT_TIME_BEFORE_REQUEST);
    }

    /**
     * Posted to mHandler with the delay; each run sends exactly one status request.
     */
    private final Runnable mOrderStatusRunnable = new Runnable() {
        @Override
        public void run() {
            sendOrderStatusRequest();
        }
    };

} // end PayFragment
