/*
 * Builds the signed POST that authorizes the app, either anonymously or with an email and
 * password, and maps the reply onto AuthorizeResponseData. Each constructor draws one random
 * number and uses it twice: once inside the sign and once as the random parameter, so the two
 * always match for a given request. The method name itself is added by the parent constructor
 * before these parameters.
 */
package ru.lanmeno.shtrafy.network.api;

import com.android.volley.Request;

import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.model.network.response.AuthorizeResponseData;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.util.Utils;

public class AuthorizeRequest extends BaseStaticRequest<AuthorizeResponseData> {
    private static final String REQUEST_KEY_APP_ID = "app_id";
    private static final String REQUEST_KEY_RANDOM = "random";
    private static final String REQUEST_KEY_EMAIL = "email";
    private static final String REQUEST_KEY_PASSWORD = "password";
    private static final String REQUEST_KEY_SIGN = "sign";

    private static final String REQUEST_NAME = "authorize";
    /**
     * The fields are filled in the order app_id, email, password, random, salt. For the anonymous
     * call with random 42 this gives app_id=android_0.1&email=&password=&random=42&salt= followed
     * by Constants.SALT.
     */
    private final static String SIGN_FORMAT = "app_id=%s&email=%s&password=%s&random=%s&salt=%s";

    /**
     * Authorizes without credentials; the sign uses empty email and password.
     */
    public AuthorizeRequest(BaseListener<AuthorizeResponseData> callback) {
        super(REQUEST_NAME, callback);
        int random = Utils.getRandom();
        // Empty strings stand in for the credentials in the sign, while no email or password
        // parameters are sent.
        String sign = getSign("", "", random);
        addRequestParam(REQUEST_KEY_APP_ID, "android_0.1");
        addRequestParam(REQUEST_KEY_RANDOM, String.valueOf(random));
        addRequestParam(REQUEST_KEY_SIGN, sign);
    }

    /**
     * Authorizes with the given email and password.
     */
    public AuthorizeRequest(String email, String password, BaseListener<AuthorizeResponseData> callback) {
        super(REQUEST_NAME, callback);
        int random = Utils.getRandom();
        String sign = getSign(email, password, random);
        addRequestParam(REQUEST_KEY_APP_ID, "android_0.1");
        addRequestParam(REQUEST_KEY_RANDOM, String.valueOf(random));
        addRequestParam(REQUEST_KEY_EMAIL, email);
        addRequestParam(REQUEST_KEY_PASSWORD, password);
        addRequestParam(REQUEST_KEY_SIGN, sign);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    private String getSign(String email, String password, int random) {
        // The app id literal here must stay equal to the app_id parameter added in the
        // constructors, or the signed text and the sent values diverge.
        return Utils.md5(String.format(SIGN_FORMAT, "android_0.1", email, password, random, Constants.SALT));
    }

    @Override
    protected AuthorizeResponseData parseJSON(String json) {
        return mGson.fromJson(json, AuthorizeResponseData.class);
    }
}
