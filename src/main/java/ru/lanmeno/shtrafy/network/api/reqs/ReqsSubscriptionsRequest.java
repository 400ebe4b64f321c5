/*
 * Fetches the subscriptions tied to one requisite, sending its long ID as the only parameter added
 * here. The request is queued at IMMEDIATE priority, and Gson maps the reply onto
 * ReqsSubscriptionsResponseData.
 */
package ru.lanmeno.shtrafy.network.api.reqs;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsSubscriptionsResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class ReqsSubscriptionsRequest extends BaseTokenRequest<ReqsSubscriptionsResponseData> {

    private static final String REQUEST_NAME = "reqs/subscriptions";

    public ReqsSubscriptionsRequest(long reqsId, BaseListener<ReqsSubscriptionsResponseData> listener) {
        super(REQUEST_NAME, listener);

        // With a reqsId of 12, the reqs_id parameter carries the text 12.
        addRequestParam("reqs_id", String.valueOf(reqsId));
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected ReqsSubscriptionsResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, ReqsSubscriptionsResponseData.class);
    }
}
