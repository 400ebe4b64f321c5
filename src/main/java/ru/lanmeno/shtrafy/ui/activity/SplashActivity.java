/*
 * Runs the startup sequence of server requests and then opens the main screen. Each successful
 * response is stored in a table singleton and triggers the next request: authorize (only when the
 * saved token has expired), user view, variables, serviced regions, static updates, then the
 * reference-data requests. The reference-data requests are chosen one at a time by comparing
 * server update stamps with local ones, and the main activity opens once none is newer. Every
 * failure or cancellation shows a retry dialog whose id leads back to that step's send method.
 * Across lifecycle changes, one pending request is kept through recreation, its listener is
 * detached in onPause, and in onResume the listener is reattached and any undelivered cached
 * response is replayed.
 */
package ru.lanmeno.shtrafy.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.Map;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.APIErrorsTable;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.helper.DialogHelper;
import ru.lanmeno.shtrafy.model.Faq;
import ru.lanmeno.shtrafy.model.Kladr;
import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.model.Oferta;
import ru.lanmeno.shtrafy.model.ServicedRegion;
import ru.lanmeno.shtrafy.model.network.response.AuthorizeResponseData;
import ru.lanmeno.shtrafy.model.network.response.StaticUpdatesResponseData;
import ru.lanmeno.shtrafy.model.network.response.VariablesResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.SimpleBaseListener;
import ru.lanmeno.shtrafy.network.api.AuthorizeRequest;
import ru.lanmeno.shtrafy.network.api.FaqRequest;
import ru.lanmeno.shtrafy.network.api.KladrRequest;
import ru.lanmeno.shtrafy.network.api.KoapRequest;
import ru.lanmeno.shtrafy.network.api.OfertaRequest;
import ru.lanmeno.shtrafy.network.api.ServicedRegionsRequest;
import ru.lanmeno.shtrafy.network.api.StaticUpdatesRequest;
import ru.lanmeno.shtrafy.network.api.VariablesRequest;
import ru.lanmeno.shtrafy.network.api.user.UserViewRequest;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Splash screen: runs the startup request chain, then opens the main activity
 */
public class SplashActivity extends SherlockFragmentActivity implements OnDialogListener {


    /*
     * constants
     */
    // dialog ids
    private static final int DIALOG_ID_AUTH_REQUEST = 100;
    /**
     * Together with DIALOG_ID_AUTH_REQUEST there is one id per step of the chain.
     * onPositiveButtonClick and onNegativeButtonClick switch on these values, so they must stay
     * distinct; duplicates would not compile as case labels.
     */
    private static final int DIALOG_ID_USER_VIEW_REQUEST = 101;
    private static final int DIALOG_ID_SERVICED_REGIONS_REQUEST = 103;
    private static final int DIALOG_ID_VARIABLES_REQUEST = 102;
    private static final int DIALOG_ID_STATIC_REQUEST = 104;
    private static final int DIALOG_ID_KLADR_REQUEST = 105;
    private static final int DIALOG_ID_KOAP_REQUEST = 106;
    private static final int DIALOG_ID_OFERTA_REQUEST = 107;
    private static final int DIALOG_ID_FAQ_REQUEST = 108;

    // activity request codes
    private static final int REQUEST_CODE_DASE_ACTIVITY = 1000;

    // request tag
    private static final Object REQUEST_TAG = new Object();


    /*
     * variables
     */
    // server requests
    private AuthorizeRequest mAuthorizeRequest;
    /**
     * Each field holds the most recent request sent for its step, or null if that step never ran.
     * onPause, onResume and onRetainCustomNonConfigurationInstance all scan these fields in chain
     * order.
     */
    private UserViewRequest mUserViewRequest;
    private VariablesRequest mVariablesRequest;
    private ServicedRegionsRequest mServicedRegionsRequest;
    private StaticUpdatesRequest mStaticUpdatesRequest;
    private KladrRequest mKladrRequest;
    private KoapRequest mKoapRequest;
    private OfertaRequest mOfertaRequest;
    private FaqRequest mFaqRequest;


