/*
 * Fetches the fines for one requisite by its long ID at IMMEDIATE priority. Only the endpoint name
 * differs from the check request, which shares the same parameter and response type.
 */
package ru.lanmeno.shtrafy.network.api.reqs;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsFinesResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class ReqsFinesRequest extends BaseTokenRequest<ReqsFinesResponseData> {

    private static final String REQUEST_NAME = "reqs/fines";

    public ReqsFinesRequest(long reqsId, BaseListener<ReqsFinesResponseData> listener) {
        super(REQUEST_NAME, listener);

        addRequestParam("reqs_id", String.valueOf(reqsId));
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected ReqsFinesResponseData parseJSON(String jsonString) {
        // Gson fills ReqsFinesResponseData from the matching JSON fields in the reply.
        return mGson.fromJson(jsonString, ReqsFinesResponseData.class);
    }
}
