/*
 * Deletes a saved requisite on the server by its ID and keeps the Requisite object it was built
 * from, so code holding the request can read it back through getRequisite.
 */
package ru.lanmeno.shtrafy.network.api.reqs;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsDeleteResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class ReqsDeleteRequest extends BaseTokenRequest<ReqsDeleteResponseData> {

    private static final String REQUEST_NAME = "reqs/delete";

    private final Requisite mRequisite;

    public ReqsDeleteRequest(Requisite requisite, BaseListener<ReqsDeleteResponseData> listener) {
        super(REQUEST_NAME, listener);

        mRequisite = requisite;

        // A null requisite throws NullPointerException here, after the field is set but before the
        // constructor finishes.
        addRequestParam("reqs_id", String.valueOf(requisite.getRequisiteId()));
    }

    public Requisite getRequisite() {
        return mRequisite;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected ReqsDeleteResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, ReqsDeleteResponseData.class);
    }
}
