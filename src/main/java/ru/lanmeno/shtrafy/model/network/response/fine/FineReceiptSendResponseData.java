/*
 * Gson target for the reply to a receipt send request for a fine: the fine id and whether the
 * receipt was requested.
 */
package ru.lanmeno.shtrafy.model.network.response.fine;

import com.google.gson.annotations.SerializedName;

public class FineReceiptSendResponseData {

    @SerializedName("fine_id")
    private int mFineId;

    @SerializedName("receipt_requested")
    private boolean mReceiptRequested;

    public int getFineId() {
        return mFineId;
    }

    public boolean isReceiptRequested() {
        return mReceiptRequested;
    }

}
