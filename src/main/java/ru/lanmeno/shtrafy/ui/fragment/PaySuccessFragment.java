/*
 * Shows the result screen after an order for fines is paid. The order passed in as an argument
 * supplies fine ids, and the matching fines are loaded from DBHelper, listed, counted and summed.
 * The user can then ask for receipts by email. That request goes through RequestManager with this
 * fragment as its BaseListener, so the progress, success and error dialogs all come from the
 * callbacks at the end. A bottom button leads to unpaid fines or to subscribing a car, chosen from
 * database counts and a VariablesTable flag, or it is hidden.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.List;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.FinesAdapter;
import ru.lanmeno.shtrafy.datatable.APIErrorsTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.network.response.order.OrderCreateWithFinesResponseData;
import ru.lanmeno.shtrafy.model.network.response.order.OrderRequestReceiptsResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.order.OrderRequestReceiptsRequest;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;
import ru.lanmeno.shtrafy.util.TextUtilsEx;
import ru.lanmeno.shtrafy.util.Utils;

public class PaySuccessFragment extends BaseFragment implements BaseListener<OrderRequestReceiptsResponseData> {

    /**
     * Stores the order as a serializable argument, which onCreateView requires and otherwise
     * throws on. Back returns to the CurrentFinesFragment root. The instance is retained across
     * configuration changes.
     */
    public static PaySuccessFragment newInstance(OrderCreateWithFinesResponseData orderData) {
        final PaySuccessFragment fragment = new PaySuccessFragment();
        final Bundle args = new Bundle();
        args.putSerializable(EXTRAS_KEY_ORDER_DATA, orderData);
        fragment.setArguments(args);
        fragment.setReturnToRootByBackButton(true);
        fragment.setRootFragmentName(CurrentFinesFragment.class);
        fragment.setHasOptionsMenu(true);
        fragment.setHomeAsUpVisible(true);
        fragment.setRetainInstance(true);
        return fragment;
    }

    private static final String EXTRAS_KEY_ORDER_DATA = "EXTRAS_KEY_ORDER_DATA";

    /**
     * Static, so every receipt request from any instance of this screen carries the same tag
     * object when handed to RequestManager.
     */
    private static final Object REQUEST_TAG = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pay_success, container, false);
        getSherlockActivity().setTitle(R.string.title_pay_success);

        final Bundle args = getArguments();
        // Without the order there is nothing to show, so the screen fails at once instead of
        // rendering empty.
        if (args == null || !args.containsKey(EXTRAS_KEY_ORDER_DATA)) {
            throw new IllegalArgumentException(getClass().getSimpleName() +
                    ": Arguments not passed.");
        }
        final OrderCreateWithFinesResponseData orderCreateWithFinesResponseData =
                (OrderCreateWithFinesResponseData) args.getSerializable(EXTRAS_KEY_ORDER_DATA);

        final List<Integer> finesId = orderCreateWithFinesResponseData.getOrder().getFinesId();
        // The adapter, the count and the sum below all use this one list, so the total always
        // matches the rows shown.
        final List<Fine> fines = DBHelper.getInstance().getFinesByFineId(finesId);
        FinesAdapter adapter = new FinesAdapter(getActivity(), R.layout.list_item_simple_fine_view, fines);
        final ListView payedFinesListView = (ListView) view.findViewById(R.id.payedFinesListView);
        payedFinesListView.setAdapter(adapter);
        // The height is set from the rows through Utils, so the whole list is laid out at full
        // length rather than in a scrolled box.
        Utils.setListViewHeightBasedOnChildren(payedFinesListView);

        // The sum is accumulated as a double over the loaded fines. For example, fines of 500 and
        // 1500 give 2000, which is passed to the formatter with a count of 2.
        double finesSum = 0;
        for (final Fine fine : fines) {
            finesSum += fine.getSum();
        }
        final Spannable payableFinesSum = TextUtilsEx.getFormattedFinesSum(
                getActivity(), R.string.label_fines_all, fines.size(), finesSum, true);
        final TextView allSumTextView = (TextView) view.findViewById(R.id.allSumTextView);
        allSumTextView.setText(payableFinesSum);

        final TextView billsDescTExtView = (TextView) view.findViewById(R.id.billsDescTExtView);
        final CharSequence receiptText = VariablesTable.getInstance().getReceiptText();
        billsDescTExtView.setText(receiptText);

        final EditText emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        // Any edit swaps the error background, set after failed validation, back to the normal
        // field background.
        emailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                emailEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });
        final Button getBillButton = (Button) view.findViewById(R.id.getBillButton);
        getBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on each click from the order captured when the view was built, so repeated
                // requests use the same order id.
                final int orderId = orderCreateWithFinesResponseData.getOrder().getOrderId();
                final String email = emailEditText.getText().toString();
                // Empty input and any text not matching Constants.PATTERN_EMAIL both show an error
                // dialog and mark the field. Only a matching address sends the request.
                if (TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
                    showErrorDialog(getString(R.string.message_error_incorrect_email));
                    emailEditText.setBackgroundResource(R.drawable.input_light_error);
                } else {
                    sendRequestReceiptsRequest(orderId, email);
                }
            }
        });

        final Button finesButton = (Button) view.findViewById(R.id.finesButton);
        // Unpaid fines take priority over a requisite without subscriptions. For example, 2
        // payable fines plus an unsubscribed requisite make the button open CurrentFinesFragment.
        // With neither, or with the flag off, the button is hidden.
        if (VariablesTable.getInstance().isCtaButtonAfterPaymentAllowed()) {
            final Requisite requisite = DBHelper.getInstance().getRequisiteWithoutSubscriptions();
            final boolean hasNotPayedFines = DBHelper.getInstance().getPayableFinesCount() > 0;
            final boolean hasNotSubscibedAuto = requisite != null;
            if (hasNotPayedFines) {
                finesButton.setText(R.string.label_button_have_not_payed_fines);
                finesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBaseActivity().switchContent(CurrentFinesFragment.newInstance());
                    }
                });
            } else if (hasNotSubscibedAuto) {
                finesButton.setText(R.string.label_button_get_new_fines_notifications);
                finesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here the captured requisite is non-null, because this branch runs only
                        // when hasNotSubscibedAuto is true.
                        getBaseActivity().switchContent(AutoInfoFragment.newInstance(requisite));
                    }
                });
            } else {
                finesButton.setVisibility(View.GONE);
            }
        } else {
            finesButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The request is created with this fragment as listener, so its outcome arrives through the
     * callbacks below rather than as a return value.
     */
    private void sendRequestReceiptsRequest(int orderId, String email) {
        final OrderRequestReceiptsRequest orderRequestReceiptsRequest = new OrderRequestReceiptsRequest(orderId, email,
                this);
        orderRequestReceiptsRequest.setTag(REQUEST_TAG);
        RequestManager.execute(orderRequestReceiptsRequest);
    }

    @Override
    public void onRequestStarted() {
        // Paired with onRequestFinished, which hides this same progress dialog.
        showProgressDialog();
    }

    @Override
    public void onRequestFinished() {
        hideProgressDialog();
    }

    @Override
    public void onResponse(OrderRequestReceiptsResponseData data) {
        showMessageDialog(getBaseActivity().getString(R.string.message_info_receipt_requested));
    }

    @Override
    public void onServerError(VolleyError volleyError) {
        // APIErrorsTable turns the Volley error into a localized message for the dialog.
        showErrorDialog(APIErrorsTable.getLocalizedErrorMessage(volleyError));
    }

    @Override
    public void onRequestCanceled() {
        // A cancelled request is reported to the user as having no connection.
        showErrorDialog(getString(R.string.message_warning_offline));
    }

    @Override
    public String getFragmentFlurryName() {
        return getString(R.string.flurry_tag_payment_completion);
    }

}
