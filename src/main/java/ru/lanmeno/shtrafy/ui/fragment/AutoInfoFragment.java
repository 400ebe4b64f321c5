/*
 * Shows the stored details of one Requisite and lets the user start, stop or resume its push,
 * email and SMS subscriptions, or delete the requisite. onCreateView reads the Requisite from the
 * arguments and fills the detail rows. It then either fetches the subscription list from the
 * server or, when offline, builds the buttons from local tables through updateUI. Each button
 * keeps its current Subscription in a view tag, and onClick reads that tag to decide whether to
 * create, stop or resume. Email and SMS subscriptions for a user who is not yet active first send
 * a user create or update request. That request's listener then shows an activation dialog or
 * sends the subscription request. Several listeners finish by refetching subscriptions, and that
 * reply writes to DBHelper and calls updateUI again.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.helper.DialogHelper;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.ServicedRegion;
import ru.lanmeno.shtrafy.model.Subscription;
import ru.lanmeno.shtrafy.model.Subscription.SubscriptionStatus;
import ru.lanmeno.shtrafy.model.Subscription.SubscriptionVia;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsDeleteResponseData;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsSubscriptionsResponseData;
import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionActivateResponseData;
import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionNewResponseData;
import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionNewResponseData.NotReady;
import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionStopResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserUpdateResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData.UserStatus;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsDeleteRequest;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsSubscriptionsRequest;
import ru.lanmeno.shtrafy.network.api.subscription.SubscriptionActivateRequest;
import ru.lanmeno.shtrafy.network.api.subscription.SubscriptionNewRequest;
import ru.lanmeno.shtrafy.network.api.subscription.SubscriptionStopRequest;
import ru.lanmeno.shtrafy.network.api.user.UserUpdateRequest;
import ru.lanmeno.shtrafy.network.api.user.UserUpdateRequest.UserUpdateAction;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.ui.dialog.SimpleDialogListener;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.PhoneTextWatcher;
import ru.lanmeno.shtrafy.util.SimpleTextWatcher;
import ru.lanmeno.shtrafy.util.TextUtilsEx;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Screen for a single requisite; it also receives its own dialog button callbacks and the clicks
 * of its three subscription buttons.
 */
public class AutoInfoFragment extends BaseFragment implements OnDialogListener, View.OnClickListener {

	/**
	 * Argument key under which newInstance stores the Requisite; onCreateView throws if the key is
	 * absent.
	 */
	private static final String EXTRAS_KEY_REQUISUTE = "EXTRAS_KEY_REQUISUTE";

	/**
	 * Dialog ids are routed in onPositiveButtonClick and onNegativeButtonClick; the
	 * stop-subscription dialog is shown with its own SimpleDialogListener instead of this
	 * fragment, so neither switch handles it.
	 */
	private static final int DIALOG_ID_DELETE = 100;
	private static final int DIALOG_ID_SUBSCRIPTION_STOP = 101;
	private static final int DIALOG_ID_USER_ACTIVATED_EMAIL = 102;
	private static final int DIALOG_ID_USER_ACTIVATED_SMS = 103;
	private static final int DIALOG_ID_USER_EMAIL_IN_USE = 104;

	/**
	 * Id of the delete action added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_ID_DELETE = 1001;

	/**
	 * Tag put on every request this fragment sends; being static, the same object is shared by
	 * every instance of the fragment.
	 */
	private static final Object REQUEST_TAG = new Object();

	/**
	 * Set from the arguments in onCreateView; its requisite id, inner id and region id drive every
	 * lookup and request below.
	 */
	private Requisite mRequisite;

	private TextView mEmailTextView;
	private TextView mPhoneTextView;

	private EditText mEmailEditText;
	private EditText mEmailSmsEditText;
	private EditText mPhoneEditText;

	private Button mGcmButton;
	private Button mEmailButton;
	private Button mSmsButton;

	/**
	 * Holds the last user create or update request so updateUserInfo can read back the email and
	 * phone that were sent; each send overwrites it.
	 */
	private UserUpdateRequest mUserUpdateRequest;
	/**
	 * Holds the last subscription-create request so mSubscriptionNewRequestListener knows which
	 * channel a NotReady reply refers to; each send overwrites it.
	 */
	private SubscriptionNewRequest mSubscriptionNewRequest;

