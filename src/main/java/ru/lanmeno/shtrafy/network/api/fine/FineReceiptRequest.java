/*
 * Asks for the receipt of a single fine: the fine ID goes in as a string parameter under the
 * endpoint name, and Gson maps the reply onto FineReceiptResponseData.
 */
package ru.lanmeno.shtrafy.network.api.fine;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.fine.FineReceiptResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class FineReceiptRequest extends BaseTokenRequest<FineReceiptResponseData> {

    private static final String REQUEST_NAME = "fine/receipt";

    public FineReceiptRequest(int fineId, BaseListener<FineReceiptResponseData> listener) {
        super(REQUEST_NAME, listener);

        addRequestParam("fine_id", String.valueOf(fineId));
    }

    @Override
    public Request.Priority getPriority() {
        // This is Volley's highest priority, so the queue takes this request ahead of
        // lower-priority ones waiting with it.
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected FineReceiptResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, FineReceiptResponseData.class);
    }
}
