/*
 * Volley request base that routes each outcome to a single BaseListener and remembers the last
 * state so it can be replayed. onRequestStarted marks the request PENDING; cancel, deliverResponse
 * and deliverError record CANCELED, SUCCESS or ERROR, call onRequestFinished and then the matching
 * callback, and keep the response or error. When no listener is attached, the outcome is stored
 * but the delivered flag stays false, so deliverCachedResponse can later hand it to a listener set
 * through setListener. POST parameters collect in a map that Volley reads through getParams.
 */
package ru.lanmeno.shtrafy.network;

import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import ru.lanmeno.shtrafy.util.Logger;

public abstract class BaseRequest<T> extends Request<T> {

    private static final int DEFAULT_TIMEOUT_MS = 60000;

    private static final int DEFAULT_MAX_RETRIES = 1;

    private static final float DEFAULT_BACKOFF_MULT = 1.0F;

    /**
     * One policy shared by all requests: a 60000 ms timeout and one retry; with multiplier 1 the
     * retry's timeout becomes 60000 + 60000 × 1 = 120000 ms.
     */
    private static final DefaultRetryPolicy RETRY_POLICY = new DefaultRetryPolicy(
            DEFAULT_TIMEOUT_MS,
            DEFAULT_MAX_RETRIES,
            DEFAULT_BACKOFF_MULT);

    public enum RequestState {INITIAL, PENDING, SUCCESS, CANCELED, ERROR}

    private BaseListener<T> mListener;

    private final Map<String, String> mParams;

    private final Bundle mExtras;

    private RequestState mState = RequestState.INITIAL;

    /**
     * True once the current outcome has reached a listener; cleared by onRequestStarted and
     * checked by deliverCachedResponse.
     */
    private boolean mCachedResponseDelivered;

    private T mCachedResponse;

    private VolleyError mCachedVolleyError;

    public BaseRequest(int requestMethod, String url, BaseListener<T> listener) {
        // The error listener is null because deliverError is overridden here.
        super(requestMethod, url, null);
        mListener = listener;
        mParams = new HashMap<String, String>();
        mExtras = new Bundle();
        setRetryPolicy(RETRY_POLICY);
        Logger.debug(this, "Sending request: " + getUrl());
    }

    /**
     * Добавляет параметр для POST запроса
     */
    public void addRequestParam(String key, String value) {
        mParams.put(key, value);
        Logger.debug(this, "Post param added: " + key);
    }

    @Override
    public Map<String, String> getParams() {
        // The live map is returned, not a copy.
        return mParams;
    }

    public boolean isPending() {
        return mState == RequestState.PENDING;
    }

    public boolean isCachedResponseDelivered() {
        return mCachedResponseDelivered;
    }

    public void setListener(BaseListener<T> listener) {
        mListener = listener;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * Called by RequestManager.execute before queuing; clearing the delivered flag lets a later
     * deliverCachedResponse replay PENDING to a newly set listener.
     */
    public void onRequestStarted() {
        mState = RequestState.PENDING;
        mCachedResponseDelivered = false;
        if (mListener != null) {
            mListener.onRequestStarted();
        }
    }

    @Override
    public void cancel() {
        // Volley marks the request canceled before the state and the listener are updated; finish
        // comes before the cancel callback, the same order as for a response or an error.
        super.cancel();
        mState = RequestState.CANCELED;
        if (mListener != null) {
            mListener.onRequestFinished();
            mListener.onRequestCanceled();
            mCachedResponseDelivered = true;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mState = RequestState.SUCCESS;
        // Kept even without a listener, so deliverCachedResponse can replay it later.
        mCachedResponse = response;
        if (mListener != null) {
            mListener.onRequestFinished();
            mListener.onResponse(response);
            mCachedResponseDelivered = true;
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        Logger.warn(this, "Request error: " + error.getMessage());
        mState = RequestState.ERROR;
        // Stored for replay by deliverCachedResponse when no listener is attached now.
        mCachedVolleyError = error;
        if (mListener != null) {
            mListener.onRequestFinished();
            mListener.onServerError(error);
            mCachedResponseDelivered = true;
        }
    }

    /**
     * Повторно доставляет слушателю последнее состояние запроса, если оно ещё не было доставлено
     */
    public void deliverCachedResponse() {
        // Each outcome is replayed at most once: the flag is set before the switch, so even
        // INITIAL or a null listener uses up the replay until the next onRequestStarted. For
        // example, a request that failed with no listener gets onRequestFinished and then
        // onServerError with the stored error once a listener is set and this is called.
        if (!mCachedResponseDelivered) {
            mCachedResponseDelivered = true;
            switch (mState) {
                case INITIAL:
                    break;
                // Only the start is replayed; finish and the result follow when Volley delivers
                // them.
                case PENDING:
                    if (mListener != null) {
                        mListener.onRequestStarted();
                    }
                    break;
                case SUCCESS:
                    if (mListener != null) {
                        mListener.onRequestFinished();
                        mListener.onResponse(mCachedResponse);
                    }
                    break;
                case CANCELED:
                    if (mListener != null) {
                        mListener.onRequestFinished();
                        mListener.onRequestCanceled();
                    }
                    break;
                case ERROR:
                    if (mListener != null) {
                        mListener.onRequestFinished();
                        mListener.onServerError(mCachedVolleyError);
                    }
                    break;
            }
        }
    }

}
