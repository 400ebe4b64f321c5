/*
 * Fetches the kladr data without an access token at IMMEDIATE priority and turns the JSON array
 * reply into a list of Kladr.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.Kladr;
import ru.lanmeno.shtrafy.network.BaseListener;

public class KladrRequest extends BaseStaticRequest<List<Kladr>> {

    private static final String REQUEST_NAME = "kladr";

    public KladrRequest(BaseListener<List<Kladr>> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected List<Kladr> parseJSON(String json) {
        // The TypeToken carries the full List<Kladr> type to Gson so each element is built as a
        // Kladr.
        Type listType = new TypeToken<List<Kladr>>() {
        }.getType();
        return mGson.fromJson(json, listType);
    }
}
