/*
 * Gson target for the reply to requesting receipts for an order: the order id and a list of
 * integer ids reported as requested.
 */
package ru.lanmeno.shtrafy.model.network.response.order;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderRequestReceiptsResponseData {

    @SerializedName("order_id")
    private int mOrderId;

    @SerializedName("receipts_requested")
    private List<Integer> mReceiptsRequested;

    public int getOrderId() {
        return mOrderId;
    }

    public List<Integer> getReceiptsRequested() {
        return mReceiptsRequested;
    }

}
