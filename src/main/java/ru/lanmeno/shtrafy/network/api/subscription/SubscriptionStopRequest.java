/*
 * Builds the "subscription/stop" call. The constructor adds the subscription id as the only
 * parameter, Volley queues the request at its highest priority, and the JSON reply is mapped onto
 * SubscriptionStopResponseData.
 */
package ru.lanmeno.shtrafy.network.api.subscription;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionStopResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class SubscriptionStopRequest extends BaseTokenRequest<SubscriptionStopResponseData>
{
    private static final String REQUEST_NAME = "subscription/stop";



    public SubscriptionStopRequest(int subscriptionId, BaseListener<SubscriptionStopResponseData> listener)
    {
        super(REQUEST_NAME, listener);
        // Uses the same parameter name and format as the activate call, so id 7 is sent as "7".
        addRequestParam("subscription_id", String.valueOf(subscriptionId));
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected SubscriptionStopResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, SubscriptionStopResponseData.class);
    }

}
