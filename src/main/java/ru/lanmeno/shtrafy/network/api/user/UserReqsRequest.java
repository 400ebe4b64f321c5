/*
 * Fetches the user's requisite sets with the "user/reqs" call, which sends no parameters of its
 * own. The JSON array in the reply is mapped onto a list of Requisite.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserReqsRequest extends BaseTokenRequest<List<Requisite>>
{
    private static final String REQUEST_NAME = "user/reqs";



    public UserReqsRequest(BaseListener<List<Requisite>> listener)
    {
        super(REQUEST_NAME, listener);
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected List<Requisite> parseJSON(String jsonString)
    {
        // The anonymous TypeToken keeps the Requisite element type despite erasure, so Gson builds
        // Requisite objects.
        Type listType = new TypeToken<List<Requisite>>() {}.getType();
        return mGson.fromJson(jsonString, listType);
    }

}
