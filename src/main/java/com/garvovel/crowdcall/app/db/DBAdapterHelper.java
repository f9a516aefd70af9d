/*
 * Creates and versions the SQLite file behind DBAdapter, and can replace that file with a copy
 * from another path. SQLiteOpenHelper calls onCreate on the first open of a missing file and
 * onUpgrade when the stored version is lower than DATABASE_VERSION; both run the same CREATE TABLE
 * if not exists statements. DB_FILEPATH starts as a fixed path and is overwritten with the
 * platform's real database path whenever a helper is built, and importDatabase copies onto that
 * path.
 */
package com.garvovel.crowdcall.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garvovel.crowdcall.app.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DBAdapterHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "crowdcall.db";
    /**
     * Static and mutable: each constructor call replaces this value, so code that reads it before
     * any helper exists sees the hard-coded path.
     */
    public static String DB_FILEPATH = "/data/data/com.garvovel.crowdcall.app/databases/" + DATABASE_NAME;

    /**
     * Raising this number makes the next open call onUpgrade with the old and new versions.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The column names here must match the strings DBAdapter uses in its ContentValues and
     * projections.
     */
    private static final String CREATE_TABLE_PERSONRECORD = "CREATE TABLE if not exists personrecords "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "firstname TEXT,"
            + "lastname TEXT,"
            + "middlename TEXT,"
            + "fullname TEXT,"
            + "headline TEXT,"
            + "phoneNumber TEXT," 
            + "phoneNumberCountryCode TEXT," 
            + "timeCreate INTEGER,"
            + "timeUpdate INTEGER," 
            + "groupId INTEGER,"
            + "sourceType INTEGER,"
            + "sourceId TEXT,"
            + "favorite INTEGER,"
            + "timeLastCall INTEGER,"
            + "countCall INTEGER,"
            + "imageLocalPath TEXT,"
            + "imageRemoteUrl TEXT" + ");";

    private static final String CREATE_TABLE_GROUPRECORD = "CREATE TABLE if not exists grouprecords "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "groupExtUid TEXT,"
            + "name TEXT,"
            + "createdBy INTEGER,"
            + "favorite INTEGER,"
            + "timeCreate INTEGER,"
            + "timeLastCall INTEGER,"
            + "countCall INTEGER" + ");";
    
    private static final String CREATE_TABLE_GROUPCALL = "CREATE TABLE if not exists groupcalls "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "callId TEXT,"
            + "groupId INTEGER,"
            + "bridgeNumber TEXT,"
            + "timeCreate INTEGER,"
            + "callStatus INTEGER,"
            + "readStatus INTEGER" + ");";
    
    private static final String ADD_SOUND_OPTION = "alter table eula add sound boolean default false;";
    private static final String ADD_VIBRATE_OPTION = "alter table eula add vibrate boolean default false;";

    public DBAdapterHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getDatabasePath gives the same file that SQLiteOpenHelper opens for this name, so
        // importDatabase writes over the live database.
        DB_FILEPATH = context.getDatabasePath(DATABASE_NAME).getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PERSONRECORD);
        db.execSQL(CREATE_TABLE_GROUPRECORD);
        db.execSQL(CREATE_TABLE_GROUPCALL);
        db.setVersion(DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DBAdapterHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Every statement uses if not exists, so rerunning onCreate adds only missing tables and
        // keeps existing tables and their rows.
        onCreate(db);
    }
    
    /**
     * Returns false and copies nothing when dbPath does not exist.
     */
    public boolean importDatabase(String dbPath) throws IOException {
        // Close the helper before overwriting the database file.
        close();
        File newDb = new File(dbPath);
        // The constructor set DB_FILEPATH to this helper's own database path.
        File oldDb = new File(DB_FILEPATH);
        boolean imported = false;
        if (newDb.exists()) {
            FileUtil.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
            // Reopen and close the copied database through the helper.
            getWritableDatabase().close();
            imported = true;
        }
        return imported;
    }
}
