/*
 * Builds the "user/delete" call. It adds no parameters of its own, so whom it acts on rests on
 * what the BaseTokenRequest parent sends. It runs at Volley's highest priority, and its reply is
 * parsed into UserDeleteResponseData.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.user.UserDeleteResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserDeleteRequest extends BaseTokenRequest<UserDeleteResponseData>
{
    private static final String REQUEST_NAME = "user/delete";



    public UserDeleteRequest(BaseListener<UserDeleteResponseData> listener)
    {
        super(REQUEST_NAME, listener);
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected UserDeleteResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, UserDeleteResponseData.class);
    }

}
