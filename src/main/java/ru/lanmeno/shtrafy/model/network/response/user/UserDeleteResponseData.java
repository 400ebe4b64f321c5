/*
 * Gson target for the reply to deleting the user, holding only the deleted flag.
 */
package ru.lanmeno.shtrafy.model.network.response.user;

import com.google.gson.annotations.SerializedName;

public class UserDeleteResponseData {

    @SerializedName("deleted")
    private boolean mDeleted;

    public boolean isDeleted() {
        return mDeleted;
    }

}