    /*
     * inner classes
     */
    // authorize request callbacks
    private final SimpleBaseListener<AuthorizeResponseData> mAuthorizeRequestListener = new SimpleBaseListener<AuthorizeResponseData>() {

        // Runs only after the server accepts authorization. The next step, user view, is sent only
        // after the token and the requisite ownership have been updated locally.
        @Override
        public void onResponse(AuthorizeResponseData response) {
            // auth successful
            // save access token linked with user id
            AuthorizeTable.getInstance().setAuthorizeResponseData(response);

            // remove linked requisites, attach unlinked ones to the user
            DBHelper.getInstance().removeLinkedRequisites();
            // Requisites are removed first, and the ones left unlinked are then given the uid just
            // returned by the server.
            DBHelper.getInstance().updateUnlinkedRequisitesUserId(response.getUid());

            // get user info
            sendUserViewRequest();
        }

        // Every listener handles errors the same way: a server error shows the localized API
        // message, and the dialog id records which step to resend.
        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_AUTH_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        // A canceled request is treated as no connection and gets the generic offline warning
        // instead of a server message.
        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_AUTH_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * Second step, reached either after authorization or directly from checkForSavedToken when the
     * token is still valid.
     */
    private final SimpleBaseListener<UserViewResponseData> mUserViewRequestListener = new SimpleBaseListener<UserViewResponseData>() {

        @Override
        public void onResponse(UserViewResponseData response) {
            // save user to storage
            UserTable.getInstance().setUserViewResponseData(response);

            // next request
            sendVariablesRequest();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_USER_VIEW_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_USER_VIEW_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * The variables response is stored before the serviced-regions request is sent, so later steps
     * can read it from VariablesTable.
     */
    private final SimpleBaseListener<VariablesResponseData> mVariablesRequestListener = new SimpleBaseListener<VariablesResponseData>() {

        @Override
        public void onResponse(VariablesResponseData response) {
            // save variables
            VariablesTable.getInstance().setVariablesResponseData(response);

            // next request
            sendServicedRegionsRequest();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_VARIABLES_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_VARIABLES_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * Serviced regions arrive keyed by a String and are handed to ServicedRegionsTable whole.
     */
    private final SimpleBaseListener<Map<String, ServicedRegion>> mServicedRegionsRequestListener = new SimpleBaseListener<Map<String, ServicedRegion>>() {

        @Override
        public void onResponse(Map<String, ServicedRegion> response) {
            // save serviced regions
            ServicedRegionsTable.getInstance().setServicedRegions(response);

            // next request
            sendStaticUpdatesRequest();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_SERVICED_REGIONS_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_SERVICED_REGIONS_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * Saves the server's update stamps; checkStaticUpdates reads them back from the table, not
     * from this response object.
     */
    private final SimpleBaseListener<StaticUpdatesResponseData> mStaticUpdatestListener = new SimpleBaseListener<StaticUpdatesResponseData>() {

        @Override
        public void onResponse(StaticUpdatesResponseData response) {
            // save updates
            StaticUpdatesTable.getInstance().setStaticUpdatesResponseData(response);

            // next step
            checkStaticUpdates();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_STATIC_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_STATIC_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * This listener and the next three store their data and then call checkStaticUpdates again,
     * which forms a loop. The loop ends only when the local stamps it reads from
     * StaticUpdatesTable are no longer older than the server's.
     */
    private final SimpleBaseListener<List<Kladr>> mKladrRequestListener = new SimpleBaseListener<List<Kladr>>() {

        @Override
        public void onResponse(List<Kladr> response) {
            // save updates
            StaticUpdatesTable.getInstance().setKladrResponseData(response);

            // next step
            checkStaticUpdates();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_KLADR_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_KLADR_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * Same store-then-recheck pattern as the Kladr listener, for the Map<Integer, Koap> payload.
     */
    private final SimpleBaseListener<Map<Integer, Koap>> mKoapRequestListener = new SimpleBaseListener<Map<Integer, Koap>>() {

        @Override
        public void onResponse(Map<Integer, Koap> response) {
            // save updates
            StaticUpdatesTable.getInstance().setKoapResponseData(response);

            // next step
            checkStaticUpdates();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_KOAP_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_KOAP_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * Same store-then-recheck pattern, for the Oferta list.
     */
    private final SimpleBaseListener<List<Oferta>> mOfertaRequestListener = new SimpleBaseListener<List<Oferta>>() {

        @Override
        public void onResponse(List<Oferta> response) {
            // save updates
            StaticUpdatesTable.getInstance().setOfertaResponseData(response);

            // next step
            checkStaticUpdates();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_OFERTA_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_OFERTA_REQUEST, getString(R.string.message_warning_offline));
        }

    };
    /**
     * Same store-then-recheck pattern, for the Faq list; it is the last one checkStaticUpdates
     * considers.
     */
    private final SimpleBaseListener<List<Faq>> mFaqRequestListener = new SimpleBaseListener<List<Faq>>() {

        @Override
        public void onResponse(List<Faq> response) {
            // save updates
            StaticUpdatesTable.getInstance().setFaqResponseData(response);

            // next step
            checkStaticUpdates();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // server error -> offer repeat
            showRetryDialog(DIALOG_ID_FAQ_REQUEST, APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // server unavailable -> offer repeat
            showRetryDialog(DIALOG_ID_FAQ_REQUEST, getString(R.string.message_warning_offline));
        }

    };


    /*
     * activity lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before anything else so the splash view is visible while the requests
        // run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // This returns whatever onRetainCustomNonConfigurationInstance returned before recreation:
        // at most one pending request, or null on a fresh start.
        Object request = getLastCustomNonConfigurationInstance();
        if (request != null) {
            // check active request type
            if (request instanceof AuthorizeRequest) {
                // The instanceof chain puts the restored request back into the field of its own
                // type. onResume then finds it and reattaches its listener instead of restarting
                // the chain.
                mAuthorizeRequest = AuthorizeRequest.class.cast(request);
            } else if (request instanceof UserViewRequest) {
                mUserViewRequest = UserViewRequest.class.cast(request);
            } else if (request instanceof VariablesRequest) {
                mVariablesRequest = VariablesRequest.class.cast(request);
            } else if (request instanceof ServicedRegionsRequest) {
                mServicedRegionsRequest = ServicedRegionsRequest.class.cast(request);
            } else if (request instanceof StaticUpdatesRequest) {
                mStaticUpdatesRequest = StaticUpdatesRequest.class.cast(request);
            } else if (request instanceof KladrRequest) {
                mKladrRequest = KladrRequest.class.cast(request);
            } else if (request instanceof KoapRequest) {
                mKoapRequest = KoapRequest.class.cast(request);
            } else if (request instanceof OfertaRequest) {
                mOfertaRequest = OfertaRequest.class.cast(request);
            } else if (request instanceof FaqRequest) {
                mFaqRequest = FaqRequest.class.cast(request);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of any request code finishes the splash. When the main activity ends, control
        // does not return to this screen.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /*
     * utils
     */
    private void checkForSavedToken() {
        // When offline, the main activity opens at once, skipping authorization and every update,
        // so it runs on whatever data is already stored.
        if (!Utils.isOnline(this)) {
            // offline
            startMainActivity();
        } else {
            // online
            // if token saved, but expired -> request authorize
            if (AuthorizeTable.getInstance().isTokenExpired()) {
                // request token
                sendAuthorizeRequest();
            } else {
                // token still valid -> get user info
                sendUserViewRequest();
            }
        }
    }

    /**
     * Sends at most one reference-data request per call, checked in the order Kladr, Koap, Oferta,
     * Faq. For example, if the server's Kladr stamp is not after the local one but its Koap stamp
     * is, only the Koap request is sent; its listener calls back here, and the next newer item is
     * picked. If all four are newer, this takes four round trips in that order.
     */
    private void checkStaticUpdates() {
        // compare with static updates
        long localKladrLastUpdate = StaticUpdatesTable.getInstance().getKladrLastUpdate();
        long localKoapLastUpdate = StaticUpdatesTable.getInstance().getKoapLastUpdate();
        long localOfertaLastUpdate = StaticUpdatesTable.getInstance().getOfertaLastUpdate();
        long localFaqLastUpdate = StaticUpdatesTable.getInstance().getFaqLastUpdate();
        // Always taken from the table, so calls coming from the four reference listeners reuse the
        // stamps saved by the static-updates step.
        StaticUpdatesResponseData serverLastStaticUpdates = StaticUpdatesTable.getInstance().getStaticUpdatesResponseData();

        if (serverLastStaticUpdates.getKladrLastUpdate().isAfter(localKladrLastUpdate)) {
            sendKladrRequest();
        } else if (serverLastStaticUpdates.getKoapLastUpdate().isAfter(localKoapLastUpdate)) {
            sendKoapRequest();
        } else if (serverLastStaticUpdates.getOfertaLastUpdate().isAfter(localOfertaLastUpdate)) {
            sendOfertaRequest();
        } else if (serverLastStaticUpdates.getFaqLastUpdate().isAfter(localFaqLastUpdate)) {
            sendFaqRequest();
        } else {
            // Reached only when none of the four server stamps is after its local value.
            startMainActivity();
        }
    }

    private void startMainActivity() {
        // The splash's launch extras are copied onto the intent so the main activity receives
        // them. It is started for a result so that onActivityResult fires when it ends.
        Intent intent = new Intent(this, BaseSlidingFragmentActivity.class);
        intent.putExtras(getIntent());
        startActivityForResult(intent, REQUEST_CODE_DASE_ACTIVITY);
    }

    /**
     * Each send method builds a new request and overwrites its field, so a retry replaces the old
     * request. The lifecycle methods then act on the newest request.
     */
    private void sendAuthorizeRequest() {
        mAuthorizeRequest = new AuthorizeRequest(mAuthorizeRequestListener);
        mAuthorizeRequest.setTag(this);
        RequestManager.execute(mAuthorizeRequest);
    }

    private void sendUserViewRequest() {
        mUserViewRequest = new UserViewRequest(mUserViewRequestListener);
        mUserViewRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mUserViewRequest);
    }

    private void sendVariablesRequest() {
        mVariablesRequest = new VariablesRequest(mVariablesRequestListener);
        mVariablesRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mVariablesRequest);
    }

    private void sendServicedRegionsRequest() {
        mServicedRegionsRequest = new ServicedRegionsRequest(mServicedRegionsRequestListener);
        mServicedRegionsRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mServicedRegionsRequest);
    }

    private void sendStaticUpdatesRequest() {
        mStaticUpdatesRequest = new StaticUpdatesRequest(mStaticUpdatestListener);
        mStaticUpdatesRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mStaticUpdatesRequest);
    }

    private void sendKladrRequest() {
        mKladrRequest = new KladrRequest(mKladrRequestListener);
        mKladrRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mKladrRequest);
    }

    private void sendKoapRequest() {
        mKoapRequest = new KoapRequest(mKoapRequestListener);
        mKoapRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mKoapRequest);
    }

    private void sendOfertaRequest() {
        mOfertaRequest = new OfertaRequest(mOfertaRequestListener);
        mOfertaRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mOfertaRequest);
    }

    private void sendFaqRequest() {
        mFaqRequest = new FaqRequest(mFaqRequestListener);
        mFaqRequest.setTag(REQUEST_TAG);
        RequestManager.execute(mFaqRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first matching branch runs, checked in chain order. For example, after rotation
        // during the variables request, onCreate restored only mVariablesRequest, so the third
        // branch reattaches its listener and replays the cached response. On a fresh start every
        // field is null and the chain begins at checkForSavedToken.
        if (mAuthorizeRequest != null && !mAuthorizeRequest.isCachedResponseDelivered()) {
            mAuthorizeRequest.setListener(mAuthorizeRequestListener);
            mAuthorizeRequest.deliverCachedResponse();
        } else if (mUserViewRequest != null && !mUserViewRequest.isCachedResponseDelivered()) {
            mUserViewRequest.setListener(mUserViewRequestListener);
            mUserViewRequest.deliverCachedResponse();
        } else if (mVariablesRequest != null && !mVariablesRequest.isCachedResponseDelivered()) {
            mVariablesRequest.setListener(mVariablesRequestListener);
            mVariablesRequest.deliverCachedResponse();
        } else if (mServicedRegionsRequest != null && !mServicedRegionsRequest.isCachedResponseDelivered()) {
            mServicedRegionsRequest.setListener(mServicedRegionsRequestListener);
            mServicedRegionsRequest.deliverCachedResponse();
        } else if (mStaticUpdatesRequest != null && !mStaticUpdatesRequest.isCachedResponseDelivered()) {
            mStaticUpdatesRequest.setListener(mStaticUpdatestListener);
            mStaticUpdatesRequest.deliverCachedResponse();
        } else if (mKladrRequest != null && !mKladrRequest.isCachedResponseDelivered()) {
            mKladrRequest.setListener(mKladrRequestListener);
            mKladrRequest.deliverCachedResponse();
        } else if (mKoapRequest != null && !mKoapRequest.isCachedResponseDelivered()) {
            mKoapRequest.setListener(mKoapRequestListener);
            mKoapRequest.deliverCachedResponse();
        } else if (mOfertaRequest != null && !mOfertaRequest.isCachedResponseDelivered()) {
            mOfertaRequest.setListener(mOfertaRequestListener);
            mOfertaRequest.deliverCachedResponse();
        } else if (mFaqRequest != null && !mFaqRequest.isCachedResponseDelivered()) {
            mFaqRequest.setListener(mFaqRequestListener);
            mFaqRequest.deliverCachedResponse();
        } else {
            checkForSavedToken();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are detached so callbacks do not reach a paused activity. onResume reattaches
        // the listener and calls deliverCachedResponse for any result not yet delivered.
        if (mAuthorizeRequest != null) {
            mAuthorizeRequest.setListener(null);
        }
        if (mUserViewRequest != null) {
            mUserViewRequest.setListener(null);
        }
        if (mVariablesRequest != null) {
            mVariablesRequest.setListener(null);
        }
        if (mServicedRegionsRequest != null) {
            mServicedRegionsRequest.setListener(null);
        }
        if (mStaticUpdatesRequest != null) {
            mStaticUpdatesRequest.setListener(null);
        }
        if (mKladrRequest != null) {
            mKladrRequest.setListener(null);
        }
        if (mKoapRequest != null) {
            mKoapRequest.setListener(null);
        }
        if (mOfertaRequest != null) {
            mOfertaRequest.setListener(null);
        }
        if (mFaqRequest != null) {
            mFaqRequest.setListener(null);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Returns the first pending request in chain order, or null. Only that one request
        // survives recreation, and onCreate restores it into its field by type.
        return (mAuthorizeRequest != null && mAuthorizeRequest.isPending()) ? mAuthorizeRequest
                : ((mUserViewRequest != null && mUserViewRequest.isPending()) ? mUserViewRequest
                : ((mVariablesRequest != null && mVariablesRequest.isPending()) ? mVariablesRequest
                : ((mServicedRegionsRequest != null && mServicedRegionsRequest.isPending()) ? mServicedRegionsRequest
                : ((mStaticUpdatesRequest != null && mStaticUpdatesRequest.isPending()) ? mStaticUpdatesRequest
                : ((mKladrRequest != null && mKladrRequest.isPending()) ? mKladrRequest
                : ((mKoapRequest != null && mKoapRequest.isPending()) ? mKoapRequest
                : ((mOfertaRequest != null && mOfertaRequest.isPending()) ? mOfertaRequest
                : ((mFaqRequest != null && mFaqRequest.isPending()) ? mFaqRequest : null))))))));
    }

    @Override
    public void onPositiveButtonClick(int dialogId) {
        // The retry button resends exactly the step named by the dialog id. The chain then
        // continues from that point through the normal listener callbacks.
        switch (dialogId) {
            case DIALOG_ID_AUTH_REQUEST:
                sendAuthorizeRequest();
                break;
            case DIALOG_ID_USER_VIEW_REQUEST:
                sendUserViewRequest();
                break;
            case DIALOG_ID_VARIABLES_REQUEST:
                sendVariablesRequest();
                break;
            case DIALOG_ID_SERVICED_REGIONS_REQUEST:
                sendServicedRegionsRequest();
                break;
            case DIALOG_ID_STATIC_REQUEST:
                sendStaticUpdatesRequest();
                break;
            case DIALOG_ID_KLADR_REQUEST:
                sendKladrRequest();
                break;
            case DIALOG_ID_KOAP_REQUEST:
                sendKoapRequest();
                break;
            case DIALOG_ID_OFERTA_REQUEST:
                sendOfertaRequest();
                break;
            case DIALOG_ID_FAQ_REQUEST:
                sendFaqRequest();
                break;
            default:
                // Ids not listed here are only logged; no request is sent.
                Logger.warn(this, "Unknow dialog id: " + dialogId);
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        // For the listed ids nothing happens: no request is sent and no activity is started, so
        // the chain stays stopped at the failed step.
        switch (dialogId) {
            case DIALOG_ID_AUTH_REQUEST:
            case DIALOG_ID_USER_VIEW_REQUEST:
            case DIALOG_ID_VARIABLES_REQUEST:
            case DIALOG_ID_SERVICED_REGIONS_REQUEST:
            case DIALOG_ID_STATIC_REQUEST:
            case DIALOG_ID_KLADR_REQUEST:
            case DIALOG_ID_KOAP_REQUEST:
            case DIALOG_ID_OFERTA_REQUEST:
            case DIALOG_ID_FAQ_REQUEST:
                // noop
                break;

            default:
                Logger.warn(this, "Unknow dialog id: " + dialogId);
        }
    }

    private void showRetryDialog(int dialogId, String message) {
        // Passes this activity as the dialog listener, so button clicks come back to
        // onPositiveButtonClick or onNegativeButtonClick with the same id.
        DialogHelper.showRetryDialog(this, dialogId, getString(R.string.title_warning), message, this);
    }

}
