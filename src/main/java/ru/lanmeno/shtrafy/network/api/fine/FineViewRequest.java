/*
 * Loads one fine's details: the fine ID is sent as a parameter, and Gson maps the reply straight
 * onto the Fine model rather than onto a response wrapper.
 */
package ru.lanmeno.shtrafy.network.api.fine;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class FineViewRequest extends BaseTokenRequest<Fine> {

    private static final String REQUEST_NAME = "fine/view";

    public FineViewRequest(int fineId, BaseListener<Fine> listener) {
        super(REQUEST_NAME, listener);

        // An ID of 42 is sent as the text 42.
        addRequestParam("fine_id", String.valueOf(fineId));
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected Fine parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, Fine.class);
    }
}
