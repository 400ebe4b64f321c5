/*
 * Fetches the oferta entries without an access token at IMMEDIATE priority and reads the JSON
 * array reply as a list of Oferta.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.lanmeno.shtrafy.model.Oferta;
import ru.lanmeno.shtrafy.network.BaseListener;

public class OfertaRequest extends BaseStaticRequest<List<Oferta>> {

    private static final String REQUEST_NAME = "oferta";

    public OfertaRequest(BaseListener<List<Oferta>> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected List<Oferta> parseJSON(String json) {
        // Without the TypeToken, Gson would not know the element type and could not build Oferta
        // objects.
        Type listType = new TypeToken<List<Oferta>>() {
        }.getType();
        return mGson.fromJson(json, listType);
    }
}
