/*
 * Builds the call that creates or updates the user's email, password and phone. The constructor
 * chooses which parameters to send from the action, so the parameter set is fixed once the request
 * is built. The email and phone are also kept in fields for callers to read back, and the reply is
 * parsed into UserUpdateResponseData.
 */
package ru.lanmeno.shtrafy.network.api.user;

import android.text.TextUtils;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.model.network.response.user.UserUpdateResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.api.BaseTokenRequest;
import ru.lanmeno.shtrafy.util.Logger;

public class UserUpdateRequest extends BaseTokenRequest<UserUpdateResponseData>
{
    private static final String REQUEST_NAME = "user/update";

    private String mEmail;
    private String mPhone;



    public enum UserUpdateAction
    {
        CREATE, UPDATE
    }



    public UserUpdateRequest(UserUpdateAction action, String email, String phone, String newPassword, String oldPassword,
                             BaseListener<UserUpdateResponseData> listener)
    {
        super(REQUEST_NAME, listener);
        mEmail = email;
        mPhone = phone;

        switch (action)
        {
            // CREATE always sends the email, even when it is empty or null, and adds the new
            // password and phone only when they are non-empty.
            case CREATE:
                addRequestParam("email", email);

                if (!TextUtils.isEmpty(newPassword))
                {
                    addRequestParam("new_password", newPassword);
                }

                if (!TextUtils.isEmpty(phone))
                {
                    addRequestParam("phone_number", phone);
                }
                break;

            // UPDATE sends the email and both passwords only when they are non-empty, so an empty
            // field leaves that value unchanged on the request. The phone is always sent, even
            // when it is empty.
            case UPDATE:
                if (!TextUtils.isEmpty(email))
                {
                    addRequestParam("email", email);
                }

                if (!TextUtils.isEmpty(newPassword))
                {
                    addRequestParam("new_password", newPassword);
                }

                if (!TextUtils.isEmpty(oldPassword))
                {
                    addRequestParam("old_password", oldPassword);
                }

                addRequestParam("phone_number", phone);
                break;

            default:
                Logger.warn(this, "Unknown action: " + action);
        }
    }



    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }



    @Override
    protected UserUpdateResponseData parseJSON(String jsonString)
    {
        return mGson.fromJson(jsonString, UserUpdateResponseData.class);
    }






    /**
     * Changes only what getEmail returns; the email parameter was added in the constructor and
     * stays as it was.
     */
    public void setEmail(String email)
    {
        mEmail = email;
    }






    public String getEmail()
    {
        return mEmail;
    }






    public String getPhone()
    {
        return mPhone;
    }

}
