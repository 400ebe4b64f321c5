/*
 * Gson target for the reply to updating the user, reporting whether the update was applied and
 * whether the account is activated.
 */
package ru.lanmeno.shtrafy.model.network.response.user;

import com.google.gson.annotations.SerializedName;

public class UserUpdateResponseData {

    @SerializedName("updated")
    private boolean mUpdated;

    @SerializedName("activated")
    private boolean mActivated;

    public boolean isUpdated() {
        return mUpdated;
    }

    public boolean isActivated() {
        return mActivated;
    }

}
