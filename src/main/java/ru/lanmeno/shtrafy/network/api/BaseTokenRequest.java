/*
 * Base for calls that need the stored access token. After the parent sets the method parameter, it
 * checks AuthorizeTable. If the token has expired, it restarts the application, passing whether
 * the user is active, and the request is still built, just without access_token. Otherwise it adds
 * the current token from the table.
 */
package ru.lanmeno.shtrafy.network.api;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.network.BaseListener;

public abstract class BaseTokenRequest<T> extends BaseStaticRequest<T> {

    private static final String REQUEST_KEY_ACCESS_TOKEN = "access_token";

    public BaseTokenRequest(String requestName, BaseListener<T> callback) {
        super(requestName, callback);
        if (AuthorizeTable.getInstance().isTokenExpired()) {
            FGBDDApplication.getInstance().restartApplication(UserTable.getInstance().isUserActive());
        } else {
            String accessToken = AuthorizeTable.getInstance().getAccessToken();
            addRequestParam(REQUEST_KEY_ACCESS_TOKEN, accessToken);
        }
    }
}
