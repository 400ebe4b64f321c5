/*
 * Gson target, also Java-serializable, for an order confirmation reply holding the order id, the
 * payment method string and the payform link string.
 */
package ru.lanmeno.shtrafy.model.network.response.order;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderConfirmResponseData implements Serializable {

    /**
     * Fixed stream id for Java serialization of this class.
     */
    private static final long serialVersionUID = -6589218550246734112L;

    @SerializedName("order_id")
    private int mOrderId;

    @SerializedName("payment_method")
    private String mPaymentMethod;

    @SerializedName("payform_link")
    private String mPayformLink;

    public int getOrderId() {
        return mOrderId;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public String getPayformLink() {
        return mPayformLink;
    }

}
