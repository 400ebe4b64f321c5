/*
 * Gson target for the logout reply, holding only the logged_out flag.
 */
package ru.lanmeno.shtrafy.model.network.response.user;

import com.google.gson.annotations.SerializedName;

public class UserLogoutResponseData {

    @SerializedName("logged_out")
    private boolean mLoggedOut;

    public boolean isLoggedOut() {
        return mLoggedOut;
    }

}
