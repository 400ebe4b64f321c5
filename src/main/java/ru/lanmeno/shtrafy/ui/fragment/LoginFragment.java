/*
 * Shows the login form and drives sign-in as a chain of two server requests. login() checks both
 * fields against patterns, paints each bad field with an error background and shows one dialog, or
 * sends the authorize request. Its response stores the authorization data and resets locally
 * stored requisites, fines and subscriptions for the new user id, then sends the user-view
 * request. That second response saves the user data and replaces the screen with current fines.
 * The reset button opens a link read from VariablesTable instead.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.network.response.AuthorizeResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.AuthorizeRequest;
import ru.lanmeno.shtrafy.network.api.user.UserViewRequest;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One static tag object is set on both the authorize and the user-view requests, so every
     * request from any instance of this fragment carries the same tag.
     */
    private static final Object REQUEST_TAG = new Object();

    private EditText mEmailEditText;
    private EditText mPasswordEditText;

    /**
     * Authorize request listener.
     */
    private RequestListener<AuthorizeResponseData> mAuthorizeRequestListener = new RequestListener<AuthorizeResponseData>() {
        // Runs the local reset in a fixed order and only then starts the user-view request, so the
        // current-fines screen appears only after both server answers have arrived.
        @Override
        public void onResponse(AuthorizeResponseData response) {
            // Store login response data
            AuthorizeTable.getInstance().setAuthorizeResponseData(response);

            // Remove linked requisites
            DBHelper.getInstance().removeLinkedRequisites();

            // Link all unlinked requisites
            DBHelper.getInstance().updateUnlinkedRequisitesUserId(response.getUid());

            // Remove fines
            DBHelper.getInstance().removeFines();

            // Remove subscriptions
            DBHelper.getInstance().removeSubscriptions();

            // Send user view request
            sendUserViewRequest();
        }
    };

    /**
     * Second step of the login chain, reached only through sendUserViewRequest from the authorize
     * response.
     */
    private final RequestListener<UserViewResponseData> mUserViewRequestListener = new RequestListener<UserViewResponseData>() {
        @Override
        public void onResponse(UserViewResponseData response) {
            // Update user table
            UserTable.getInstance().setUserViewResponseData(response);

            // Instantiate current fines fragment
            getBaseActivity().switchContent(CurrentFinesFragment.newInstance(true));
        }
    };

    /**
     * FragmentId.LOGIN is what MenuFragment.selectCurrentMenuItem matches to highlight its login
     * entry.
     */
    public static LoginFragment newInstance() {
        LoginFragment f = new LoginFragment();
        f.setRetainInstance(true);
        f.setFragmentId(FragmentId.LOGIN);
        f.setRootFragment(true);
        return f;
    }

    /**
     * The title is set again on every view creation, so it is restored when the retained fragment
     * rebuilds its view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Update actionbar title
        getSherlockActivity().setTitle(R.string.title_login);

        // Initialize views
        mEmailEditText = (EditText) view.findViewById(R.id.emailEditText);
        // Any edit resets the background, removing the error drawable that login() sets, so a
        // field stops looking invalid as soon as the user types in it.
        mEmailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Revert edit text selector
                mEmailEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        mPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Revert edit text selector
                mPasswordEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        // Allow to click url
        TextView loginDescTextView = (TextView) view.findViewById(R.id.loginDescTextView);
        // Without LinkMovementMethod, links inside the description text would be shown but not
        // respond to taps.
        loginDescTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Add click listeners
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        view.findViewById(R.id.resetButton).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener and are told apart only by view id.
        switch (view.getId()) {
            case R.id.loginButton:
                login();
                break;

            case R.id.resetButton:
                resetPassword();
                break;

            default:
                Logger.warn(this, "Unknown view id: " + view.getId());
                break;
        }
    }

    /**
     * Make sure input fields are valid. Then authorize user on server.
     */
    private void login() {
        // The flag collects errors instead of returning early, so both fields are checked and both
        // can be marked red in one tap.
        boolean inputHasErrors = false;

        // Validate email
        String email = mEmailEditText.getText().toString();
        // An empty string fails on isEmpty before the pattern is tried; a non-empty value must
        // match PATTERN_EMAIL as a whole, since matches() is used rather than find().
        if (TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
            mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
            inputHasErrors = true;
        }

        // Validate password
        String password = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(password) || !Constants.PATTERN_PASSWORD.matcher(password).matches()) {
            mPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
            inputHasErrors = true;
        }

        // One dialog covers either or both invalid fields; no request is sent while any field is
        // marked.
        if (inputHasErrors) {
            showErrorDialog(getString(R.string.label_error_login_pass_input));
        } else {
            // Send authorize request
            sendAuthorizeRequest(email, password);
        }
    }

    /**
     * Opens reset password link in default browser.
     */
    private void resetPassword() {
        final String url = VariablesTable.getInstance().getResetLink();
        // A null link gives an error dialog instead of an intent with no URI.
        if (url == null) {
            Logger.warn(this, "Reset link is undefined.");
            showErrorDialog(getString(R.string.message_error_temp_unavailable));
        } else {
            // ACTION_VIEW with the parsed URI lets the system choose the app that opens it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    /**
     * Send authorization request.
     *
     * @param email email
     * @param password    password
     */
    private void sendAuthorizeRequest(String email, String password) {
        // The response continues in mAuthorizeRequestListener, which starts the second request.
        final AuthorizeRequest authorizeRequest = new AuthorizeRequest(email, password, mAuthorizeRequestListener);
        authorizeRequest.setTag(REQUEST_TAG);
        RequestManager.execute(authorizeRequest);
    }

    /**
     * Send user view request.
     */
    private void sendUserViewRequest() {
        final UserViewRequest userViewRequest = new UserViewRequest(mUserViewRequestListener);
        userViewRequest.setTag(REQUEST_TAG);
        RequestManager.execute(userViewRequest);
    }

    /**
     * The name comes from a string resource, not the class name.
     */
    @Override
    public String getFragmentFlurryName() {
        return getString(R.string.flurry_tag_login);
    }
}
