/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of Google's GCM client library, which no
 * package registry serves. It is not that library: it registers nothing and only reads the
 * registration id kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;

/**
 * Reads the GCM registration id. A test may keep one under {@link #PREF_KEY_REG_ID} in the
 * preferences file {@link #PREF_NAME}.
 */
public final class GCMRegistrar {

    public static final String PREF_NAME = "com.google.android.gcm";
    public static final String PREF_KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The kept registration id, "" while none is kept. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_KEY_REG_ID, "");
    }
}
