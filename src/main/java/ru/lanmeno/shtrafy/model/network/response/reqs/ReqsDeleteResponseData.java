/*
 * Gson target for the reply to deleting a requisite, with its id under "reqs_id" and whether it
 * was deleted.
 */
package ru.lanmeno.shtrafy.model.network.response.reqs;

import com.google.gson.annotations.SerializedName;

public class ReqsDeleteResponseData {

    @SerializedName("reqs_id")
    private int mRequisiteId;

    @SerializedName("deleted")
    private boolean mDeleted;

    public int getRequisiteId() {
        return mRequisiteId;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

}
