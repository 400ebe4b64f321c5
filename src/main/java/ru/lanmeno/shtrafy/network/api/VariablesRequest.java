/*
 * Loads the server variables without an access token at IMMEDIATE priority and maps the reply
 * object onto VariablesResponseData.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.VariablesResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;

public class VariablesRequest extends BaseStaticRequest<VariablesResponseData> {

    private static final String REQUEST_NAME = "variables";

    public VariablesRequest(BaseListener<VariablesResponseData> callback) {
        super(REQUEST_NAME, callback);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected VariablesResponseData parseJSON(String json) {
        // JSON fields that have no matching field in VariablesResponseData are skipped by Gson.
        return mGson.fromJson(json, VariablesResponseData.class);
    }
}
