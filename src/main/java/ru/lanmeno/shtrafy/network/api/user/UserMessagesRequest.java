/*
 * Fetches the user's messages with the "user/messages" call, which sends no parameters of its own.
 * The JSON array in the reply is mapped onto a list of UserMessage.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.UserMessage;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserMessagesRequest extends BaseTokenRequest<List<UserMessage>>
{
    private static final String REQUEST_NAME = "user/messages";



    public UserMessagesRequest(BaseListener<List<UserMessage>> listener)
    {
        super(REQUEST_NAME, listener);
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected List<UserMessage> parseJSON(String jsonString)
    {
        // The anonymous TypeToken keeps the element type despite erasure; with List.class, Gson
        // would fill the list with generic maps.
        Type listType = new TypeToken<List<UserMessage>>() {}.getType();
        return mGson.fromJson(jsonString, listType);
    }

}
