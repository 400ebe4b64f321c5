/*
 * Requests the FAQ by method name faq at IMMEDIATE priority and parses the top-level JSON array
 * into a list of Faq.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.Faq;
import ru.lanmeno.shtrafy.network.BaseListener;

public class FaqRequest extends BaseStaticRequest<List<Faq>> {

    private static final String REQUEST_NAME = "faq";

    public FaqRequest(BaseListener<List<Faq>> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected List<Faq> parseJSON(String json) {
        // The anonymous TypeToken subclass keeps the generic List<Faq> type, which a plain class
        // literal would lose to erasure.
        Type listType = new TypeToken<List<Faq>>() {
        }.getType();
        return mGson.fromJson(json, listType);
    }
}
