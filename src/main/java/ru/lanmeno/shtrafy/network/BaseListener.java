/*
 * Volley response listener extended with callbacks for the start, finish, cancellation and server
 * error of a request.
 */
package ru.lanmeno.shtrafy.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public interface BaseListener<T> extends Response.Listener<T> {

    void onRequestStarted();

    void onRequestFinished();

    void onRequestCanceled();

    void onServerError(VolleyError error);

}
