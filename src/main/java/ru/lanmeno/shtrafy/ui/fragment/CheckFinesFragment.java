/*
 * Shows a form where the user enters vehicle and document details, checks them against patterns,
 * and submits them as a new requisite before opening the current-fines screen. The region field
 * decides which extra document fields appear: each text change calls updateFields, which asks
 * ServicedRegionsTable which fields the region requires and shows only those. On submit, every
 * visible field is validated into mRequisite. Offline, the requisite is stored only through
 * DBHelper; online, a ReqsNewRequest runs, and its listener stores the returned id locally and, if
 * a GCM registration id exists, sends a SubscriptionNewRequest before navigating. Field contents
 * are saved to SettingsTable in onPause and restored in onCreateView, unless a Requisite was
 * passed as an argument.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.datatable.SettingsTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.helper.DialogHelper;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.ServicedRegion;
import ru.lanmeno.shtrafy.model.Subscription;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsNewResponseData;
import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionNewResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsNewRequest;
import ru.lanmeno.shtrafy.network.api.subscription.SubscriptionNewRequest;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.MaskedTextWatcher;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * mRequisite is rebuilt on each submit and then read by both request listeners and by
 * startCurrentFinesActivity, so those callbacks always act on the most recent submission.
 */
public class CheckFinesFragment extends BaseFragment {

  /**
   * Argument key for a Requisite that prefills the form. The other keys name the entries of the
   * input snapshot that onPause writes to SettingsTable and onCreateView reads back.
   */
  private static final String EXTRAS_KEY_REQUISITE = "EXTRAS_KEY_REQUISITE";
  private static final String EXTRAS_KEY_AUTO_NUMBER = "EXTRAS_KEY_AUTO_NUMBER";
  private static final String EXTRAS_KEY_REGION = "EXTRAS_KEY_REGION";
  private static final String EXTRAS_KEY_DRIVER_LICENSE = "EXTRAS_KEY_DRIVER_LICENSE";
  private static final String EXTRAS_KEY_REGISTRATION_LICENSE = "EXTRAS_KEY_REGISTRATION_LICENSE";
  private static final String EXTRAS_KEY_REGISTRATION_FULL_LICENSE = "EXTRAS_KEY_REGISTRATION_FULL_LICENSE";
  private static final String EXTRAS_KEY_TAT_OKATO = "EXTRAS_KEY_TAT_OKATO";
  private static final String EXTRAS_KEY_FIO = "EXTRAS_KEY_FIO";

  /**
   * Static, so every instance tags its ReqsNewRequest and SubscriptionNewRequest with the same
   * object.
   */
  private static final Object REQUEST_TAG = new Object();

  private EditText mAutoNumberEditText;
  private EditText mRegionEditText;
  private EditTextWithHint mDriverLicenseView;
  private EditTextWithHint mRegistrationLicenseView;
  private EditTextWithHint mRegistrationFullLicenseView;
  private EditTextWithHint mTaOkatoView;
  private EditTextWithHint mFioView;

  private Requisite mRequisite;
  /**
   * The last field that updateViewVisibility made visible. updateFields gives this field the
   * keyboard send action.
   */
  private EditTextWithHint mLastEditText;


  public static CheckFinesFragment newInstance() {
    return newInstance(null);
  }

  /**
   * Both factories set an arguments bundle, even an empty one, so onCreateView can call
   * getArguments().containsKey without a null check. The requisite is stored only when it is
   * non-null.
   */
  public static CheckFinesFragment newInstance(Requisite requisite) {
    CheckFinesFragment f = new CheckFinesFragment();
    Bundle args = new Bundle();
    if (requisite != null) {
      args.putSerializable(EXTRAS_KEY_REQUISITE, requisite);
    }
    f.setArguments(args);
    f.setFragmentId(FragmentId.CHECK_FINES);
    f.setRootFragment(true);
    return f;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_check_fines, container, false);

    getSherlockActivity().setTitle(R.string.title_check_fines);

