/*
 * Keeps one SQLite table of emags keyed by their id, each with a title and a purchased flag stored
 * as 0 or 1. saveEmag writes whole rows and resetAllEmags clears only the flag. The table is made
 * by onCreate the first time the database is opened.
 */
package com.welderel.pressmatrix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the emags of the profile and whether they are purchased.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pressmatrix.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE emags (_id INTEGER PRIMARY KEY, title TEXT,"
                + " purchased INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }

    public void saveEmag(long id, String title, boolean purchased) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("purchased", purchased);
        // With CONFLICT_REPLACE a second save of the same id overwrites the row: saving id 7
        // unpurchased and then purchased leaves one row with purchased 1.
        getWritableDatabase().insertWithOnConflict("emags", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets every emag back to not purchased.
     */
    public void resetAllEmags() {
        ContentValues values = new ContentValues();
        values.put("purchased", false);
        // The null where clause reaches every row, and the rows stay in the table with their
        // titles.
        getWritableDatabase().update("emags", values, null, null);
    }
}
