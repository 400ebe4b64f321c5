/*
 * Stores three screen values in a private SharedPreferences file: the check form's input as a JSON
 * map of strings, the id of the last expanded requisite, and a timestamp of the last requisites
 * load. One lazily created instance serves the whole app. Every call reopens the file through
 * FGBDDApplication, so the application must exist before any method runs. All writes use commit,
 * which writes synchronously before the setter returns.
 */
package ru.lanmeno.shtrafy.datatable;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Holds what the screens keep between visits: the check form's last input, the last expanded
 * requisite, the time of the last requisites load.
 */
public class SettingsTable {

    /**
     * The file name is the class's full name, so renaming or moving the class starts a new, empty
     * file and leaves the saved values in the old one.
     */
    private static final String PREF_NAME = SettingsTable.class.getName();
    private static final String PREF_KEY_LAST_USER_INPUT = "PREF_KEY_LAST_USER_INPUT";
    private static final String PREF_KEY_LAST_EXPANDED_REQUISITE_ID = "PREF_KEY_LAST_EXPANDED_REQUISITE_ID";
    private static final String PREF_KEY_REQS_LAST_UPDATE = "PREF_KEY_REQS_LAST_UPDATE";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built object. AppTestCase resets this field by reflection using the name mInstance, so
     * the name must stay.
     */
    private static volatile SettingsTable mInstance;

    private SettingsTable() {
    }

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating one.
     */
    public static SettingsTable getInstance() {
        if (mInstance == null) {
            synchronized (SettingsTable.class) {
                if (mInstance == null)
                    mInstance = new SettingsTable();
            }
        }
        return mInstance;
    }

    /**
     * The Context is fetched on every call instead of being held in a field, so the singleton
     * keeps no reference that could go stale.
     */
    private SharedPreferences getPreferences() {
        return FGBDDApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The strings saved by setLastUserInputData, or null when none are saved.
     */
    public Bundle getLastUserInputData() {
        // A null default tells "never saved, or cleared" apart from a saved empty map, which
        // returns an empty Bundle.
        String serialized = getPreferences().getString(PREF_KEY_LAST_USER_INPUT, null);
        if (serialized == null) {
            return null;
        }
        // An anonymous TypeToken subclass carries the generic type Map<String, String> to Gson,
        // which a plain Map.class cannot.
        Type mapType = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> values = Utils.getGson().fromJson(serialized, mapType);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Keeps the bundle's string values.
     */
    public void setLastUserInputData(Bundle bundle) {
        // Each key is read with getString, so only String values are kept as they are. The result
        // is written as one JSON object under a single key, replacing the previous input
        // completely.
        Map<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            values.put(key, bundle.getString(key));
        }
        getPreferences().edit().putString(PREF_KEY_LAST_USER_INPUT, Utils.getGson().toJson(values)).commit();
    }

    /**
     * The server id of the requisite expanded last, -1 when none was.
     */
    public long getLastExpandedRequisiteId() {
        // The default of -1 is what a caller sees before the first set and after clear.
        return getPreferences().getLong(PREF_KEY_LAST_EXPANDED_REQUISITE_ID, -1);
    }

    public void setLastExpandedRequisiteId(long requisiteId) {
        getPreferences().edit().putLong(PREF_KEY_LAST_EXPANDED_REQUISITE_ID, requisiteId).commit();
    }

    /**
     * Stamps the current wall-clock time in milliseconds since the epoch.
     */
    public void saveReqsLastUpdate() {
        getPreferences().edit().putLong(PREF_KEY_REQS_LAST_UPDATE, System.currentTimeMillis()).commit();
    }

    /**
     * Removes all three keys at once. The values live only in this file, so the default
     * preferences, such as the base URL that AppTestCase writes, are untouched.
     */
    public void clear() {
        getPreferences().edit().clear().commit();
    }
}
