/*
 * Gson target for the reply to creating a requisite, carrying only its new id.
 */
package ru.lanmeno.shtrafy.model.network.response.reqs;

import com.google.gson.annotations.SerializedName;

public class ReqsNewResponseData {

    @SerializedName("reqs_id")
    private int mRequisiteId;

    public int getRequisiteId() {
        return mRequisiteId;
    }

}
