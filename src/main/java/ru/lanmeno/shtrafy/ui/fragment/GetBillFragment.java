/*
 * Shows the receipt for one fine and lets the user have it sent by email. onCreateView reads the
 * Fine from the arguments and wires the email form. As its last step it requests the receipt HTML,
 * which the receipt listener loads into the WebView. Pressing the button with a valid address
 * sends a second request, whose listener toggles the expandable panel and shows a confirmation.
 * Both listeners are created with the fragment but use views assigned in onCreateView, so they
 * rely on responses arriving after the view exists.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.network.response.fine.FineReceiptResponseData;
import ru.lanmeno.shtrafy.model.network.response.fine.FineReceiptSendResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.fine.FineReceiptRequest;
import ru.lanmeno.shtrafy.network.api.fine.FineReceiptSendRequest;
import ru.lanmeno.shtrafy.ui.view.ExpandablePanel;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;

public class GetBillFragment extends BaseFragment {

    /**
     * One static tag object, shared by every request this class sends across all of its instances.
     */
    private static final Object REQUEST_TAG = new Object();

    private static final String EXTRAS_KEY_FINE = "EXTRAS_KEY_FINE";

    /**
     * Assigned in onCreateView and used only by the response listeners below.
     */
    private ExpandablePanel mGetBillExpandablePanel;
    private WebView mWebView;

    public static GetBillFragment newInstance(Fine fine) {
        GetBillFragment f = new GetBillFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRAS_KEY_FINE, fine);
        f.setArguments(args);

        f.setHasOptionsMenu(true);
        f.setHomeAsUpVisible(true);

        return f;
    }

    //********************************************************************************
    //*******************************Lifecycle****************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_bill, container, false);

        getSherlockActivity().setTitle(R.string.title_get_bill);

        Bundle args = getArguments();
        // Fails at view creation, not in newInstance, when the fine is missing.
        if(args == null || !args.containsKey(EXTRAS_KEY_FINE)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + ": Arguments not passed.");
        }

        final Fine fine = (Fine)args.getSerializable(EXTRAS_KEY_FINE);

        mGetBillExpandablePanel = (ExpandablePanel)view.findViewById(R.id.getBillExpandablePanel);
        final EditText emailEditText = (EditText)view.findViewById(R.id.emailEditText);
        emailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit restores the normal background that a failed validation replaced with
                // the error one.
                emailEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        Button getBillButton = (Button)view.findViewById(R.id.getBillButton);
        getBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailEditText.getText().toString();
                // Empty input is rejected before the pattern check; on failure the field also
                // keeps the error background until its next edit.
                if(TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
                    showErrorDialog(getString(R.string.message_error_incorrect_email));
                    emailEditText.setBackgroundResource(R.drawable.input_light_error);
                } else {
                    // Uses the fine captured from the arguments; the reply is handled by
                    // mFineReceiptSendRequestListener.
                    sendFineReceiptSendRequest(fine.getFineId(), email);
                }
            }
        });

        mWebView = (WebView)view.findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        // The receipt HTML is rendered at the smallest text size.
        webSettings.setTextSize(WebSettings.TextSize.SMALLEST);

        // Sent last, after mWebView is assigned, because the response handler writes into it.
        sendFineReceiptRequest(fine.getFineId());

        return view;
    }

    private void sendFineReceiptRequest(int fineId) {
        FineReceiptRequest fineReceiptRequest = new FineReceiptRequest(fineId,
                mFineReceiptRequestListener);
        fineReceiptRequest.setTag(REQUEST_TAG);
        RequestManager.execute(fineReceiptRequest);
    }

    private void sendFineReceiptSendRequest(int fineId, String email) {
        FineReceiptSendRequest fineReceiptSendRequest = new FineReceiptSendRequest(fineId, email, 
                mFineReceiptSendRequestListener);
        fineReceiptSendRequest.setTag(REQUEST_TAG);
        RequestManager.execute(fineReceiptSendRequest);
    }

    //********************************************************************************
    //***********************************NetworkApi***********************************

    private final BaseFragment.RequestListener<FineReceiptResponseData> mFineReceiptRequestListener = new BaseFragment.RequestListener<FineReceiptResponseData>() {
        @Override
        public void onResponse(FineReceiptResponseData response) {
            // The receipt arrives as an HTML string and is loaded as UTF-8 with no base URL, so
            // relative links in it have nothing to resolve against.
            mWebView.loadDataWithBaseURL(null, response.getReceipt(), "text/html", "utf-8", "");
        }
    };

    private final BaseFragment.RequestListener<FineReceiptSendResponseData> mFineReceiptSendRequestListener = new BaseFragment.RequestListener<FineReceiptSendResponseData>() {
        @Override
        public void onResponse(FineReceiptSendResponseData response) {
            // Flips the panel's expanded state once the server confirms that the receipt was sent.
            mGetBillExpandablePanel.toggle();
            // The confirmation string is read through the base activity.
            GetBillFragment.this.showMessageDialog(getBaseActivity().
                    getString(R.string.message_info_receipt_requested));
        }
    };

    @Override
    public String getFragmentFlurryName() {
        return getString(R.string.flurry_tag_receipt);
    }
}
