/*
 * Builds the "user/logout" call. It adds no parameters of its own, so whom it acts on rests on
 * what the BaseTokenRequest parent sends. It runs at Volley's highest priority, and its reply is
 * parsed into UserLogoutResponseData.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.user.UserLogoutResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserLogoutRequest extends BaseTokenRequest<UserLogoutResponseData>
{
    private static final String REQUEST_NAME = "user/logout";



    public UserLogoutRequest(BaseListener<UserLogoutResponseData> listener)
    {
        super(REQUEST_NAME, listener);
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected UserLogoutResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, UserLogoutResponseData.class);
    }

}
