/*
 * Keeps the backend settings response in one private SharedPreferences file as JSON, with a lazily
 * filled in-memory copy, behind a double-checked singleton. Each accessor below first checks that
 * a response is available. When it is not, the accessor logs a warning and returns a fallback:
 * null, false or -1. Otherwise it returns one field of the response.
 */
package ru.lanmeno.shtrafy.datatable;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.model.network.response.VariablesResponseData;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Hold common json data about backend settings.
 */
public class VariablesTable {

    /**
     * The file is named after the fully qualified class name, which keeps it apart from the other
     * tables' preference files.
     */
    private static final String PREF_NAME = VariablesTable.class.getName();
    private static final String PREF_KEY_VARIABLES = "PREF_KEY_VARIABLES";

    /**
     * volatile lets the unsynchronized first check in getInstance see an instance that another
     * thread has fully constructed.
     */
    private static volatile VariablesTable mInstance;
    /**
     * This field is null until it is first loaded or set, and it stays null while nothing is
     * stored, so each accessor call reads preferences again.
     */
    private VariablesResponseData mVariablesResponse;

    private VariablesTable() {

    }

    public static VariablesTable getInstance() {
        if (mInstance == null) {
            synchronized (VariablesTable.class) {
                // The second check covers a thread that created the instance while this one waited
                // for the lock.
                if (mInstance == null)
                    mInstance = new VariablesTable();
            }
        }

        return mInstance;
    }

    public VariablesResponseData getVariablesResponseData(){
        if (mVariablesResponse == null){
            SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String serialized = preferences.getString(PREF_KEY_VARIABLES,"");
            Gson gson = Utils.getGson();
            // The empty default string parses to null, which the accessors treat as having no
            // variables.
            mVariablesResponse = gson.fromJson(serialized,VariablesResponseData.class);
        }

        return mVariablesResponse;
    }

    public void setVariablesResponseData(VariablesResponseData variablesResponseData){
        // The field is assigned before the write, so readers in this process see the new value
        // even if the commit below fails.
        mVariablesResponse = variablesResponseData;
        Gson gson = Utils.getGson();
        String serialized = gson.toJson(mVariablesResponse);
        SharedPreferences preferences = FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_VARIABLES, serialized);
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Returns null when no variables are stored. Otherwise the value under key, which throws
     * ClassCastException if the stored value is not a String.
     */
    public String getObtainedBy(int key){
        if(getVariablesResponseData() == null){
            Logger.warn(this, "No variables data found.");
            return null;
        } else {
            return getVariablesResponseData().getObtainedBy().get(key);
        }
    }

    public String getFineExpiredText(){
        // Each accessor calls getVariablesResponseData twice; once a response is cached, the
        // second call returns that same object.
        if(getVariablesResponseData() == null){
            Logger.warn(this, "No variables data found.");
            return null;
        } else {
            return getVariablesResponseData().getFineExpiredText();
        }
    }

    public CharSequence getReceiptText() {
        if(getVariablesResponseData() == null){
            Logger.warn(this, "No variables data found.");
            return null;
        } else {
            return getVariablesResponseData().getReceiptText();
        }
    }

    public boolean isCtaButtonAfterPaymentAllowed() {
        if(getVariablesResponseData() == null){
            Logger.warn(this, "No variables data found.");
            // When no settings are stored this returns false rather than throwing.
            return false;
        } else {
            return getVariablesResponseData().isCtaButtonAfterPaymentAllowed();
        }
    }

    public String getResetLink() {
        if(getVariablesResponseData() == null){
            Logger.warn(this, "No variables data found.");
            return null;
        } else {
            return getVariablesResponseData().getResetLink();
        }
    }

    public int getDataConfidence() {
        if(getVariablesResponseData() == null){
            Logger.warn(this, "No variables data found.");
            // Without stored settings the method returns -1; otherwise it returns the stored value
            // unchanged.
            return -1;
        } else {
            return getVariablesResponseData().getDataConfidence();
        }
    }
}
