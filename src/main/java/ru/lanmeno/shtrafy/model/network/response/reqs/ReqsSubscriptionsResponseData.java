/*
 * Gson target for the subscriptions of one requisite: the requisite id and a list of Subscription
 * objects, which is null when the key is absent.
 */
package ru.lanmeno.shtrafy.model.network.response.reqs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.lanmeno.shtrafy.model.Subscription;

public class ReqsSubscriptionsResponseData {

    @SerializedName("reqs_id")
    private int mRequisiteId;

    @SerializedName("subscriptions")
    private List<Subscription> mSubscriptions;

    public int getRequisiteId() {
        return mRequisiteId;
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

}
