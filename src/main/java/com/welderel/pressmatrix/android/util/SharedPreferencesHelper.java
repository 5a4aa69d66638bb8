/*
 * Wraps the private preferences file named pressmatrix with string reads, writes and removals.
 * Other classes reach the one instance through PressMatrixApplication.getPreferences.
 */
package com.welderel.pressmatrix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's shared preferences.
 */
public class SharedPreferencesHelper {

    private static final String PREFERENCES_NAME = "pressmatrix";

    private final SharedPreferences mPreferences;

    public SharedPreferencesHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the value of the key, null where there is none.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // getString right after it already sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
