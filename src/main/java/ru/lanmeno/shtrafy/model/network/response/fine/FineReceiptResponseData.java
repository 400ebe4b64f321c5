/*
 * Gson target for the answer to a fine receipt request, pairing the fine id with the receipt
 * string sent by the server.
 */
package ru.lanmeno.shtrafy.model.network.response.fine;

import com.google.gson.annotations.SerializedName;

/**
 * Ответ на запрос квитанции для штрафа
 */
public class FineReceiptResponseData {

    @SerializedName("fine_id")
    private int mFineId;

    @SerializedName("receipt")
    private String mReceipt;

    public int getFineId() {
        return mFineId;
    }

    public String getReceipt() {
        return mReceipt;
    }

}
