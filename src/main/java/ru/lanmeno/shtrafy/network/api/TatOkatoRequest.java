/*
 * Hands the name and callback to BaseStaticRequest, and parses JSON into a TatOkato list with
 * Gson.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.TatOkato;
import ru.lanmeno.shtrafy.network.BaseListener;

public class TatOkatoRequest extends BaseStaticRequest<List<TatOkato>> {

    private static final String REQUEST_NAME = "tat_okato";

    public TatOkatoRequest(BaseListener<List<TatOkato>> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        // IMMEDIATE is Volley's highest priority, so the queue serves this request first.
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected List<TatOkato> parseJSON(String json) {
        // The anonymous subclass keeps the erased element type, so Gson builds TatOkato objects,
        // not maps.
        Type listType = new TypeToken<List<TatOkato>>() {
        }.getType();
        return mGson.fromJson(json, listType);
    }
}
