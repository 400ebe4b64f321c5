/*
 * Creates an order from a list of subscription IDs, joined with commas into one parameter. The
 * reply is parsed into the same OrderCreateWithFinesResponseData type that the fines-based order
 * request uses, so both flows share one response model.
 */
package ru.lanmeno.shtrafy.network.api.order;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.List;

import ru.lanmeno.shtrafy.model.network.response.order.OrderCreateWithFinesResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class OrderCreateWithSubscriptionsRequest extends BaseTokenRequest<OrderCreateWithFinesResponseData> {

    private static final String REQUEST_NAME = "order/create_with_subscriptions";

    public OrderCreateWithSubscriptionsRequest(List<Integer> subscriptions,
                                               BaseListener<OrderCreateWithFinesResponseData> listener) {
        super(REQUEST_NAME, listener);

        // Subscriptions 5 and 9 are sent as 5,9, and an empty list sends an empty value.
        addRequestParam("subscriptions", TextUtils.join(",", subscriptions));
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected OrderCreateWithFinesResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, OrderCreateWithFinesResponseData.class);
    }
}
