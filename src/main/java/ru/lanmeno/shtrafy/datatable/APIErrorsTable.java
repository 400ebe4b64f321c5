/*
 * Turns a Volley error into the user message. A server error with text passes through, connection
 * and timeout failures get the offline text, and everything else gets the generic network text.
 */
package ru.lanmeno.shtrafy.datatable;

import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;

/**
 * Turns a failed request into the text shown to the user.
 */
public class APIErrorsTable {

    private APIErrorsTable() {
    }

    /**
     * The server's message for an API error, the offline text when the server was not reached,
     * the network error text otherwise. Never null.
     */
    public static String getLocalizedErrorMessage(VolleyError error) {
        // An APIServerError with an empty message falls through and gets the network text, since
        // it is neither a connection nor a timeout error.
        if (error instanceof APIServerError && !TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        int messageId = error instanceof NoConnectionError || error instanceof TimeoutError
                ? R.string.message_warning_offline : R.string.message_error_network_error;
        return FGBDDApplication.getInstance().getString(messageId);
    }
}
