/*
 * Builds the call that creates a subscription for one requisite set over a chosen delivery
 * channel. The constructor sets every parameter once, and for the ANDROID channel it also adds the
 * push token in Base64. The reply becomes a SubscriptionNewResponseData, and getVia returns the
 * channel the request was built with.
 */
package ru.lanmeno.shtrafy.network.api.subscription;

import android.util.Base64;

import com.android.volley.Request;

import java.io.UnsupportedEncodingException;

import ru.lanmeno.shtrafy.model.Subscription;
import ru.lanmeno.shtrafy.model.network.response.subscription.SubscriptionNewResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;
import ru.lanmeno.shtrafy.util.Logger;

public class SubscriptionNewRequest extends BaseTokenRequest<SubscriptionNewResponseData>
{
    private static final String REQUEST_NAME = "subscription/new";

    private final Subscription.SubscriptionVia mVia;



    public SubscriptionNewRequest(int reqsId, Subscription.SubscriptionVia via, BaseListener<SubscriptionNewResponseData> listener)
    {
        // Passes no token, so this form suits only channels other than ANDROID, because the
        // ANDROID branch calls getBytes on the token.
        this(reqsId, via, null, listener);
    }



    public SubscriptionNewRequest(int reqsId, Subscription.SubscriptionVia via, String deviceToken,
                                  BaseListener<SubscriptionNewResponseData> listener)
    {
        super(REQUEST_NAME, listener);
        mVia = via;

        addRequestParam("reqs_id", String.valueOf(reqsId));
        // The channel is sent as the number returned by getId, not as its enum name.
        addRequestParam("via", String.valueOf(via.getId()));

        // The push device token is sent Base64-encoded
        if (via == Subscription.SubscriptionVia.ANDROID)
        {
            try
            {
                // Base64.DEFAULT adds line terminators, so the value that is sent ends with a
                // newline.
                String base64 = Base64.encodeToString(deviceToken.getBytes("UTF-8"), Base64.DEFAULT);
                addRequestParam("device_token", base64);
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.error(this, e.getMessage(), e);
            }
        }
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected SubscriptionNewResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, SubscriptionNewResponseData.class);
    }



    public Subscription.SubscriptionVia getVia()
    {
        return mVia;
    }

}
