/*
 * Confirms an order: the order ID and a caller-built map of extra fields are sent as parameters,
 * and Gson maps the reply onto OrderConfirmResponseData. The public PARAM_KEY constants give
 * callers the key names to use in that map.
 */
package ru.lanmeno.shtrafy.network.api.order;

import com.android.volley.Request;

import java.util.Map;

import ru.lanmeno.shtrafy.model.network.response.order.OrderConfirmResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;

public class OrderConfirmRequest extends BaseTokenRequest<OrderConfirmResponseData> {

    private static final String REQUEST_NAME = "order/confirm";

    public static final String PARAM_KEY_EMAIL = "email";
    public static final String PARAM_KEY_FIO = "fio";
    public static final String PARAM_KEY_PHONE = "phone_number";
    public static final String PARAM_KEY_OKATO = "tat_okato";

    public OrderConfirmRequest(int orderId, Map<String, String> params,
                               BaseListener<OrderConfirmResponseData> listener) {
        super(REQUEST_NAME, listener);

        addRequestParam("order_id", String.valueOf(orderId));
        // Each entry becomes one parameter, in the map's iteration order. A null map throws
        // NullPointerException, and the map is not kept, so later edits to it are not sent.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            addRequestParam(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected OrderConfirmResponseData parseJSON(String jsonString) {
        return mGson.fromJson(jsonString, OrderConfirmResponseData.class);
    }
}
