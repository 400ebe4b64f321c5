/*
 * Gson target for the reply to activating a subscription: its id and whether it was activated,
 * false when the key is absent.
 */
package ru.lanmeno.shtrafy.model.network.response.subscription;

import com.google.gson.annotations.SerializedName;

public class SubscriptionActivateResponseData {

    @SerializedName("subscription_id")
    private int mSubscriptionId;

    @SerializedName("activated")
    private boolean mActivated;

    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    public boolean isActivated() {
        return mActivated;
    }

}
