/*
 * Builds the "subscription/activate" call for one subscription. The constructor adds that
 * subscription's id as the only parameter, Volley queues the request at its highest priority, and
 * the JSON reply is mapped onto SubscriptionActivateResponseData through the inherited mGson.
 */
package ru.lanmeno.shtrafy.network.api.subscription;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionActivateResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class SubscriptionActivateRequest extends BaseTokenRequest<SubscriptionActivateResponseData>
{
    private static final String REQUEST_NAME = "subscription/activate";



    public SubscriptionActivateRequest(int subscriptionId, BaseListener<SubscriptionActivateResponseData> listener)
    {
        super(REQUEST_NAME, listener);
        // The id is sent as its decimal text, so 42 becomes "42".
        addRequestParam("subscription_id", String.valueOf(subscriptionId));
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected SubscriptionActivateResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, SubscriptionActivateResponseData.class);
    }

}
