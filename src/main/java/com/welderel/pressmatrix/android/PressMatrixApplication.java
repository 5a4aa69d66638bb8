/*
 * Creates the app's shared helpers once in onCreate and hands them out through static getters, so
 * every class reaches the same preferences, database, profile task and progress dialog. The
 * getters return null until onCreate has run, because the fields are set only there. Config values
 * are looked up by resource name at run time. One blocking dialog at a time is kept in a static
 * field between showUiBlocker and dismissUiBlocker.
 */
package com.welderel.pressmatrix.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.welderel.pressmatrix.android.db.DatabaseAdapter;
import com.welderel.pressmatrix.android.task.ParseProfileTask;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;

/**
 * The application: creates the helpers that the rest of the app reaches
 * through its static methods.
 */
public class PressMatrixApplication extends Application {

    private static PressMatrixApplication mInstance;
    private static SharedPreferencesHelper mPreferences;
    private static DatabaseAdapter mDatabaseAdapter;
    private static ParseProfileTask mParseProfileTask;
    private static ProgressDialog mUiBlocker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mPreferences = new SharedPreferencesHelper(this);
        mDatabaseAdapter = new DatabaseAdapter(this);
        mParseProfileTask = new ParseProfileTask();
    }

    public static PressMatrixApplication getApplicationInstance() {
        return mInstance;
    }

    public static SharedPreferencesHelper getPreferences() {
        return mPreferences;
    }

    public static DatabaseAdapter getDatabaseAdapter() {
        return mDatabaseAdapter;
    }

    public static ParseProfileTask getParseProfileTask() {
        return mParseProfileTask;
    }

    /**
     * @return the string of res/values/config.xml with the given name.
     */
    public static String getStringValue(String name) {
        return mInstance.getResources().getString(getResourceId(name, "string"));
    }

    /**
     * @return the integer of res/values/config.xml with the given name.
     */
    public static int getIntegerValue(String name) {
        return mInstance.getResources().getInteger(getResourceId(name, "integer"));
    }

    private static int getResourceId(String name, String type) {
        // getIdentifier answers 0 when no resource of that name and type exists, and the getString
        // or getInteger calls above then throw Resources.NotFoundException.
        return mInstance.getResources().getIdentifier(name, type, mInstance.getPackageName());
    }

    /**
     * Blocks the UI of the given activity with a progress dialog until
     * {@link #dismissUiBlocker()} is called.
     */
    public static void showUiBlocker(Activity activity) {
        mUiBlocker = ProgressDialog.show(activity, null, null, true);
    }

    public static void dismissUiBlocker() {
        if (mUiBlocker != null) {
            mUiBlocker.dismiss();
            // Cleared so that a second dismiss does nothing, just as when no blocker was ever
            // shown.
            mUiBlocker = null;
        }
    }
}