	/**
	 * Stores the Requisite as a Serializable argument and configures back navigation to the
	 * MyAutosFragment root, an options menu, an up arrow and a retained instance.
	 */
	public static AutoInfoFragment newInstance(Requisite requisite) {
		AutoInfoFragment fragment = new AutoInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRAS_KEY_REQUISUTE, requisite);
		fragment.setArguments(args);
		fragment.setReturnToRootByBackButton(true);
		fragment.setRootFragmentName(MyAutosFragment.class);
		fragment.setHasOptionsMenu(true);
		fragment.setHomeAsUpVisible(true);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_auto_info, container, false);

		getSherlockActivity().setTitle(R.string.title_auto_info);

		// A missing argument is a programming error, so the method fails fast instead of showing
		// an empty screen.
		Bundle args = getArguments();
		if (args != null && args.containsKey(EXTRAS_KEY_REQUISUTE)) {
			mRequisite = (Requisite) args.getSerializable(EXTRAS_KEY_REQUISUTE);
		} else {
			throw new IllegalArgumentException(getClass().getSimpleName() + ": Arguments not passed.");
		}

		// Each detail row follows the same rule: hidden when the value is null or empty, otherwise
		// shown as a formatted label plus value.
		TextView autoNumberTextView = (TextView) view.findViewById(R.id.autoNumberTextView);
		if (TextUtils.isEmpty(mRequisite.getAutoNumberWithRegion())) {
			autoNumberTextView.setVisibility(View.GONE);
		} else {
			autoNumberTextView.setVisibility(View.VISIBLE);
			autoNumberTextView.setText(TextUtilsEx.getFormattedTitleWithMessage(getActivity(), R.string.label_auto_number, mRequisite.getAutoNumberWithRegion()));
		}

		TextView driverLicenseTextView = (TextView) view.findViewById(R.id.driverLicenseTextView);
		if (TextUtils.isEmpty(mRequisite.getDriverLicense())) {
			driverLicenseTextView.setVisibility(View.GONE);
		} else {
			driverLicenseTextView.setVisibility(View.VISIBLE);
			driverLicenseTextView.setText(TextUtilsEx.getFormattedTitleWithMessage(getActivity(), R.string.label_driver_license_number, mRequisite.getDriverLicense()));
		}

		TextView registrationNumberTextView = (TextView) view.findViewById(R.id.registrationNumberTextView);
		if (TextUtils.isEmpty(mRequisite.getRegistrationLicense())) {
			registrationNumberTextView.setVisibility(View.GONE);
		} else {
			registrationNumberTextView.setVisibility(View.VISIBLE);
			registrationNumberTextView.setText(TextUtilsEx.getFormattedTitleWithMessage(getActivity(), R.string.label_registration_lincense_number, mRequisite.getRegistrationLicense()));
		}

		TextView registrationFullNumberTextView = (TextView) view.findViewById(R.id.registrationFullNumberTextView);
		if (TextUtils.isEmpty(mRequisite.getRegistrationFullLicense())) {
			registrationFullNumberTextView.setVisibility(View.GONE);
		} else {
			registrationFullNumberTextView.setVisibility(View.VISIBLE);
			registrationFullNumberTextView.setText(TextUtilsEx.getFormattedTitleWithMessage(getActivity(), R.string.label_registration_full_lincense_number,
					mRequisite.getRegistrationFullLicense()));
		}

		TextView tatOkatoTextView = (TextView) view.findViewById(R.id.tatOkatoTextView);
		if (TextUtils.isEmpty(mRequisite.getOkato())) {
			tatOkatoTextView.setVisibility(View.GONE);
		} else {
			tatOkatoTextView.setVisibility(View.VISIBLE);
			tatOkatoTextView.setText(TextUtilsEx.getFormattedTitleWithMessage(getActivity(), R.string.label_ta_okato_number, mRequisite.getOkato()));
		}

		TextView fioTextView = (TextView) view.findViewById(R.id.fioTextView);
		if (TextUtils.isEmpty(mRequisite.getFio())) {
			fioTextView.setVisibility(View.GONE);
		} else {
			fioTextView.setVisibility(View.VISIBLE);
			fioTextView.setText(TextUtilsEx.getFormattedTitleWithMessage(getActivity(), R.string.label_fio, mRequisite.getFio()));
		}

		// The contact labels and the three input fields start hidden; updateUI and the subscribe
		// methods reveal them when needed.
		mEmailTextView = (TextView) view.findViewById(R.id.emailTextView);
		mEmailTextView.setVisibility(View.GONE);
		mPhoneTextView = (TextView) view.findViewById(R.id.phoneTextView);
		mPhoneTextView.setVisibility(View.GONE);

		mEmailEditText = (EditText) view.findViewById(R.id.emailEditText);
		mEmailEditText.setVisibility(View.GONE);
		// Any edit resets the field's background, so an error drawable set after a failed check
		// disappears as soon as the user types.
		mEmailEditText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				mEmailEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
			}
		});

		mEmailSmsEditText = (EditText) view.findViewById(R.id.emailSmsEditText);
		mEmailSmsEditText.setVisibility(View.GONE);
		mEmailSmsEditText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				mEmailSmsEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
			}
		});

		mPhoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
		mPhoneEditText.setVisibility(View.GONE);
		// PhoneTextWatcher is registered first, then the background reset watcher; both run on
		// every change to the phone field.
		mPhoneEditText.addTextChangedListener(new PhoneTextWatcher());
		mPhoneEditText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				mPhoneEditText.setBackgroundResource(R.drawable.selector_edit_text_lite);
			}
		});

		// All three buttons share onClick, which dispatches on the view id and the Subscription in
		// the button's tag.
		mGcmButton = (Button) view.findViewById(R.id.gcmButton);
		mGcmButton.setOnClickListener(this);

		mEmailButton = (Button) view.findViewById(R.id.emailButton);
		mEmailButton.setOnClickListener(this);

		mSmsButton = (Button) view.findViewById(R.id.smsButton);
		mSmsButton.setOnClickListener(this);

		// When online, updateUI is deferred until the subscriptions reply, because that listener
		// calls it on success, on server error and on cancel; when offline, the buttons are built
		// from local data at once.
		if (Utils.isOnline(getActivity())) {
			sendReqsSubscriptionsRequest();
		} else {
			updateUI();
		}

		return view;
	}

	/**
	 * Enables a channel button only when the requisite's serviced region lists that channel id in
	 * getSubscribes; with no region or no list, the buttons keep whatever state they already have.
	 * It then stores each channel's Subscription from DBHelper on its button and styles it.
	 * Contact details are shown only when UserTable reports an active user.
	 */
	protected void updateUI() {
		ServicedRegion servicedRegion = ServicedRegionsTable.getInstance().getServicedRegion(mRequisite.getRegionId());
		if (servicedRegion != null && servicedRegion.getSubscribes() != null) {
			if (servicedRegion.getSubscribes().contains(SubscriptionVia.ANDROID.getId())) {
				mGcmButton.setEnabled(true);
				mGcmButton.setText(R.string.label_button_activate);
			}
			if (servicedRegion.getSubscribes().contains(SubscriptionVia.EMAIL.getId())) {
				mEmailButton.setEnabled(true);
				mEmailButton.setText(R.string.label_button_activate);
			}
			if (servicedRegion.getSubscribes().contains(SubscriptionVia.SMS.getId())) {
				mSmsButton.setEnabled(true);
				// The SMS button title embeds the annual SMS price from VariablesTable, formatted
				// through value_sms_price.
				mSmsButton.setText(getString(R.string.value_sms_price, VariablesTable.getInstance().getVariablesResponseData().getSmsSubscriptionAnnualPrice()));
			}
		}

		// The lookup may return null when no subscription is stored for that channel;
		// updateButtonStyle treats null as not subscribed.
		Subscription subscriptionGCM = DBHelper.getInstance().getSubscription(mRequisite.getRequisiteId(), SubscriptionVia.ANDROID);
		updateButtonStyle(mGcmButton, subscriptionGCM, getString(R.string.label_button_activate));

		Subscription subscriptionEmail = DBHelper.getInstance().getSubscription(mRequisite.getRequisiteId(), SubscriptionVia.EMAIL);
		updateButtonStyle(mEmailButton, subscriptionEmail, getString(R.string.label_button_activate));

		Subscription subscriptionSms = DBHelper.getInstance().getSubscription(mRequisite.getRequisiteId(), SubscriptionVia.SMS);
		// The SMS default title is the price text rather than the activate label, so an
		// unsubscribed SMS button keeps showing the price.
		updateButtonStyle(mSmsButton, subscriptionSms, getString(R.string.value_sms_price, VariablesTable.getInstance().getVariablesResponseData().getSmsSubscriptionAnnualPrice()));

		if (UserTable.getInstance().isUserActive()) {
			mEmailTextView.setVisibility(View.VISIBLE);
			mEmailTextView.setText(UserTable.getInstance().getEmail());

			// The phone row stays hidden when the active user has no phone number stored.
			String phoneNumber = UserTable.getInstance().getPhoneNumber();
			if (TextUtils.isEmpty(phoneNumber)) {
				mPhoneTextView.setVisibility(View.GONE);
			} else {
				mPhoneTextView.setVisibility(View.VISIBLE);
				mPhoneTextView.setText(phoneNumber);
			}
		}
	}

	/**
	 * The tag is written even on disabled buttons, because onClick relies on it. Only enabled
	 * buttons are restyled. A null subscription, or any status other than ACTIVE or STOPED, gets
	 * the blue button with defaultOnTitle. ACTIVE gets the grey checked look with the activated
	 * label. STOPED gets the blue button with the resume label. For example, a STOPED email
	 * subscription shows resume, and clicking it sends an activate request.
	 */
	private void updateButtonStyle(Button button, Subscription subscription, String defaultOnTitle) {
		button.setTag(R.id.TAG_KEY_SUBSCRIPTION, subscription);

		if (button.isEnabled()) {
			if (subscription == null) {
				setButtonActive(button, defaultOnTitle);
			} else {
				switch (subscription.getStatus()) {
					case ACTIVE:
						setButtonActivated(button, getString(R.string.label_button_activated));
						break;

					case STOPED:
						setButtonActive(button, getString(R.string.label_button_resume));
						break;
	
					default:
						setButtonActive(button, defaultOnTitle);
						break;
				}
			}
		}
	}

	/**
	 * Grey checked look used for a channel that is already subscribed.
	 */
	private void setButtonActivated(Button button, String title) {
		button.setText(title);
		button.setBackgroundResource(R.drawable.selector_button_lite_small_checked);
		button.setTextColor(Color.GRAY);
	}

	/**
	 * Blue look used for a channel the user can act on.
	 */
	private void setButtonActive(Button button, String title) {
		button.setText(title);
		button.setBackgroundResource(R.drawable.selector_button_blue_small);
		button.setTextColor(Color.WHITE);
	}

	/**
	 * Saves the returned subscriptions for the requisite in DBHelper, then redraws from that local
	 * copy.
	 */
	private RequestListener<ReqsSubscriptionsResponseData> mReqsSubscriptionsRequestListener = new RequestListener<ReqsSubscriptionsResponseData>() {

		@Override
		public void onResponse(ReqsSubscriptionsResponseData response) {
			DBHelper.getInstance().setSubscriptions(response.getRequisiteId(), response.getSubscriptions());
			updateUI();
		}
		
		@Override
		public void onServerError(VolleyError volleyError) {
			// API error id 303 opens CheckFinesFragment for this requisite; every other error gets
			// the default handling.
			if (volleyError instanceof APIServerError) {
				APIServerError apiError = (APIServerError) volleyError;

				switch (apiError.getErrorId()) {
					case 303:
						getBaseActivity().switchContent(CheckFinesFragment.newInstance(mRequisite));
						break;

						default:
							super.onServerError(volleyError);
							break;
				}
			} else {
				super.onServerError(volleyError);
			}
			// Called on every error path so the buttons still reflect the local database after a
			// failed refresh.
			updateUI();
		}

		@Override
		public void onRequestCanceled() {
			super.onRequestCanceled();
			updateUI();
		}
	};

	/**
	 * A non-null NotReady means the server did not create the subscription and lists what is
	 * missing; each flag is checked on its own, so several fields can be marked at once. Without
	 * NotReady the subscription was accepted, and the list is refetched.
	 */
	private RequestListener<SubscriptionNewResponseData> mSubscriptionNewRequestListener = new RequestListener<SubscriptionNewResponseData>() {

		@Override
		public void onResponse(SubscriptionNewResponseData response) {
			NotReady notReady = response.getNotReady();
			if (notReady != null) {
				if (notReady.isEmailRequired()) {
					// The channel of the request decides which email field is marked: the
					// email-only field for EMAIL, and the email field shown beside the phone field
					// for SMS.
					switch (mSubscriptionNewRequest.getVia()) {
						case EMAIL:
							mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
							break;

						case SMS:
							mEmailSmsEditText.setBackgroundResource(R.drawable.input_light_error);
							break;
	
						default:
							break;
					}
				}
				if (notReady.isPhoneNumberRequired()) {
					mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
				}
				// A required payment leaves this screen for PaySubscriptionFragment, passing the
				// payment details from the reply.
				if (notReady.isPaymentReuired()) {
					getBaseActivity().switchContent(PaySubscriptionFragment.newInstance(mRequisite, notReady.getPaymentRequired()));
				}
			} else {
				sendReqsSubscriptionsRequest();
			}
		}
	};

	/**
	 * After stopping, refetching the list restyles the button from the server's state.
	 */
	private RequestListener<SubscriptionStopResponseData> mSubscriptionStopRequestListener = new RequestListener<SubscriptionStopResponseData>() {

		@Override
		public void onResponse(SubscriptionStopResponseData response) {
			sendReqsSubscriptionsRequest();
		}
	};

	/**
	 * After resuming, the refetch turns the button back to the activated look.
	 */
	private RequestListener<SubscriptionActivateResponseData> mSubscriptionActivateRequestListener = new RequestListener<SubscriptionActivateResponseData>() {

		@Override
		public void onResponse(SubscriptionActivateResponseData response) {
			sendReqsSubscriptionsRequest();
		}
	};

	/**
	 * Listener for the email-only CREATE path. A successful update hides all three input fields.
	 * The activation check runs independently of the update check. An activated user is stored
	 * locally, and a dialog is shown whose positive button sends the email subscription. Otherwise
	 * the email subscription is sent right away.
	 */
	private RequestListener<UserUpdateResponseData> mUserUpdateRequestListener = new RequestListener<UserUpdateResponseData>() {

		@Override
		public void onResponse(UserUpdateResponseData response) {
			if (response.isUpdated()) {
				mEmailEditText.setVisibility(View.GONE);
				mEmailSmsEditText.setVisibility(View.GONE);
				mPhoneEditText.setVisibility(View.GONE);
			} else {
				showErrorDialog(getString(R.string.message_error_subscription_activation));
			}

			if (response.isActivated()) {
				updateUserInfo();
				showMessageDialog(DIALOG_ID_USER_ACTIVATED_EMAIL, getString(R.string.message_info_user_activated), AutoInfoFragment.this);
			} else {
				sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.EMAIL);
			}
		}

		@Override
		public void onServerError(VolleyError volleyError) {
			// Error id 103 with a list of invalid arguments marks the named fields. It shows one
			// message: incorrect email if only "email" is listed, incorrect phone if only
			// "phone_number" is, and the generic input message if both are. If neither is listed,
			// errorMsgId stays -1 and no dialog appears. Error id 602 asks whether to go to the
			// profile; the positive answer opens LoginFragment.
			if (volleyError instanceof APIServerError) {
				APIServerError apiError = (APIServerError) volleyError;

				switch (apiError.getErrorId()) {
					case 103:
						if (apiError.getInvalidArguments() != null) {
							int errorMsgId = -1;
							List<String> invalidArgs = apiError.getInvalidArguments();
							if (invalidArgs.contains("email")) {
								mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
								errorMsgId = R.string.message_error_incorrect_email;
							}
							if (invalidArgs.contains("phone_number")) {
								mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
								errorMsgId = R.string.message_error_incorrect_phone;
							}
							if (invalidArgs.contains("email") && invalidArgs.contains("phone_number")) {
								errorMsgId = R.string.message_error_incorrect_input;
							}

							if (errorMsgId >= 0) {
								showErrorDialog(getString(errorMsgId));
							}
						}
						break;

					case 602:
						DialogHelper.showQuestionDialog(getSherlockActivity(), DIALOG_ID_USER_EMAIL_IN_USE, 
								getString(R.string.title_warning),
								getString(R.string.message_question_email_in_use),
								getString(R.string.label_button_enter_profile),
								getString(android.R.string.cancel),
								AutoInfoFragment.this);
						break;

					default:
						super.onServerError(volleyError);
						break;
				}
			} else {
				super.onServerError(volleyError);
			}
		}
	};

	/**
	 * Listener for the UPDATE path from subscribeByPhone. It mirrors mUserUpdateRequestListener,
	 * but uses the SMS activation dialog id and sends an SMS subscription. It has no onServerError
	 * override, so errors get the default handling.
	 */
	private RequestListener<UserUpdateResponseData> mUserUpdatePhoneRequestListener = new RequestListener<UserUpdateResponseData>() {

		@Override
		public void onResponse(UserUpdateResponseData response) {
			if (response.isUpdated()) {
				mEmailEditText.setVisibility(View.GONE);
				mEmailSmsEditText.setVisibility(View.GONE);
				mPhoneEditText.setVisibility(View.GONE);
			} else {
				showErrorDialog(getString(R.string.message_error_subscription_activation));
			}

			if (response.isActivated()) {
				updateUserInfo();
				showMessageDialog(DIALOG_ID_USER_ACTIVATED_SMS, getString(R.string.message_info_user_activated), AutoInfoFragment.this);
			} else {
				sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.SMS);
			}
		}
	};

	/**
	 * Once the server confirms the deletion, the requisite's fines and the requisite itself are
	 * removed from the local database.
	 */
	private RequestListener<ReqsDeleteResponseData> mReqsDeleteRequestListener = new RequestListener<ReqsDeleteResponseData>() {

		@Override
		public void onResponse(ReqsDeleteResponseData response) {
			if (response.isDeleted()) {
				DBHelper.getInstance().removeFinesByRequisiteId(mRequisite.getRequisiteId(), false);
				DBHelper.getInstance().removeRequisitesByInnerId(mRequisite.getInnerId());

				// The count is taken after the removal: if other requisites remain, the screen
				// pops back; if none remain, it opens the no-argument CheckFinesFragment.
				if (DBHelper.getInstance().getRequisitesCount() > 0) {
					getBaseActivity().popBackStack();
				} else {
					getBaseActivity().switchContent(CheckFinesFragment.newInstance());
				}
			} else {
				showErrorDialog(getString(R.string.message_error_deleting_requisite));
			}
		}
	};

	@Override
	public void onClick(View view) {
		// The tag was set by updateButtonStyle; it is null when no subscription is stored or the
		// tag was never written.
		final Subscription subscription = (Subscription) view.getTag(R.id.TAG_KEY_SUBSCRIPTION);
		// No subscription, or one in ERROR status, is treated as not subscribed, so the button
		// starts a new subscription for its channel.
		if (subscription == null || subscription.getStatus() == SubscriptionStatus.ERROR) {
			switch (view.getId()) {
				case R.id.gcmButton:
					subscribeByPushNotifications();
					break;

				case R.id.emailButton:
					subscribeByEmail();
					break;

				case R.id.smsButton:
					subscribeByPhone();
					break;

				default:
					Logger.warn(this, "Unknown view id: " + view.getId());
					break;
			}
		} else {
			switch (subscription.getStatus()) {
				case ACTIVE:
					// The listener captures the final subscription so the stop request uses the id
					// of the subscription that was clicked.
					SimpleDialogListener simpleDialogListener = new SimpleDialogListener() {

						@Override
						public void onPositiveButtonClick(int dialogId) {
							sendSubscriptionStopRequest(subscription.getSubscriptionId());
						}
					};

					// Email and SMS ask for confirmation before stopping; any other channel, such
					// as push, is stopped at once.
					switch (subscription.getVia()) {
						case EMAIL:
							showQuestionDialog(DIALOG_ID_SUBSCRIPTION_STOP, 
									getString(R.string.message_question_subscription_stop_email),
									simpleDialogListener);
							break;

						case SMS:
							showQuestionDialog(DIALOG_ID_SUBSCRIPTION_STOP, 
									getString(R.string.message_question_subscription_stop_phone),
									simpleDialogListener);
							break;

						default:
							sendSubscriptionStopRequest(subscription.getSubscriptionId());
							break;
					}
					break;

				// A stopped subscription is resumed with its existing id instead of creating a new
				// one.
				case STOPED:
					sendSubscriptionActivateRequest(subscription.getSubscriptionId());
					break;

				default:
					Logger.warn(this, "Unknown subscription status: " + subscription.getStatusInt());
					break;
			}
		}
	}

	/**
	 * Marks the user as active locally, using the authorized user id and the email and phone of
	 * the last user request, so isUserActive becomes true without a server fetch. It is called
	 * only from the user update listeners, which run after a send has set mUserUpdateRequest.
	 */
	private void updateUserInfo() {
		int uid = AuthorizeTable.getInstance().getUserId();
		String email = mUserUpdateRequest.getEmail();
		String phone = mUserUpdateRequest.getPhone();
		UserTable.getInstance().setUserViewResponseData(new UserViewResponseData(uid, email, phone, UserStatus.ACTIVE));
	}

	private void subscribeByPushNotifications() {
		// An empty registration id means the device has no push registration, so the request is
		// not sent and a temporary-unavailable error is shown.
		String deviceToken = GCMRegistrar.getRegistrationId(FGBDDApplication.getInstance());
		if (TextUtils.isEmpty(deviceToken)) {
			showErrorDialog(getString(R.string.message_error_temp_unavailable));
		} else {
			sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.ANDROID, deviceToken);
		}
	}

	/**
	 * An active user subscribes straight away. Otherwise it takes two taps: the first reveals the
	 * email field and relabels the button Save. The second checks the text against
	 * Constants.PATTERN_EMAIL and sends a CREATE request, or marks the field and shows an error.
	 */
	private void subscribeByEmail() {
		if (UserTable.getInstance().isUserActive()) {
			sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.EMAIL);
		} else {
			if (mEmailEditText.getVisibility() == View.GONE) {
				mEmailEditText.setVisibility(View.VISIBLE);
				mEmailButton.setText(R.string.label_button_save);
			} else {
				String email = mEmailEditText.getText().toString();
				if (TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
					mEmailEditText.setBackgroundResource(R.drawable.input_light_error);
					showErrorDialog(getString(R.string.message_error_incorrect_email));
				} else {
					sendUserUpdateEmailRequest(email);
				}
			}
		}
	}

	/**
	 * The email and phone are read from UserTable before any branch, so later steps can fall back
	 * to stored values.
	 */
	private void subscribeByPhone() {
		String email = UserTable.getInstance().getEmail();
		String phone = UserTable.getInstance().getPhoneNumber();

		// An active user with a stored phone subscribes directly. Without one, the first tap
		// reveals the phone field. The second checks it against Constants.PATTERN_PHONE and sends
		// an UPDATE carrying only the phone. A failed check marks the field without a dialog.
		if (UserTable.getInstance().isUserActive()) {
			if (!TextUtils.isEmpty(phone)) {
				sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.SMS);
			} else {
				if (mPhoneEditText.getVisibility() == View.GONE) {
					mPhoneEditText.setVisibility(View.VISIBLE);
					mSmsButton.setText(R.string.label_button_continue);
				} else {
					phone = mPhoneEditText.getText().toString();
					if (TextUtils.isEmpty(phone) || !Constants.PATTERN_PHONE.matcher(phone).matches()) {
						mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
					} else {
						sendUserUpdateRequest(null, phone);
					}
				}
			}
		} else {
			// A user who is not active gets both the email and phone fields on the first tap; the
			// second tap builds and sends the combined UPDATE.
			if (mEmailSmsEditText.getVisibility() == View.GONE) {
				mEmailSmsEditText.setVisibility(View.VISIBLE);
				mPhoneEditText.setVisibility(View.VISIBLE);
				mSmsButton.setText(R.string.label_button_continue);
			} else {
				// A stored email is used as is; only when none is stored is the field text read
				// and checked against Constants.PATTERN_EMAIL.
				if (TextUtils.isEmpty(email)) {
					email = mEmailSmsEditText.getText().toString();
					if (TextUtils.isEmpty(email) || !Constants.PATTERN_EMAIL.matcher(email).matches()) {
						mEmailSmsEditText.setBackgroundResource(R.drawable.input_light_error);
						showErrorDialog(getString(R.string.message_error_incorrect_email));
						return;
					}
				}

				// A stored phone is kept only if it matches the platform's Patterns.PHONE.
				// Otherwise the field text is used, and it only has to be non-empty.
				if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
					phone = mPhoneEditText.getText().toString();
					if (TextUtils.isEmpty(phone)) {
						mPhoneEditText.setBackgroundResource(R.drawable.input_light_error);
						showErrorDialog(getString(R.string.message_error_incorrect_phone));
						return;
					}
				}

				sendUserUpdateRequest(email, phone);
			}
		}
	}

	/**
	 * Asks for the requisite's subscription list; the reply refreshes DBHelper and the buttons.
	 */
	private void sendReqsSubscriptionsRequest() {
		ReqsSubscriptionsRequest reqsSubscriptionsRequest = new ReqsSubscriptionsRequest(mRequisite.getRequisiteId(), mReqsSubscriptionsRequestListener);
		reqsSubscriptionsRequest.setTag(REQUEST_TAG);
		RequestManager.execute(reqsSubscriptionsRequest);
	}

	/**
	 * Push variant that sends the device token; both overloads store the request in
	 * mSubscriptionNewRequest for the NotReady handling.
	 */
	private void sendSubscriptionNewRequest(int reqsId, SubscriptionVia via, String deviceToken) {
		mSubscriptionNewRequest = new SubscriptionNewRequest(reqsId, via, deviceToken, mSubscriptionNewRequestListener);
		mSubscriptionNewRequest.setTag(REQUEST_TAG);
		RequestManager.execute(mSubscriptionNewRequest);
	}

	/**
	 * Variant without a token, used for the email and SMS channels.
	 */
	private void sendSubscriptionNewRequest(int reqsId, SubscriptionVia via) {
		mSubscriptionNewRequest = new SubscriptionNewRequest(reqsId, via, mSubscriptionNewRequestListener);
		mSubscriptionNewRequest.setTag(REQUEST_TAG);
		RequestManager.execute(mSubscriptionNewRequest);
	}

	private void sendSubscriptionStopRequest(int subscriptionId) {
		SubscriptionStopRequest subscriptionStopRequest = new SubscriptionStopRequest(subscriptionId, mSubscriptionStopRequestListener);
		subscriptionStopRequest.setTag(REQUEST_TAG);
		RequestManager.execute(subscriptionStopRequest);
	}

	private void sendSubscriptionActivateRequest(int subscriptionId) {
		SubscriptionActivateRequest subscriptionActivateRequest = new SubscriptionActivateRequest(subscriptionId, mSubscriptionActivateRequestListener);
		subscriptionActivateRequest.setTag(REQUEST_TAG);
		RequestManager.execute(subscriptionActivateRequest);
	}

	/**
	 * CREATE carrying only the email; the reply goes to mUserUpdateRequestListener, which
	 * continues with the email subscription.
	 */
	private void sendUserUpdateEmailRequest(String email) {
		mUserUpdateRequest = new UserUpdateRequest(UserUpdateAction.CREATE, email, null, null, null, mUserUpdateRequestListener);
		mUserUpdateRequest.setTag(REQUEST_TAG);
		RequestManager.execute(mUserUpdateRequest);
	}

	/**
	 * UPDATE carrying the email, which may be null, and the phone; the reply goes to
	 * mUserUpdatePhoneRequestListener, which continues with the SMS subscription.
	 */
	private void sendUserUpdateRequest(String email, String phone) {
		mUserUpdateRequest = new UserUpdateRequest(UserUpdateAction.UPDATE, email, phone, null, null, mUserUpdatePhoneRequestListener);
		mUserUpdateRequest.setTag(REQUEST_TAG);
		RequestManager.execute(mUserUpdateRequest);
	}

	/**
	 * Sends the whole Requisite; local data is removed only after the server confirms the
	 * deletion.
	 */
	private void sendReqsDeleteRequest() {
		ReqsDeleteRequest reqsDeleteRequest = new ReqsDeleteRequest(mRequisite, mReqsDeleteRequestListener);
		reqsDeleteRequest.setTag(REQUEST_TAG);
		RequestManager.execute(reqsDeleteRequest);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The delete action shows as an icon when the action bar has room, otherwise in the
		// overflow menu.
		menu
		.add(Menu.NONE, MENU_ITEM_ID_DELETE, Menu.NONE, R.string.action_delete)
		.setIcon(R.drawable.icn_delete)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case MENU_ITEM_ID_DELETE:
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.message_question_requisite_delete));
			// The warning about disabled subscriptions goes on a new line, and only when the local
			// database reports an active subscription for this requisite.
			if (DBHelper.getInstance().hasActiveSubscriptions(mRequisite.getRequisiteId())) {
				message.append("\n");
				message.append(getString(R.string.message_warning_subscriptions_disabling));
			}
			showQuestionDialog(DIALOG_ID_DELETE, message.toString(), AutoInfoFragment.this);
			handled = true;
			break;

		default:
			// Items other than delete, such as the up arrow, are left to the base fragment.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}


	@Override
	public void onPositiveButtonClick(int dialogId) {
		switch (dialogId) {
		case DIALOG_ID_DELETE:
			sendReqsDeleteRequest();
			break;

		case DIALOG_ID_USER_ACTIVATED_EMAIL:
			sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.EMAIL);
			break;

		case DIALOG_ID_USER_ACTIVATED_SMS:
			sendSubscriptionNewRequest(mRequisite.getRequisiteId(), SubscriptionVia.SMS);
			break;

		case DIALOG_ID_USER_EMAIL_IN_USE:
			getBaseActivity().switchContent(LoginFragment.newInstance());
			break;

		default:
			Logger.warn(this, "Unknown dialog id: " + dialogId);
			break;
		}
	}

	@Override
	public void onNegativeButtonClick(int dialogId) {
		switch (dialogId) {
		case DIALOG_ID_DELETE:
		case DIALOG_ID_USER_ACTIVATED_EMAIL:
		case DIALOG_ID_USER_ACTIVATED_SMS:
		case DIALOG_ID_USER_EMAIL_IN_USE:
			break;

		default:
			Logger.warn(this, "Unknown dialog id: " + dialogId);
			break;
		}
	}

	@Override
	public String getFragmentFlurryName() {
		return getString(R.string.flurry_tag_car_info);
	}

}
