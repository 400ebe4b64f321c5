/*
 * Carries an error reported by the API as a Volley error, with Gson filling in the numeric code,
 * the message text and the list of invalid argument names. The public constants hold argument name
 * strings such as auto_number and phone_number.
 */
package ru.lanmeno.shtrafy.model.network.response;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Ошибка валидации данных, получаемая от API
 */
public class APIServerError extends VolleyError {

    public static final String AUTO_NUMBER = "auto_number";
    public static final String PASSWORD = "password";
    public static final String DRIVER_LICENSE = "driver_license";

    public static final String EMAIL = "email";
    public static final String PHONE = "phone_number";
    public static final String OLD_PASSWORD = "old_password";
    public static final String REGION = "region";

    public static final String REGISTRATION_FULL = "registration_full";


    @SerializedName("error_message")
    private String mErrorMessage;
    @SerializedName("error")
    private int mErrorId;
    @SerializedName("invalid_arguments")
    private List<String> mInvalidArguments;

    public int getErrorId() {
        return mErrorId;
    }

    /**
     * Replaces the Throwable message with the server's error_message, so it is null when that key
     * was absent.
     */
    @Override
    public String getMessage() { return mErrorMessage; }

    public List<String> getInvalidArguments() { return mInvalidArguments; }
}
