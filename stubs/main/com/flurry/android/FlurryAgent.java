/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK, which no package
 * registry serves. It is not that SDK: it records and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Analytics session calls that do nothing.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void logEvent(String eventId) {
    }

    public static void onEndSession(Context context) {
    }
}
