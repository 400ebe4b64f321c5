/*
 * Base for the app's POST API calls. Every request goes to Constants.getBaseUrl() with a method
 * parameter naming the server call; subclasses add their own parameters and supply parseJSON.
 * parseNetworkResponse decodes the body with the charset from the headers and treats any top-level
 * JSON object with an error key as an APIServerError. Only otherwise does it hand the text to
 * parseJSON, wrapping the result with cache headers taken from the response.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.network.BaseRequest;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

public abstract class BaseStaticRequest<T> extends BaseRequest<T> {

    private static final String REQUEST_KEY_METHOD = "method";

    /**
     * The Gson instance from Utils that subclasses use in parseJSON.
     */
    protected final Gson mGson;

    public BaseStaticRequest(String requestName, BaseListener<T> callback) {
        super(Method.POST, Constants.getBaseUrl(), callback);
        addRequestParam(REQUEST_KEY_METHOD, requestName);
        mGson = Utils.getGson();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.debug(this, "Parsing JSONString: " + jsonString);
            try {
                // nextValue reads only the first JSON value, so a top-level array or primitive
                // skips the error check and goes straight to parseJSON.
                Object json = new JSONTokener(jsonString).nextValue();
                if (json instanceof JSONObject && ((JSONObject) json).has("error")) {
                    APIServerError error = mGson.fromJson(jsonString, APIServerError.class);
                    if (error.getErrorId() == 102) {
                        // Server error 102 forces a logout
                        FGBDDApplication.getInstance().logout(true);
                    }
                    // The error is still delivered after a forced logout, so the listener always
                    // sees the failure.
                    return Response.error(error);
                }
            } catch (JSONException e) {
                // A body that is not valid JSON becomes a ParseError before parseJSON is ever
                // called.
                return Response.error(new ParseError(e));
            }
            result = Response.success(parseJSON(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    protected abstract T parseJSON(String json);
}
