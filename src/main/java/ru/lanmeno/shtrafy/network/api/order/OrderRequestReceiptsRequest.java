/*
 * Asks for an order's receipts to be delivered to an email address: the order ID and the address
 * are both sent as parameters, the request runs at IMMEDIATE priority, and Gson maps the reply
 * onto OrderRequestReceiptsResponseData.
 */
package ru.lanmeno.shtrafy.network.api.order;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.order.OrderRequestReceiptsResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class OrderRequestReceiptsRequest extends BaseTokenRequest<OrderRequestReceiptsResponseData> {

    private static final String REQUEST_NAME = "order/request_receipts";

    public OrderRequestReceiptsRequest(int orderId, String email,
                                       BaseListener<OrderRequestReceiptsResponseData> listener) {
        super(REQUEST_NAME, listener);

        // The ID goes as decimal text, so order 1005 is sent as 1005; the email is not checked
        // here.
        addRequestParam("order_id", String.valueOf(orderId));
        addRequestParam("email", email);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected OrderRequestReceiptsResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, OrderRequestReceiptsResponseData.class);
    }
}
