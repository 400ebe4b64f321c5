/*
 * Holds the current user's profile response in memory and as JSON in its own private
 * SharedPreferences file, loading it lazily on the first read. Saving a profile commits it and
 * then sends a local broadcast with ACTION_USER_TABLE_UPDATE. The public getters handle a missing
 * profile by logging a warning and returning a default value.
 */
package ru.lanmeno.shtrafy.datatable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

public class UserTable {
    private static final String PREF_NAME = UserTable.class.getName();
    private static final String PREF_KEY_USER_VIEW = "PREF_KEY_USER_VIEW";
    /**
     * Public so receivers can register for it with LocalBroadcastManager; the intent sent carries
     * no extras.
     */
    public static final String ACTION_USER_TABLE_UPDATE = "ACTION_USER_TABLE_UPDATE";

    /**
     * volatile lets the unsynchronized first check in getInstance see an instance fully
     * constructed by another thread.
     */
    private static volatile UserTable mInstance;

    private UserViewResponseData mUserViewResponseData;

    private UserTable() {
    }

    public static UserTable getInstance() {
        if (mInstance == null) {
            synchronized (UserTable.class) {
                if (mInstance == null)
                    mInstance = new UserTable();
            }
        }
        return mInstance;
    }

    /**
     * Private, so callers use the field getters below, which call it twice per access. With
     * nothing stored, each call re-reads preferences because Gson yields null for the empty
     * default string.
     */
    private UserViewResponseData getUserViewResponseData() {
        if (mUserViewResponseData == null) {
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String serialized = preferences.getString(PREF_KEY_USER_VIEW, "");
            Gson gson = Utils.getGson();
            mUserViewResponseData = gson.fromJson(serialized, UserViewResponseData.class);
        }

        return mUserViewResponseData;
    }

    public void setUserViewResponseData(UserViewResponseData userViewResponseData) {
        mUserViewResponseData = userViewResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mUserViewResponseData);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_USER_VIEW, serialized);
        editor.commit();

        // The broadcast goes out only after commit, so a receiver reading the table, even through
        // a fresh preferences load, sees the new profile.
        Intent intent = new Intent(ACTION_USER_TABLE_UPDATE);
        LocalBroadcastManager.getInstance(FGBDDApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Returns null when no profile is stored, whereas getPhoneNumber returns an empty string in
     * that case.
     */
    public String getEmail(){
        if(getUserViewResponseData() == null){
            Logger.warn(this, "No user data found.");
            return null;
        }
        return getUserViewResponseData().getEmail();
    }

    public String getPhoneNumber(){
        if(getUserViewResponseData() == null){
            Logger.warn(this, "No user data found.");
            return "";
        }

        String phoneNumber = getUserViewResponseData().getPhoneNumber();
        // Normalized so callers get "" both for a missing profile and for a profile without a
        // number.
        if(phoneNumber == null){
            phoneNumber = "";
        }

        return phoneNumber;
    }

    public boolean isUserActive() {
        if (getUserViewResponseData() == null) {
            Logger.warn(this, "No user data found.");
            return false;
        } else {
            // Any status other than ACTIVE, including a null status, gives false.
            return getUserViewResponseData().getStatus() == UserViewResponseData.UserStatus.ACTIVE;
        }

    }
}
