/*
 * Fetches the status of one order by its ID, queued at Volley's IMMEDIATE priority, with the reply
 * mapped by Gson onto OrderStatusResponseData.
 */
package ru.lanmeno.shtrafy.network.api.order;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.order.OrderStatusResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class OrderStatusRequest extends BaseTokenRequest<OrderStatusResponseData> {

    private static final String REQUEST_NAME = "order/status";

    public OrderStatusRequest(int orderId, BaseListener<OrderStatusResponseData> listener) {
        super(REQUEST_NAME, listener);

        // The int ID is converted with String.valueOf, so a negative ID would be sent with a
        // leading minus sign.
        addRequestParam("order_id", String.valueOf(orderId));
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected OrderStatusResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, OrderStatusResponseData.class);
    }
}
