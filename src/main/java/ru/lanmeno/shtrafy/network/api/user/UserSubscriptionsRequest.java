/*
 * Fetches the user's subscriptions with the "user/subscriptions" call, which adds no parameters of
 * its own. It runs at Volley's highest priority, and the JSON array in the reply is mapped onto a
 * list of Subscription.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.Subscription;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserSubscriptionsRequest extends BaseTokenRequest<List<Subscription>>
{
    private static final String REQUEST_NAME = "user/subscriptions";



    public UserSubscriptionsRequest(BaseListener<List<Subscription>> listener)
    {
        super(REQUEST_NAME, listener);
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected List<Subscription> parseJSON(String jsonString)
    {
        // The anonymous TypeToken keeps the Subscription element type despite erasure, so Gson
        // builds Subscription objects.
        Type listType = new TypeToken<List<Subscription>>() {}.getType();
        return mGson.fromJson(jsonString, listType);
    }

}
