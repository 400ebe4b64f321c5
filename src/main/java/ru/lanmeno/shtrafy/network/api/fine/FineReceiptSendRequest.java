/*
 * Sends one fine's receipt to an email address: the constructor adds the fine ID and the address
 * as parameters, the request runs at Volley's IMMEDIATE priority, and Gson maps the reply onto
 * FineReceiptSendResponseData.
 */
package ru.lanmeno.shtrafy.network.api.fine;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.fine.FineReceiptSendResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class FineReceiptSendRequest extends BaseTokenRequest<FineReceiptSendResponseData> {

    private static final String REQUEST_NAME = "fine/receipt/send";

    public FineReceiptSendRequest(int fineId, String email, BaseListener<FineReceiptSendResponseData> listener) {
        super(REQUEST_NAME, listener);

        addRequestParam("fine_id", String.valueOf(fineId));
        // The address is passed on unchanged; the constructor makes no format or empty check on
        // it.
        addRequestParam("email", email);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected FineReceiptSendResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, FineReceiptSendResponseData.class);
    }
}
