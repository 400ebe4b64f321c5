/*
 * Creates an order from a list of fine IDs, sent as one comma-joined parameter, with the reply
 * mapped by Gson onto OrderCreateWithFinesResponseData.
 */
package ru.lanmeno.shtrafy.network.api.order;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.List;

import ru.lanmeno.shtrafy.model.network.response.order.OrderCreateWithFinesResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class OrderCreateWithFinesRequest extends BaseTokenRequest<OrderCreateWithFinesResponseData> {

    private static final String REQUEST_NAME = "order/create_with_fines";

    public OrderCreateWithFinesRequest(List<Integer> fines, BaseListener<OrderCreateWithFinesResponseData> listener) {
        super(REQUEST_NAME, listener);

        // TextUtils.join calls toString on each element, so IDs 3, 7 and 12 are sent as 3,7,12,
        // and an empty list sends an empty value.
        addRequestParam("fines", TextUtils.join(",", fines));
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
