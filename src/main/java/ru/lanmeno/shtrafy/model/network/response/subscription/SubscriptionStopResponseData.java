/*
 * Gson target for the reply to stopping a subscription: its id and whether it was stopped, false
 * when the key is absent.
 */
package ru.lanmeno.shtrafy.model.network.response.subscription;

import com.google.gson.annotations.SerializedName;

public class SubscriptionStopResponseData {

    @SerializedName("subscription_id")
    private int mSubscriptionId;

    @SerializedName("stopped")
    private boolean mStopped;

    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    public boolean isStopped() {
        return mStopped;
    }

}
