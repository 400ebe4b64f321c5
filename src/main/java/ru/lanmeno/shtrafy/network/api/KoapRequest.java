/*
 * Fetches the koap data at IMMEDIATE priority and parses the reply, a JSON object, into a map
 * keyed by integers.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.network.BaseListener;

public class KoapRequest extends BaseStaticRequest<Map<Integer,Koap>> {

    private static final String REQUEST_NAME = "koap";

    public KoapRequest(BaseListener<Map<Integer,Koap>> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected Map<Integer,Koap> parseJSON(String json) {
        // Gson turns each JSON object key, such as "12", into the Integer 12; a key that is not a
        // number makes parsing fail.
        Type listType = new TypeToken<Map<Integer,Koap>>() {
        }.getType();
        return mGson.fromJson(json, listType);
    }
}
