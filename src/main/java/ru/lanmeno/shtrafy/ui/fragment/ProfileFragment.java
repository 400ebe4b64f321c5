/*
 * Shows the profile screen in one of two modes chosen from UserTable.isUserActive(): an active
 * user sees a locked email, an editable phone and an expandable old/new password panel, while
 * other users enter an email, phone and optional password. The save button runs validation and
 * then sends a UserUpdateRequest with the UPDATE or CREATE action. Its listener stores the result
 * in UserTable through updateUserInfo and redraws through updateUI, so a successful create
 * switches the screen to active mode. The delete menu item opens a confirmation dialog, and a
 * positive answer sends a UserDeleteRequest whose success logs the user out.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;

import java.util.List;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.model.network.response.user.UserDeleteResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserUpdateResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.user.UserDeleteRequest;
import ru.lanmeno.shtrafy.network.api.user.UserUpdateRequest;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.ui.view.ExpandablePanel;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.PhoneTextWatcher;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;

public class ProfileFragment extends BaseFragment implements View.OnClickListener, OnDialogListener {

    /**
     * Id passed to showQuestionDialog and matched again in onPositiveButtonClick and
     * onNegativeButtonClick, so all three places must use the same value.
     */
    private static final int DIALOG_ID_DELETE = 100;

    /**
     * Item id given to menu.add and matched in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_ID_DELETE = 1000;

    /**
     * A single static marker set as the tag of every request this fragment sends, shared by every
     * instance of the fragment.
     */
    private static final Object REQUEST_TAG = new Object();

    /**
     * Holds the most recent create or update request; updateUserInfo reads its email and phone
     * when the response arrives, so it must be assigned before RequestManager.execute.
     */
    private UserUpdateRequest mUserUpdateRequest;

    /**
     * Kept after sending so sendUserDeleteRequest can check isPending and refuse a second delete
     * while one is in flight.
     */
    private UserDeleteRequest mUserDeleteRequest;

    private EditText mEmailEditText;

    private EditText mPhoneEditText;

    private EditText mSetPasswordEditText;

    private TextView mPasswordTextView;

    private ExpandablePanel mResetPasswordExpandablePanel;

    private EditText mOldPasswordEditText;

    private EditText mNewPasswordEditText;

    /**
     * Marks the instance as the PROFILE fragment and as a root fragment before it is shown.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setFragmentId(BaseFragment.FragmentId.PROFILE);
        profileFragment.setRootFragment(true);
        return profileFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        getSherlockActivity().setTitle(R.string.title_profile);
        setHasOptionsMenu(true);

        mEmailEditText = (EditText) view.findViewById(R.id.emailEditText);
        // Each field gets a watcher that restores the normal background on any edit, which clears
        // the red error background set by validation or by onServerError once the user starts
        // correcting the field.
        mEmailEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mEmailEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        mPhoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
        mPhoneEditText.addTextChangedListener(new PhoneTextWatcher());
        mPhoneEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mPhoneEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });


        mSetPasswordEditText = (EditText) view.findViewById(R.id.setPasswordEditText);
        mSetPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mSetPasswordEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });
        mPasswordTextView = (TextView) view.findViewById(R.id.passwordTextView);
        mResetPasswordExpandablePanel = (ExpandablePanel) view.findViewById(R.id.resetPasswordExpandablePanel);
        mOldPasswordEditText = (EditText) view.findViewById(R.id.oldPasswordEditText);
        mOldPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mOldPasswordEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });
        mNewPasswordEditText = (EditText) view.findViewById(R.id.newPasswordEditText);
        mNewPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mNewPasswordEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
            }
        });

        TextView profileDescTextView = (TextView) view.findViewById(R.id.profileDescTextView);
        // Lets links inside the description text respond to taps.
        profileDescTextView.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.saveButton).setOnClickListener(this);
        // Fills the fields from UserTable before the view is returned, so the first frame already
        // shows the right mode.
        updateUI();
        return view;
    }

    /**
     * Switches views between the active and inactive modes and always empties all three password
     * fields at the end, so passwords never stay on screen after a save response. The stored phone
     * is written only when it is non-empty; otherwise the field keeps whatever text it already
     * holds.
     */
    private void updateUI() {
        if (UserTable.getInstance().isUserActive()) {
            mEmailEditText.setText(UserTable.getInstance().getEmail());
            mEmailEditText.setEnabled(false);

            String phoneNumber = UserTable.getInstance().getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                mPhoneEditText.setText(phoneNumber);
            }

            mResetPasswordExpandablePanel.setVisibility(View.VISIBLE);
            mPasswordTextView.setVisibility(View.GONE);
            mSetPasswordEditText.setVisibility(View.GONE);
        } else {
            // Email text is not reset here, so an address typed before a failed create stays in
            // the field.
            mEmailEditText.setEnabled(true);

            mResetPasswordExpandablePanel.setVisibility(View.GONE);
            mPasswordTextView.setVisibility(View.VISIBLE);
            mSetPasswordEditText.setVisibility(View.VISIBLE);
        }

        mSetPasswordEditText.setText("");
        mOldPasswordEditText.setText("");
        mNewPasswordEditText.setText("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the delete action with an icon; it appears in the action bar only when there is
        // room.
        menu.add(Menu.NONE, MENU_ITEM_ID_DELETE, Menu.NONE, R.string.action_delete)
                .setIcon(R.drawable.icn_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case MENU_ITEM_ID_DELETE:
                // Deletion is not sent here; the question dialog reports the answer back through
                // the OnDialogListener methods below.
                showQuestionDialog(DIALOG_ID_DELETE, getString(R.string.message_question_profile_delete), this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveButton:
                // The keyboard is hidden before validation, which may open an error dialog.
                getBaseActivity().hideKeyboard();
                checkInpuutFieldsAndSendRequest();
                break;
            default:
                Logger.warn(this, "Unknown view id: " + view.getId());
        }
    }

    /**
     * Runs checks in a fixed order and stops at the first failure: it marks the failing field red,
     * shows one error dialog and sends nothing. An empty phone is accepted in both modes, and a
     * non-empty one must match PATTERN_PHONE.
     */
    private void checkInpuutFieldsAndSendRequest() {
        String phone = mPhoneEditText.getText().toString();
        if (!TextUtils.isEmpty(phone) && !Constants.PATTERN_PHONE.matcher(phone).matches()) {
            mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
            showErrorDialog(getString(R.string.message_error_incorrect_phone));
            return;
        }

        if (UserTable.getInstance().isUserActive()) {
            //Update user Data
            String oldPassword = mOldPasswordEditText.getText().toString();
            String newPassword = mNewPasswordEditText.getText().toString();
            String oldPhone = UserTable.getInstance().getPhoneNumber();

            // An active user who leaves the phone equal to the stored one and both password fields
            // empty has nothing to send, so the request is skipped with a please-fill-data
            // message.
            if (TextUtils.equals(phone, oldPhone) && TextUtils.isEmpty(oldPassword) && TextUtils.isEmpty(newPassword)) {
                showErrorDialog(getString(R.string.message_error_please_fill_data));
                return;
            }

            // When both passwords are given, each must match PATTERN_PASSWORD and they must
            // differ; for example old "abc123" and new "abc123" pass the format checks and then
            // fail here.
            if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
                if(!Constants.PATTERN_PASSWORD.matcher(oldPassword).matches()) {
                    mOldPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
                    showErrorDialog(getString(R.string.message_error_incorrect_password_format));
                    return;
                }
                if (!Constants.PATTERN_PASSWORD.matcher(newPassword).matches()) {
                    mNewPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
                    showErrorDialog(getString(R.string.message_error_incorrect_password_format));
                    return;
                }

                if (TextUtils.equals(oldPassword, newPassword)) {
                    showErrorDialog(getString(R.string.message_error_new_pass_should_diff));
                    return;
                }
            }

            // Exactly one password field filled is an error: old empty with new filled flags the
            // old field, and new empty with old filled flags the new field.
            if (TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
                mOldPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
                showErrorDialog(getString(R.string.message_error_old_pass_dont_match));
                return;
            }
            if (TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(oldPassword)) {
                mNewPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
                showErrorDialog(getString(R.string.message_error_new_pass_empty));
                return;
            }

            // The email comes from UserTable rather than the field, because the field is disabled
            // for active users.
            String email = UserTable.getInstance().getEmail();
            sendUserUpdateRequest(email, phone, oldPassword, newPassword);
        } else {
            //Activate/Create user
            String email = mEmailEditText.getText().toString();
            // In create mode the email is required and must match PATTERN_EMAIL, while the
            // password may be empty and is checked for format only when given.
            if (TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
                mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
                showErrorDialog(getString(R.string.message_error_incorrect_email));
                return;
            }

            String password = mSetPasswordEditText.getText().toString();
            if(!TextUtils.isEmpty(password) && !Constants.PATTERN_PASSWORD.matcher(password).matches()) {
                mSetPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
                showErrorDialog(getString(R.string.message_error_incorrect_password_format));
                return;
            }

            sendUserNewRequest(email, phone, password);
        }
    }

    /**
     * Builds the local user record from the user id in AuthorizeTable plus the email and phone of
     * the last sent request, always with status ACTIVE, so a successful create makes the next
     * updateUI call show active mode.
     */
    private void updateUserInfo() {
        int uid = AuthorizeTable.getInstance().getUserId();
        String email = mUserUpdateRequest.getEmail();
        String phone = mUserUpdateRequest.getPhone();
        UserTable.getInstance().setUserViewResponseData(new UserViewResponseData(uid, email, phone,
                UserViewResponseData.UserStatus.ACTIVE));
    }

    private BaseFragment.RequestListener<UserDeleteResponseData> mUserDeleteRequestListener =
            new BaseFragment.RequestListener<UserDeleteResponseData>() {

                @Override
                public void onResponse(UserDeleteResponseData response) {
                    //Logout from application
                    if (response.isDeleted()) {
                        FGBDDApplication.getInstance().logout(false);
                    } else {
                        showErrorDialog(getBaseActivity().getString(R.string.message_error_delete_profile));
                    }
                }
            };

    private BaseFragment.RequestListener<UserUpdateResponseData> mUserUpdateRequestListener =
            new RequestListener<UserUpdateResponseData>() {
                @Override
                public void onResponse(UserUpdateResponseData response) {
                    // On success the user data is stored, the password panel is collapsed if open
                    // and the message depends on isActivated. updateUI runs on both outcomes,
                    // which clears the password fields even when the update failed.
                    if (response.isUpdated()) {
                        //Create local user
                        updateUserInfo();
                        if (mResetPasswordExpandablePanel.isExpanded()) {
                            mResetPasswordExpandablePanel.toggle();
                        }
                        showMessageDialog(ProfileFragment.this.getString(response.isActivated() ?
                                R.string.message_info_profile_activated : R.string.message_info_profile_updated));
                    } else {
                        showErrorDialog(getString(R.string.message_error_update_profile));
                    }
                    updateUI();
                }

                @Override
                public void onServerError(VolleyError volleyError) {
                    // Only an APIServerError with error id 103 and a non-null invalid-argument
                    // list is handled here. Each known argument name marks its field red and sets
                    // its own message. With two or more names the message becomes the generic
                    // incorrect-input text: ["email", "phone_number"] gives errorCount 2 and that
                    // generic message, while ["old_password"] alone gives the old-password
                    // message. A list naming none of the four keeps messageId at -1, so no dialog
                    // is shown, and the method still returns without reaching the base handler.
                    if (volleyError instanceof APIServerError) {
                        APIServerError apiServerError = (APIServerError) volleyError;

                        if (apiServerError.getErrorId() == 103) {
                            List<String> argsList = apiServerError.getInvalidArguments();
                            if (argsList != null) {
                                int messageId = -1;
                                int errorCount = 0;
                                if (argsList.contains("email")) {
                                    mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
                                    messageId = R.string.message_error_incorrect_email;
                                    ++errorCount;
                                }
                                if (argsList.contains("phone_number")) {
                                    mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
                                    messageId = R.string.message_error_incorrect_phone;
                                    ++errorCount;
                                }
                                if (argsList.contains("new_password")) {
                                    // An inactive user types it into the set-password field.
                                    (UserTable.getInstance().isUserActive() ? mNewPasswordEditText : mSetPasswordEditText)
                                            .setBackgroundResource(R.drawable.input_light_error);
                                    messageId = R.string.message_error_incorrect_password;
                                    ++errorCount;
                                }
                                if (argsList.contains("old_password")) {
                                    mOldPasswordEditText.setBackgroundResource(R.drawable.input_light_error);
                                    messageId = R.string.message_error_incorrect_old_password;
                                    ++errorCount;
                                }

                                if (errorCount > 1) {
                                    messageId = R.string.message_error_incorrect_input;
                                }
                                if (messageId >= 0) {
                                    showErrorDialog(getString(messageId));
                                }
                                return;
                            }
                        }
                    }

                    // Every other error falls through to the base listener's handling.
                    super.onServerError(volleyError);
                }
            };

    private void sendUserNewRequest(String email, String phone, String password) {
        // CREATE sends the set-password text, which may be empty, in the password slot and null
        // for the old password.
        mUserUpdateRequest = new UserUpdateRequest(UserUpdateRequest.UserUpdateAction.CREATE,
                email, phone, password, null, mUserUpdateRequestListener);
        mUserUpdateRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mUserUpdateRequest);
    }

    private void sendUserUpdateRequest(String email, String phone,
                                       String oldPassword, String newPassword) {
        // The new password goes in the same slot that CREATE uses for its password, and the old
        // password goes after it.
        mUserUpdateRequest = new UserUpdateRequest(UserUpdateRequest.UserUpdateAction.UPDATE,
                email, phone, newPassword, oldPassword, mUserUpdateRequestListener);
        mUserUpdateRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mUserUpdateRequest);
    }

    private void sendUserDeleteRequest() {
        // Prevents a second delete request while the previous one is still pending.
        if (mUserDeleteRequest != null && mUserDeleteRequest.isPending()) {
            Logger.warn(this, "User delete request is pending.");
            return;
        }

        mUserDeleteRequest = new UserDeleteRequest(mUserDeleteRequestListener);
        mUserDeleteRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mUserDeleteRequest);
    }

    //OnDialogListener implementation------------------------------------------
    @Override
    public void onPositiveButtonClick(int dialogId) {
        // Only the delete dialog's positive answer triggers a request; other ids are logged.
        switch (dialogId) {
            case DIALOG_ID_DELETE:
                sendUserDeleteRequest();
                break;
            default:
                Logger.warn(this, "Unknown dialog id: " + dialogId);
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        // Cancelling the delete dialog needs no action; unknown ids are logged.
        switch (dialogId) {
            case DIALOG_ID_DELETE:
                break;
            default:
                Logger.warn(this, "Unknown dialog id: " + dialogId);
        }
    }

    @Override
    public String getFragmentFlurryName() {
        // The analytics name is read from a string resource, so it needs an attached context.
        return getString(R.string.flurry_tag_profile);
    }
}
