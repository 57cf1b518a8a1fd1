/*
 * Keeps one SQLiteOpenHelper for the whole process and hands it out through getInstance.
 * SQLiteOpenHelper calls onCreate the first time the file is opened, which builds the single group
 * table from the column constants.
 */
package com.lordavia.djmixer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one table of named groups, each holding its items as JSON.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "djmixer.db";
    private static final int DB_VERSION = 1;
    static final String TABLE_GROUP = "audio_group";
    static final String COLUMN_ID = "id";
    static final String COLUMN_NAME = "group_name";
    static final String COLUMN_ITEMS = "audiolists";

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized, so two threads calling at once cannot build two helpers. Using the application
     * context keeps the shared instance from holding on to an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because the name column is UNIQUE, inserting a second group under an existing name fails
        // inside SQLite. AUTOINCREMENT keeps ids of deleted rows from being handed out again.
        db.execSQL("CREATE TABLE " + TABLE_GROUP + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL UNIQUE, " + COLUMN_ITEMS + " TEXT)");
    }

    /**
     * SQLiteOpenHelper calls this only when DB_VERSION is raised above the stored version. It
     * changes nothing, so the table keeps the layout onCreate gave it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
