/*
 * Static gateway to one Volley queue: init must run before execute or cancel, which otherwise
 * throw IllegalStateException.
 */
package ru.lanmeno.shtrafy.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestQueue mRequestQueue;

    private RequestManager() {
    }

    /**
     * Поскольку менеджер статический, инициализацию нужно проводить принудительно
     */
    public static void init(Context context) {
        // Calling init again replaces the queue; requests already on the old one are not cancelled
        // by this class.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    private static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("Not initialized");
        }
    }

    /**
     * Добавляем запрос в очередь.
     */
    public static Request<?> execute(BaseRequest<?> request) {
        // Marks the request PENDING and notifies its listener before queuing, so onRequestStarted
        // fires even if getRequestQueue then throws.
        request.onRequestStarted();
        return getRequestQueue().add(request);
    }

    /**
     * Отменяет все запросы с указанным тегом
     */
    public static void cancel(Object tag) {
        // Volley calls cancel on each matching request, and BaseRequest's override then sends
        // finish and cancel callbacks to its listener.
        getRequestQueue().cancelAll(tag);
    }

}
