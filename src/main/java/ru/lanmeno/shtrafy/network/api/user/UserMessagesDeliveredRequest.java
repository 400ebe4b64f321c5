/*
 * Tells the server which user messages were delivered. The constructor uses joinById to join the
 * message ids into one comma-separated parameter, and parseJSON reads back a single boolean.
 * Unlike the other calls here, it skips Gson object mapping and reads the "delivered" field
 * directly.
 */
package ru.lanmeno.shtrafy.network.api.user;

import com.android.volley.Request;
import com.google.gson.JsonParser;

import java.util.List;

import ru.lanmeno.shtrafy.model.UserMessage;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class UserMessagesDeliveredRequest extends BaseTokenRequest<Boolean>
{
    private static final String REQUEST_NAME = "user/messages/delivered";



    public UserMessagesDeliveredRequest(List<UserMessage> messages, BaseListener<Boolean> listener)
    {
        super(REQUEST_NAME, listener);
        addRequestParam("messages", joinById(",", messages));
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected Boolean parseJSON(String jsonString)
    {
        JsonParser parser = new JsonParser();
        // Expects a top-level object that holds a boolean "delivered" field, so {"delivered":true}
        // yields true.
        return parser.parse(jsonString).getAsJsonObject().get("delivered").getAsBoolean();
    }



    /**
     * Ids 5, 7 and 9 give "5,7,9", and an empty list gives an empty string.
     */
    private String joinById(CharSequence delimiter, Iterable<UserMessage> messages)
    {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;

        for (UserMessage message : messages)
        {
            if (firstTime)
            {
                firstTime = false;
            }
            else
            {
                sb.append(delimiter);
            }

            sb.append(message.getMessageId());
        }

        return sb.toString();
    }

}
