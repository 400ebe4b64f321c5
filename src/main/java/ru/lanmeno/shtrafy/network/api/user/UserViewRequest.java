/*
 * Builds the "user/view" call, which adds no parameters of its own and runs at Volley's highest
 * priority. The JSON reply is mapped onto UserViewResponseData through the inherited mGson.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserViewRequest extends BaseTokenRequest<UserViewResponseData>
{
    private static final String REQUEST_NAME = "user/view";



    public UserViewRequest(BaseListener<UserViewResponseData> listener)
    {
        super(REQUEST_NAME, listener);
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected UserViewResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, UserViewResponseData.class);
    }

}
