/*
 * Sends a check of fines for one requisite, identified by a long ID, and maps the reply onto
 * ReqsFinesResponseData, the same type that the plain fines listing uses.
 */
package ru.lanmeno.shtrafy.network.api.reqs;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsFinesResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class ReqsFinesCheckRequest extends BaseTokenRequest<ReqsFinesResponseData> {

    private static final String REQUEST_NAME = "reqs/fines/check";

    public ReqsFinesCheckRequest(long reqsId, BaseListener<ReqsFinesResponseData> listener) {
        super(REQUEST_NAME, listener);

        // A long ID keeps values above the int range, such as 3000000000, exact in the parameter.
        addRequestParam("reqs_id", String.valueOf(reqsId));
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected ReqsFinesResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, ReqsFinesResponseData.class);
    }
}
