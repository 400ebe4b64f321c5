/*
 * Gson target, also Java-serializable, for an order status reply carrying the order id and whether
 * it is paid; a missing "paid" key leaves false.
 */
package ru.lanmeno.shtrafy.model.network.response.order;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderStatusResponseData implements Serializable {

    private static final long serialVersionUID = 5291185301427610256L;

    @SerializedName("order_id")
    private int mOrderId;

    @SerializedName("paid")
    private boolean mPaid;

    public int getOrderId() {
        return mOrderId;
    }

    public boolean isPaid() {
        return mPaid;
    }

}