    mAutoNumberEditText = (EditText) view.findViewById(R.id.autoNumberEditText);
    mAutoNumberEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Any edit restores the normal background, removing the error background that
        // checkInputValues or onServerError set.
        mAutoNumberEditText.setBackgroundResource(R.drawable.selector_edit_text_dark);
      }
    });
    mAutoNumberEditText.addTextChangedListener(new MaskedTextWatcher(Constants.PATTERN_AUTO_NUMBER,
        new String[]{getString(R.string.hint_auto_number_format)}));

    final String defaultRegion = AuthorizeTable.getInstance().getDefaultRegion();
    mRegionEditText = (EditText) view.findViewById(R.id.regionEditText);
    // The text is set before the watcher below is attached, so this does not call updateFields
    // while the document field views are still unassigned.
    mRegionEditText.setText(defaultRegion);
    mRegionEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        mRegionEditText.setBackgroundResource(R.drawable.selector_edit_text_dark);
        // Each change to the region re-evaluates which document fields are shown, including each
        // partial value while the user types digit by digit.
        updateFields();
      }
    });
    mRegionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Acts only on focus loss. An emptied region is replaced by the default and a warning is
        // shown; that setText fires the watcher, so updateFields runs for the default region.
        if (!hasFocus) {
          String regionId = mRegionEditText.getText().toString();
          if (TextUtils.isEmpty(regionId)) {
            mRegionEditText.setText(defaultRegion);
            showErrorDialog(getString(R.string.message_warning_unsupported_region_id));
          }
        }
      }
    });

    mDriverLicenseView = (EditTextWithHint) view.findViewById(R.id.driverLicenseEditTextWithHint);
    // Each document field starts hidden; the updateFields call at the end of this method shows the
    // ones the region requires.
    mDriverLicenseView.setVisibility(View.GONE);

    mDriverLicenseView.setTitle(R.string.label_driver_license_number);
    mDriverLicenseView.setHint(R.string.hint_driver_license_format);
    mDriverLicenseView.setPattern(Constants.PATTERN_DRIVER_LICENSE,
        getResources().getStringArray(R.array.driver_license_formats));
    // The hint button replaces the menu content with a HintFragment carrying this document's
    // picture and description, then toggles the menu.
    mDriverLicenseView.setOnHintButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getBaseActivity().switchMenu(
            HintFragment.newInstance(R.drawable.drivers_license, R.string.label_driver_license_descriprion)
        );
        getBaseActivity().toggle();
      }
    });

    mRegistrationLicenseView =
        (EditTextWithHint) view.findViewById(R.id.registrationLicenseEditTextWithHint);
    mRegistrationLicenseView.setVisibility(View.GONE);
    mRegistrationLicenseView.setTitle(R.string.label_registration_lincense_number);
    mRegistrationLicenseView.setHint(R.string.hint_registration_license_format);
    mRegistrationLicenseView.setPattern(Constants.PATTERN_REGISTRATION_LICENSE,
        new String[] {getString(R.string.hint_registration_license_format)});
    // Requests capital letters; disableAutoSuggestions keeps this flag bit when it rewrites the
    // input type.
    mRegistrationLicenseView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    mRegistrationLicenseView.setOnHintButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getBaseActivity().switchMenu(
            HintFragment.newInstance(R.drawable.reg_certificate, R.string.label_registration_license_descriprion)
        );
        getBaseActivity().toggle();
      }
    });

    mRegistrationFullLicenseView =
        (EditTextWithHint) view.findViewById(R.id.registrationFullLicenseEditTextWithHint);
    mRegistrationFullLicenseView.setVisibility(View.GONE);
    mRegistrationFullLicenseView.setTitle(R.string.label_registration_full_lincense_number);
    mRegistrationFullLicenseView.setHint(R.string.hint_registration_full_license_format);
    mRegistrationFullLicenseView.setPattern(Constants.PATTERN_REGISTRATION_FULL_LICENSE,
        getResources().getStringArray(R.array.driver_license_full_formats));
    mRegistrationFullLicenseView.setOnHintButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getBaseActivity().switchMenu(
            HintFragment.newInstance(R.drawable.reg_certificate_full, R.string.label_registration_full_license_descriprion)
        );
        getBaseActivity().toggle();
      }
    });

    mTaOkatoView = (EditTextWithHint) view.findViewById(R.id.taOkatoEditTextWithHint);
    mTaOkatoView.setVisibility(View.GONE);
    mTaOkatoView.setTitle(R.string.label_ta_okato_number);
    mTaOkatoView.setHint(R.string.hint_ta_okato_format);
    mTaOkatoView.setPattern(Constants.PATTERN_OKATO, new String[] {getString(R.string.hint_ta_okato_format)});
    mTaOkatoView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

    mFioView = (EditTextWithHint) view.findViewById(R.id.fioEditTextWithHint);
    mFioView.setVisibility(View.GONE);
    mFioView.setTitle(R.string.label_fio);
    mFioView.setHint(R.string.hint_fio_format);
    // Only the characters listed in the pattern_fio string can be typed into the FIO field.
    mFioView.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.pattern_fio)));
    // The raw input type leaves that key listener in place.
    mFioView.getEditText().setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

    view.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkInputValues();
      }
    });

    // Runs after the input types above are set, because disableAutoSuggestions keeps the existing
    // flag bits and builds on them.
    disableAutoSuggestions(mAutoNumberEditText);
    disableAutoSuggestions(mDriverLicenseView.getEditText());
    disableAutoSuggestions(mRegistrationLicenseView.getEditText());
    disableAutoSuggestions(mRegistrationFullLicenseView.getEditText());

    // A passed Requisite takes priority over this snapshot; the snapshot is used only when there
    // is no requisite argument and it is not null.
    Bundle lastUserInputData = SettingsTable.getInstance().getLastUserInputData();

    if (getArguments().containsKey(EXTRAS_KEY_REQUISITE)) {
      Requisite requisite = (Requisite) getArguments().getSerializable(EXTRAS_KEY_REQUISITE);

      String autoNumber = requisite.getAutoNumber();
      mAutoNumberEditText.setText(autoNumber);
      // Puts the cursor at the end of the restored number.
      mAutoNumberEditText.setSelection(autoNumber.length());

      // Unlike the earlier setText, this runs with the watcher attached, so it already triggers
      // updateFields. Document fields get their text whether or not they end up shown.
      mRegionEditText.setText(requisite.getRegionId());
      mDriverLicenseView.setText(requisite.getDriverLicense());
      mRegistrationLicenseView.setText(requisite.getRegistrationLicense());
      mRegistrationFullLicenseView.setText(requisite.getRegistrationFullLicense());
      mTaOkatoView.setText(requisite.getOkato());
      mFioView.setText(requisite.getFio());
    } else if (lastUserInputData != null) {
      String autoNumber = lastUserInputData.getString(EXTRAS_KEY_AUTO_NUMBER);
      mAutoNumberEditText.setText(autoNumber);
      mAutoNumberEditText.setSelection(autoNumber.length());

      mRegionEditText.setText(lastUserInputData.getString(EXTRAS_KEY_REGION));
      mDriverLicenseView.setText(lastUserInputData.getString(EXTRAS_KEY_DRIVER_LICENSE));
      mRegistrationLicenseView.setText(lastUserInputData.getString(EXTRAS_KEY_REGISTRATION_LICENSE));
      mRegistrationFullLicenseView.setText(lastUserInputData.getString(EXTRAS_KEY_REGISTRATION_FULL_LICENSE));
      mTaOkatoView.setText(lastUserInputData.getString(EXTRAS_KEY_TAT_OKATO));
      mFioView.setText(lastUserInputData.getString(EXTRAS_KEY_FIO));
    }

    // Needed when neither branch ran, so visibility is computed once with every view set up. For a
    // region that is not serviced, all document fields stay hidden.
    updateFields();

    if (!Utils.isOnline(getActivity())) {
      // Only a warning: the form stays usable offline, and checkInputValues then saves the
      // requisite locally.
      DialogHelper.showMessageDialog(getSherlockActivity(), R.string.title_warning, R.string.message_warning_offline);
    }

    return view;
  }

  @SuppressWarnings("MagicConstant")
  private void disableAutoSuggestions(EditText editText) {
    // Masking with TYPE_MASK_FLAGS keeps only the flag bits and drops the previous class and
    // variation before the new bits are ORed in.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // From Honeycomb on, the visible-password variation is added so the keyboard stops offering
      // word suggestions. The flags set earlier on the field, such as capitals, are kept.
      editText.setInputType((editText.getInputType() & InputType.TYPE_MASK_FLAGS)|
          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    } else {
      // Before Honeycomb, only the no-suggestions flag is added.
      editText.setInputType((editText.getInputType() & InputType.TYPE_MASK_FLAGS)|
          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
  }

  /**
   * Updates text fields by the serviced region entered in the region field.
   * For every field sets visible if it required and invisible otherwise.
   */
  protected void updateFields() {
    String regionId = mRegionEditText.getText().toString();
    ServicedRegion servicedRegion = ServicedRegionsTable.getInstance().getServicedRegion(regionId);
    // A null region, or one whose fines list is empty, hides every document field.
    if (servicedRegion == null || servicedRegion.getFines().isEmpty()) {
      Logger.warn(this, "Region not found or not supported, id: " + regionId);

      mDriverLicenseView.setVisibility(View.GONE);
      mRegistrationLicenseView.setVisibility(View.GONE);
      mRegistrationFullLicenseView.setVisibility(View.GONE);
      mTaOkatoView.setVisibility(View.GONE);
      mFioView.setVisibility(View.GONE);
    } else {
      Logger.debug(this, "Main region id: " + servicedRegion.getId());

      // Fields are processed in this fixed order, so mLastEditText ends as the last required one
      // among driver license, registration, full registration, OKATO and FIO.
      updateViewVisibility(servicedRegion, ServicedRegion.GetFinesFields.DRIVER_LICENSE, mDriverLicenseView);
      updateViewVisibility(servicedRegion, ServicedRegion.GetFinesFields.REGISTRATION, mRegistrationLicenseView);
      updateViewVisibility(servicedRegion, ServicedRegion.GetFinesFields.REGISTRATION_FULL,
          mRegistrationFullLicenseView);
      updateViewVisibility(servicedRegion, ServicedRegion.GetFinesFields.TAT_OKATO, mTaOkatoView);
      updateViewVisibility(servicedRegion, ServicedRegion.GetFinesFields.FIO, mFioView);

      // The send action is attached on each call. For example, with a region requiring the driver
      // license and FIO, mLastEditText ends as mFioView, so pressing send on its keyboard runs
      // checkInputValues.
      if (mLastEditText != null) {
        mLastEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEND);
        mLastEditText.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
              checkInputValues();
              return true;
            }
            return false;
          }
        });
      }
    }
  }

  /**
   * Sets visible of invisible required field in ServicedRegion for passed view
   * @param servicedRegion serviceRegion to get information about field
   * @param fieldToUpdate field type in ServicedRegion
   * @param view view to update
   */
  private void updateViewVisibility(final ServicedRegion servicedRegion,
      final ServicedRegion.GetFinesFields fieldToUpdate, final EditTextWithHint view) {
    // Each required field overwrites mLastEditText, so the field processed last wins.
    if (servicedRegion.isFieldRequired(fieldToUpdate)) {
      mLastEditText = view;
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * Checks input values using patterns, populates requisite and starts request if check
   * is successful
   */
  private void checkInputValues() {
    // A fresh Requisite each time, so values from an earlier, partly invalid attempt are not
    // carried over.
    mRequisite = new Requisite();

    // Every field is checked even after an error, so all wrong fields are marked in one pass and a
    // single dialog is shown.
    boolean shouldShowErrorInput = false;

    // Check auto number
    String autoNumber = mAutoNumberEditText.getText().toString();
    if (TextUtils.isEmpty(autoNumber) ||
        !Constants.PATTERN_AUTO_NUMBER.matcher(autoNumber).matches()) {
      mAutoNumberEditText.setBackgroundResource(R.drawable.input_dark_error);
      shouldShowErrorInput = true;
    } else {
      mRequisite.setAutoNumber(autoNumber);
    }

    // Check region
    String regionId = mRegionEditText.getText().toString();
    // TextUtils.isDigitsOnly returns true for an empty string, so an empty region passes this test
    // and only isRegionServiced can reject it.
    if (!TextUtils.isDigitsOnly(regionId)) {
      mRegionEditText.setBackgroundResource(R.drawable.input_dark_error);
      shouldShowErrorInput = true;
    } else if (!ServicedRegionsTable.getInstance().isRegionServiced(regionId)) {
      mRegionEditText.setBackgroundResource(R.drawable.input_dark_error);
      shouldShowErrorInput = true;
    } else {
      mRequisite.setRegionId(regionId);
    }

    // Check driver license
    if (mDriverLicenseView.getVisibility() == View.VISIBLE) {
      String driverLicense = mDriverLicenseView.getText().toString();
      if (TextUtils.isEmpty(driverLicense) ||
          !Constants.PATTERN_DRIVER_LICENSE.matcher(driverLicense).matches()) {
        mDriverLicenseView.setError();
        shouldShowErrorInput = true;
      } else {
        mRequisite.setDriverLicense(driverLicense);
      }
    }

    // Check registration license
    if (mRegistrationLicenseView.getVisibility() == View.VISIBLE) {
      String registrationLicense = mRegistrationLicenseView.getText().toString();
      if (TextUtils.isEmpty(registrationLicense) ||
          !Constants.PATTERN_REGISTRATION_LICENSE.matcher(registrationLicense).matches()) {
        mRegistrationLicenseView.setError();
        shouldShowErrorInput = true;
      } else {
        mRequisite.setRegistrationLicense(registrationLicense);
      }
    }

    // Check registration full license
    if (mRegistrationFullLicenseView.getVisibility() == View.VISIBLE) {
      String registrationFullLicense = mRegistrationFullLicenseView.getText().toString();
      if (TextUtils.isEmpty(registrationFullLicense) ||
          !Constants.PATTERN_REGISTRATION_FULL_LICENSE.matcher(registrationFullLicense).matches()) {
        mRegistrationFullLicenseView.setError();
        shouldShowErrorInput = true;
      } else {
        mRequisite.setRegistrationFullLicense(registrationFullLicense);
      }
    }

    // Check okato
    if (mTaOkatoView.getVisibility() == View.VISIBLE) {
      String okato = mTaOkatoView.getText().toString();
      if (TextUtils.isEmpty(okato) || !Constants.PATTERN_OKATO.matcher(okato).matches()) {
        mTaOkatoView.setError();
        shouldShowErrorInput = true;
      } else {
        mRequisite.setOkato(okato);
      }
    }

    // Check FIO
    if (mFioView.getVisibility() == View.VISIBLE) {
      // Only the FIO is trimmed before matching; the other values are matched exactly as typed.
      String fio = mFioView.getText().toString().trim();
      if (TextUtils.isEmpty(fio) || !Constants.PATTERN_FIO.matcher(fio).matches()) {
        mFioView.setError();
        shouldShowErrorInput = true;
      } else {
        mRequisite.setFio(fio);
      }
    }

    mRequisite.setUserId(AuthorizeTable.getInstance().getUserId());

    // With a connection the server request follows. Without one, the requisite gets only a local
    // inner id from DBHelper and no server requisite id, and the fines screen opens at once.
    if (shouldShowErrorInput) {
      showErrorDialog(getString(R.string.message_error_incorrect_input));
    } else {
      if (Utils.isOnline(getActivity())) {
        sendReqsNewRequest();
      } else {
        long innerId = DBHelper.getInstance().addRequisite(mRequisite);
        mRequisite.setInnerId(innerId);
        startCurrentFinesActivity();
      }
    }
  }

  /**
   * Remove all user input from fields and show current fines for the requisite.
   */
  private void startCurrentFinesActivity() {
    // Clears first. Setting the region back to the default fires its watcher, which recomputes the
    // visible fields, and any later save in onPause records the cleared form rather than the
    // submitted values.
    clearInputFields();
    getBaseActivity().switchContent(
        CurrentFinesFragment.newInstance(mRequisite, false)
    );
  }

  /**
   * CLear user input from all fields.
   */
  private void clearInputFields() {
    mAutoNumberEditText.setText("");
    mRegionEditText.setText(AuthorizeTable.getInstance().getDefaultRegion());
    mDriverLicenseView.setText("");
    mRegistrationLicenseView.setText("");
    mRegistrationFullLicenseView.setText("");
    mTaOkatoView.setText("");
    mFioView.setText("");
  }


  /**
   * Sends request to server to store requisites. Tags it with REQUEST_TAG to allow
   * cancelling request.
   */
  private void sendReqsNewRequest() {
    // Sends the mRequisite filled by checkInputValues, so it must be complete before this call.
    ReqsNewRequest reqsNewRequest = new ReqsNewRequest(mRequisite, mReqsNewRequestListener);
    reqsNewRequest.setTag(REQUEST_TAG);
    RequestManager.execute(reqsNewRequest);
  }

  /**
   * Listener to server response. Stores the new requisite and either subscribes it
   * to push notifications or shows current fines.
   */
  private RequestListener<ReqsNewResponseData> mReqsNewRequestListener = new RequestListener<ReqsNewResponseData>() {
    @Override
    public void onRequestFinished() {}

    @Override
    public void onResponse(ReqsNewResponseData response) {
      // The server id serves as the duplicate key: if the local database already holds a requisite
      // with it, nothing is stored and an error is shown.
      int requisiteId = response.getRequisiteId();
      if (DBHelper.getInstance().hasRequisite(requisiteId)) {
        hideProgressDialog();
        showErrorDialog(getString(R.string.message_error_requisites_dublicate));
      } else {
        // The server id is set before the insert so the stored row carries it. The returned local
        // id is then kept on mRequisite for the fines screen.
        mRequisite.setRequisiteId(requisiteId);
        long innerRequisiteId = DBHelper.getInstance().addRequisite(mRequisite);
        mRequisite.setInnerId(innerRequisiteId);

        // Without a GCM registration id, no subscription is attempted and the fines screen opens
        // right away; otherwise navigation waits for the subscription listener.
        String registrationId = GCMRegistrar.getRegistrationId(FGBDDApplication.getInstance());
        if (TextUtils.isEmpty(registrationId)) {
          hideProgressDialog();
          startCurrentFinesActivity();
        } else {
          sendSubscriptionNewRequest(requisiteId);
        }
      }
    }

    @Override
    public void onServerError(VolleyError volleyError) {
      // The progress dialog is hidden for every error. An APIServerError with error id 103 and a
      // non-null list of invalid arguments only marks the named fields and returns; any other
      // error goes to the base handling.
      hideProgressDialog();
      if (volleyError instanceof APIServerError) {
        APIServerError apiError = (APIServerError) volleyError;
        if (apiError.getErrorId() == 103 && apiError.getInvalidArguments() != null) {
          List<String> invalidArgs = apiError.getInvalidArguments();
          if (invalidArgs.contains("auto_number")) {
            mAutoNumberEditText.setBackgroundResource(R.drawable.input_dark_error);
          }
          if (invalidArgs.contains("region")) {
            mRegionEditText.setBackgroundResource(R.drawable.input_dark_error);
          }
          if (invalidArgs.contains("driver_license")) {
            mDriverLicenseView.setBackgroundResource(R.drawable.input_dark_error);
          }
          if (invalidArgs.contains("registration_full")) {
            mRegistrationFullLicenseView.setBackgroundResource(R.drawable.input_dark_error);
          }

          return;
        }
      }
      super.onServerError(volleyError);
    }
  };

  /**
   * Sends message to subscribe device to GCM.
   * @param requisiteId ID of the requisite to subscribe
   */
  private void sendSubscriptionNewRequest(final int requisiteId) {
    // Subscribes the server requisite id through SubscriptionVia.ANDROID, using the device's
    // current GCM registration id.
    String registrationId = GCMRegistrar.getRegistrationId(FGBDDApplication.getInstance());
    SubscriptionNewRequest subscriptionNewRequest = new SubscriptionNewRequest(requisiteId,
        Subscription.SubscriptionVia.ANDROID, registrationId, mSubscriptionNewRequestListener);
    subscriptionNewRequest.setTag(REQUEST_TAG);
    RequestManager.execute(subscriptionNewRequest);
  }

  /**
   * Listeners for server response. After finished request starts next activity.
   */
  private RequestListener<SubscriptionNewResponseData> mSubscriptionNewRequestListener = new RequestListener<SubscriptionNewResponseData>() {
    @Override
    public void onRequestFinished() {
      // Navigation is tied to onRequestFinished rather than onResponse. The empty handlers below
      // replace the base handling of responses, errors and cancellation, so this listener itself
      // reports no subscription outcome.
      super.onRequestFinished();
      startCurrentFinesActivity();
    }

    @Override
    public void onResponse(SubscriptionNewResponseData response) {}

    @Override
    public void onServerError(VolleyError volleyError) {}

    @Override
    public void onRequestCanceled() {}
  };

  @Override
  public void onPause() {
    super.onPause();

    // Saves every field's current text, hidden fields included, so onCreateView can restore the
    // form. A requisite argument still takes precedence on restore.
    Bundle lastUserInputData = new Bundle();
    lastUserInputData.putString(EXTRAS_KEY_AUTO_NUMBER, mAutoNumberEditText.getText().toString());
    lastUserInputData.putString(EXTRAS_KEY_REGION, mRegionEditText.getText().toString());
    lastUserInputData.putString(EXTRAS_KEY_DRIVER_LICENSE, mDriverLicenseView.getText().toString());
    lastUserInputData.putString(EXTRAS_KEY_REGISTRATION_LICENSE, mRegistrationLicenseView.getText().toString());
    lastUserInputData.putString(EXTRAS_KEY_REGISTRATION_FULL_LICENSE, mRegistrationFullLicenseView.getText().toString());
    lastUserInputData.putString(EXTRAS_KEY_TAT_OKATO, mTaOkatoView.getText().toString());
    lastUserInputData.putString(EXTRAS_KEY_FIO, mFioView.getText().toString());
    SettingsTable.getInstance().setLastUserInputData(lastUserInputData);
  }

  @Override
  public String getFragmentFlurryName() {
    // Returns the tracking name string resource for this screen.
    return getString(R.string.flurry_tag_check_fines);
  }

}
