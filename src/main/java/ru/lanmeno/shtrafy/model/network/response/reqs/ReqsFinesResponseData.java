/*
 * Gson target for the fines listed for one requisite; unlike the other reqs replies here, the
 * requisite id is read as a long.
 */
package ru.lanmeno.shtrafy.model.network.response.reqs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.lanmeno.shtrafy.model.Fine;

public class ReqsFinesResponseData {

    @SerializedName("reqs_id")
    private long mRequisiteId;

    @SerializedName("fines")
    private List<Fine> mFines;

    public long getRequisiteId() {
        return mRequisiteId;
    }

    public List<Fine> getFines() {
        return mFines;
    }

}
