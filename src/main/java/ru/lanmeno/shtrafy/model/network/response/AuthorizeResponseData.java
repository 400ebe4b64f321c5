package ru.lanmeno.shtrafy.model.network.response;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * Данные об аутентификации пользователя в сервисе
 */
public class AuthorizeResponseData {

    /**
     * Токен доступа к сервису
     */
    @SerializedName("access_token")
    private String mAccessToken;
    /**
     * (int) id пользователя
     */
    @SerializedName("uid")
    private int mUid;
    /**
     * Дата окончания действия токена доступа к сервису
     */
    @SerializedName("expires")
    private DateTime mExpires;
    /**
     * Код региона пользователя
     */
    @SerializedName("default_region")
    private String mDefaultRegion;

    /**
     * No-argument constructor left for Gson deserialization.
     */
    public AuthorizeResponseData() {}

    /**
     * Токен доступа к сервису
     * @return Токен доступа к сервису
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * (int) id пользователя
     * @return id пользователя
     */
    public int getUid() {
        // This is 0 when "uid" is absent.
        return mUid;
    }

    /**
     * Дата - время окончания действия токена доступа к сервису
     * @return Дата - время окончания действия токена доступа к сервису
     */
    public DateTime getExpires() {
        return mExpires;
    }

    /**
     * Код региона пользователя
     * @return Код региона пользователя
     */
    public String getDefaultRegion() {
        return mDefaultRegion;
    }

    /**
     * Compares against the device clock, so a skewed clock changes the result. Throws
     * NullPointerException when "expires" was missing.
     */
    public boolean isTokenExpired() {
        return mExpires.isBeforeNow();
    }
}
