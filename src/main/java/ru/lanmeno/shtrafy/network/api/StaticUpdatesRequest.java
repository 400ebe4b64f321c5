/*
 * Asks the server for static_updates at IMMEDIATE priority, without an access token, and maps the
 * whole reply object onto StaticUpdatesResponseData.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.StaticUpdatesResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;

public class StaticUpdatesRequest extends BaseStaticRequest<StaticUpdatesResponseData> {

    private static final String REQUEST_NAME = "static_updates";

    public StaticUpdatesRequest(BaseListener<StaticUpdatesResponseData> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected StaticUpdatesResponseData parseJSON(String json) {
        // Error objects never reach this point, because BaseStaticRequest has already diverted any
        // object carrying an error key.
        return mGson.fromJson(json, StaticUpdatesResponseData.class);
    }
}
