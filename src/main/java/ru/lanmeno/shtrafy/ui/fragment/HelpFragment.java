/*
 * Builds the help screen: one expandable panel per FAQ entry from StaticUpdatesTable, then a fixed
 * panel holding a form for sending a question. onCreateView only inflates the scroll view and its
 * container, and onActivityCreated fills them, so the form fields stay null until it runs.
 * Expanding any panel scrolls the DeepScrollView to that panel's content. The send button
 * validates every field and marks each bad one with an error background. It then sends a
 * SendQuestionRequest, whose listener clears the question on success and maps server validation
 * errors for email and phone back onto the form.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.List;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.model.Faq;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.SendQuestionRequest;
import ru.lanmeno.shtrafy.ui.view.DeepScrollView;
import ru.lanmeno.shtrafy.ui.view.ExpandablePanel;
import ru.lanmeno.shtrafy.util.PhoneTextWatcher;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;

/**
 * This is a simple preparation of layout for Help section.
 */

public class HelpFragment extends BaseFragment implements
        ExpandablePanel.OnExpandListener, View.OnClickListener {

    /**
     * Holds the FAQ panels in list order, with the question panel appended last.
     */
    private ViewGroup mExpandablesContainer;
    private DeepScrollView mScroll;
    /**
     * Form fields, set in onActivityCreated; each one's text watcher resets the error background
     * on any edit.
     */
    private EditText mNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private EditText mQuestionEditText;

    public static HelpFragment newInstance() {
        HelpFragment f = new HelpFragment();
        f.setFragmentId(FragmentId.HELP);
        f.setRootFragment(true);
        return f;
    }

    //********************************************************************************
    //*************************************Lifecycle**********************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the scroll view itself, kept so the panels can scroll it to their
        // content.
        mScroll = (DeepScrollView)inflater.inflate(R.layout.fragment_help, container, false);
        mExpandablesContainer = (ViewGroup)mScroll.findViewById(R.id.expandablesContainer);

        getSherlockActivity().setTitle(R.string.title_help);

        return mScroll;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // FAQ(help) by server
        List<Faq> faqList = StaticUpdatesTable.getInstance().getFaqResponseData();
        // Each panel is inflated without being attached (false), added explicitly, and uses this
        // fragment's onExpand and onCollapse.
        for(Faq faq : faqList) {
            ExpandablePanel expandablePanel = (ExpandablePanel)getLayoutInflater(null)
                    .inflate(R.layout.scroll_item_expandable_faq, mExpandablesContainer, false);
            expandablePanel.setOnExpandListener(this);

            TextView titleTextView = (TextView)expandablePanel.findViewById(R.id.titleTextView);
            titleTextView.setText(faq.getQuestion());

            TextView contentTextView = (TextView)expandablePanel.findViewById(R.id.contentTextView);
            contentTextView.setText(faq.getAnswer());

            mExpandablesContainer.addView(expandablePanel);
        }

        // static, ask your question
        final ExpandablePanel expandablePanel = (ExpandablePanel)getLayoutInflater(null)
                .inflate(R.layout.scroll_item_expandable_faq_ask, mExpandablesContainer, false);
        // This panel has its own listener: it scrolls on expand like the FAQ panels, and when
        // collapsed it also clears focus from the form fields.
        expandablePanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {
                mScroll.scrollToDeepChild(content);
            }

            @Override
            public void onCollapse(View handle, View content) {
                // The fields are assigned later in this method than the listener is attached,
                // hence the null checks.
                if(mNameEditText != null) {
                    mNameEditText.clearFocus();
                }
                if(mEmailEditText != null) {
                    mEmailEditText.clearFocus();
                }
                if(mPhoneEditText != null) {
                    mPhoneEditText.clearFocus();
                }
                if(mQuestionEditText != null) {
                    mQuestionEditText.clearFocus();
                }
            }
        });

        TextView titleTextView = (TextView)expandablePanel.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.label_ask_you_question);

        mNameEditText = (EditText)expandablePanel.findViewById(R.id.nameEditText);
        mNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mNameEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        mEmailEditText = (EditText)expandablePanel.findViewById(R.id.emailEditText);
        mEmailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mEmailEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        mPhoneEditText = (EditText)expandablePanel.findViewById(R.id.phoneEditText);
        // Two watchers: PhoneTextWatcher first, then the one that resets the error background.
        mPhoneEditText.addTextChangedListener(new PhoneTextWatcher());
        mPhoneEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mPhoneEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        mQuestionEditText = (EditText)expandablePanel.findViewById(R.id.questionEditText);
        mQuestionEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mQuestionEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        // For an active user, email and phone are prefilled from UserTable; name and question
        // always start empty.
        if(UserTable.getInstance().isUserActive()) {
            mEmailEditText.setText(UserTable.getInstance().getEmail());
            mPhoneEditText.setText(UserTable.getInstance().getPhoneNumber());
        }

        expandablePanel.findViewById(R.id.sendQuestionButton).setOnClickListener(this);

        mExpandablesContainer.addView(expandablePanel);
    }

    /**
     * Every check runs, with no early return, so all invalid fields are marked at once; returns
     * true only if none failed. Example: an empty name and an email not matching PATTERN_EMAIL
     * mark both fields and return false.
     */
    private boolean isAllFieldsFilledCorrect() {
        String name = mNameEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String phone = mPhoneEditText.getText().toString();
        String question = mQuestionEditText.getText().toString();

        boolean result = true;

        if(TextUtils.isEmpty(name)) {
            mNameEditText.setBackgroundResource(R.drawable.input_light_error);
            result = false;
        }
        if(TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
            mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
            result = false;
        }
        // Phone number has optional field
        if(!TextUtils.isEmpty(phone) && !Constants.PATTERN_PHONE.matcher(phone).matches()) {
            mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
            result = false;
        }
        if(TextUtils.isEmpty(question)) {
            mQuestionEditText.setBackgroundResource(R.drawable.input_light_error);
            result = false;
        }

        return result;
    }

    //*******************************ExpandableFAQ************************************

    @Override
    public void onExpand(View handle, View content) {
        mScroll.scrollToDeepChild(content);
    }

    @Override
    public void onCollapse(View handle, View content) { }

    //*************************************Actions************************************

    private void clearQuestionForm() {
        // Only the question is cleared, so name, email and phone stay filled for another question.
        mQuestionEditText.setText(null);
    }

    //********************************************************************************
    //************************************OnClick*************************************

    @Override
    public void onClick(View v) {
        // Validation has already marked the bad fields, so the dialog shows one general message.
        if(isAllFieldsFilledCorrect() == false) {
            showErrorDialog(getString(R.string.message_error_incorrect_input));
        } else {
            SendQuestionRequest request = new SendQuestionRequest(mNameEditText.getText().toString(),
                    mEmailEditText.getText().toString(),
                    mPhoneEditText.getText().toString(),
                    mQuestionEditText.getText().toString(),
                    mSendQuestionListener);
            // The result goes to mSendQuestionListener.
            RequestManager.execute(request);
        }
    }

    //********************************************************************************
    //***********************************NetworkApi***********************************

    private final BaseFragment.RequestListener<Boolean> mSendQuestionListener
            = new BaseFragment.RequestListener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            // A false response still shows a dialog, with the failure text, and leaves the form as
            // it is.
            if(response) {
                clearQuestionForm();

                showMessageDialog(getString(R.string.message_questions_sent));
            } else {
                showMessageDialog(getString(R.string.message_error_questions_sent));
            }
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            if(volleyError instanceof APIServerError) {
                APIServerError apiError = (APIServerError)volleyError;
                // Error 103 that comes with a list of invalid arguments is handled here when it
                // names email or phone. Every other error falls through to the base handler.
                if(apiError.getErrorId() == 103 && apiError.getInvalidArguments() != null) {
                    // -1 means that no field matched; Android resource ids are positive, so the
                    // test >= 0 detects a match.
                    int errorMsgId = -1;
                    List<String> invalidArgs = apiError.getInvalidArguments();
                    if(invalidArgs.contains("email")) {
                        mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
                        errorMsgId = R.string.message_error_incorrect_email;
                    }
                    // Checked independently of email, so both fields are marked when both are
                    // listed. Example: ["email", "phone_number"] marks both fields and sets
                    // incorrect_phone, which the next check then replaces with incorrect_input.
                    if(invalidArgs.contains("phone_number")) {
                        mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
                        errorMsgId = R.string.message_error_incorrect_phone;
                    }
                    if(invalidArgs.contains("email") && invalidArgs.contains("phone_number")) {
                        errorMsgId = R.string.message_error_incorrect_input;
                    }
                    // When neither field is listed, nothing is marked here and the base handler
                    // shows the error.
                    if(errorMsgId >= 0) {
                        showErrorDialog(getString(errorMsgId));
                        return;
                    }
                }
            }
            super.onServerError(volleyError);
        }
    };

    @Override
    public String getFragmentFlurryName() {
        // Screen name for tracking, taken from string resources.
        return getString(R.string.flurry_tag_help);
    }
}
