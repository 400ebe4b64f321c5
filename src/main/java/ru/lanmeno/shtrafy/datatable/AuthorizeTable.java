/*
 * Keeps the authorize response in memory and as a Gson JSON string in its own private preferences
 * file. Reads go through getAuthorizeResponseData, which loads lazily and caches the result. set
 * and clear change both the cache and the file under the same lock and commit synchronously. Each
 * getter turns a missing session into a neutral value: null token and region, user id 0, or an
 * expired token.
 */
package ru.lanmeno.shtrafy.datatable;

import android.content.Context;
import android.content.SharedPreferences;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.model.network.response.AuthorizeResponseData;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Holds the session from the authorize response: token, user id, expiry, default region.
 */
public class AuthorizeTable {

    private static final String PREF_NAME = AuthorizeTable.class.getName();
    private static final String PREF_KEY_AUTHORIZE = "PREF_KEY_AUTHORIZE";

    /**
     * Volatile, together with the double check in getInstance, so other threads see a fully built
     * instance.
     */
    private static volatile AuthorizeTable mInstance;
    private AuthorizeResponseData mAuthorizeResponseData;

    private AuthorizeTable() {
    }

    public static AuthorizeTable getInstance() {
        if (mInstance == null) {
            synchronized (AuthorizeTable.class) {
                if (mInstance == null)
                    mInstance = new AuthorizeTable();
            }
        }
        return mInstance;
    }

    private SharedPreferences getPreferences() {
        return FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private synchronized AuthorizeResponseData getAuthorizeResponseData() {
        if (mAuthorizeResponseData == null) {
            // When nothing was stored, the result can be null. The cache then stays null, and the
            // next call reads the preferences again.
            String serialized = getPreferences().getString(PREF_KEY_AUTHORIZE, "");
            mAuthorizeResponseData = Utils.getGson().fromJson(serialized, AuthorizeResponseData.class);
        }
        return mAuthorizeResponseData;
    }

    public synchronized void setAuthorizeResponseData(AuthorizeResponseData authorizeResponseData) {
        mAuthorizeResponseData = authorizeResponseData;
        // commit writes synchronously, so the session is on disk before the method returns, even
        // on a network thread.
        getPreferences().edit()
                .putString(PREF_KEY_AUTHORIZE, Utils.getGson().toJson(authorizeResponseData))
                .commit();
    }

    /**
     * Forgets the session, so the next start authorizes anonymously.
     */
    public synchronized void clear() {
        mAuthorizeResponseData = null;
        // Clears the whole preferences file, which holds only this key.
        getPreferences().edit().clear().commit();
    }

    /**
     * True when no session is kept or it has no expiry date.
     */
    public boolean isTokenExpired() {
        AuthorizeResponseData data = getAuthorizeResponseData();
        // The null checks come before data.isTokenExpired, so a missing session or a missing
        // expiry counts as expired without that call.
        return data == null || data.getExpires() == null || data.isTokenExpired();
    }

    public String getAccessToken() {
        AuthorizeResponseData data = getAuthorizeResponseData();
        return data == null ? null : data.getAccessToken();
    }

    /**
     * 0 when no session is kept, which is also the user id of unlinked requisites.
     */
    public int getUserId() {
        AuthorizeResponseData data = getAuthorizeResponseData();
        return data == null ? 0 : data.getUid();
    }

    public String getDefaultRegion() {
        AuthorizeResponseData data = getAuthorizeResponseData();
        return data == null ? null : data.getDefaultRegion();
    }
}
