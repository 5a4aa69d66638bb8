/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here: it only
 * writes each event with its parameters to the log.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(LOG_TAG, eventId + " " + parameters);
    }
}
