/*
 * Listener base with empty start and finish callbacks and a logged warning on cancel, leaving
 * subclasses to implement only onResponse and onServerError.
 */
package ru.lanmeno.shtrafy.network;

import com.android.volley.VolleyError;

import ru.lanmeno.shtrafy.util.Logger;

public abstract class SimpleBaseListener<T> implements BaseListener<T> {

    @Override
    public void onRequestStarted() {

    }

    @Override
    public void onRequestFinished() {

    }

    @Override
    public void onRequestCanceled() {
        Logger.warn(this, "Request canceled!");
    }

    @Override
    public abstract void onResponse(T response);

    @Override
    public abstract void onServerError(VolleyError error);

}
