/*
 * Manages the app's SQLite database through one process-wide helper bound to the application
 * context. SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade when the stored schema
 * version differs from DATABASE_VERSION. Upgrades replay each migration step from the stored
 * version onward, while downgrades run their reset statements and then rebuild through onCreate.
 * All table names, SQL and log text are built by passing StringUnlocker.unlock output through
 * StringDecoder.decode.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes the framework call onUpgrade with the stored version as oldVersion, so
     * each new step needs a case after case 3 for the fall-through chain to reach it.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String TABLE_LOCATIONS  = StringDecoder.decode(StringUnlocker.unlock(""));
    public static final String TABLE_GEOFENCES  = StringDecoder.decode(StringUnlocker.unlock(""));

    private static final String DROP_TABLE_SQL = StringDecoder.decode(StringUnlocker.unlock(""));
    private static final String ADD_COLUMN_SQL = StringDecoder.decode(StringUnlocker.unlock(""));
    private static final String ADD_INDEX_SQL  = StringDecoder.decode(StringUnlocker.unlock(""));

    private static final String LOG_TAG = StringDecoder.decode(StringUnlocker.unlock(""));
    private static final String UPGRADE_MESSAGE = StringDecoder.decode(StringUnlocker.unlock(""));
    private static final String DOWNGRADE_MESSAGE = StringDecoder.decode(StringUnlocker.unlock(""));

    private static final String CREATE_TABLE_SQL = StringDecoder.decode(StringUnlocker.unlock(""));
    private static final String CREATE_GEOFENCE_SQL = StringDecoder.decode(StringUnlocker.unlock(""));
    private static final String ERROR_MESSAGE = StringDecoder.decode(StringUnlocker.unlock(""));

    // Singleton instance
    private static DatabaseHelper instance = null;

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static DatabaseHelper getInstance(Context context) {
        // Once the instance exists this unsynchronized check skips the lock; createInstance
        // repeats the check under the class lock so concurrent first calls still construct only
        // one helper.
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding a short-lived
            // caller context such as an Activity.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized DatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
    private DatabaseHelper(Context context) {
        // The null factory selects the default cursor type, and the version given here is the
        // number compared with the stored schema version.
        super(context, StringDecoder.decode(StringUnlocker.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onDowngrade also calls this method, so it runs both on a fresh file and after the
        // downgrade statements.
        db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
        db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
        TSLog.logger.debug(StringDecoder.decode(StringUnlocker.unlock("")));
        TSLog.logger.debug(StringDecoder.decode(StringUnlocker.unlock("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so that every later step runs as well
        switch (newVersion) {
            // Example: newVersion 1 runs both statements, newVersion 2 runs only the second, and
            // any other target, such as 3, runs neither before onCreate.
            case 1:
                db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
            case 2:
                db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
        }
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecoder.decode(StringUnlocker.unlock("")),
                StringDecoder.decode(StringUnlocker.unlock("")) + oldVersion + StringDecoder.decode(StringUnlocker.unlock("")) + newVersion);
        // Cases fall through so that all migrations after oldVersion are applied
        switch(oldVersion) {
            // Example: oldVersion 1 runs every step below, 2 starts at the guarded statement, 3
            // runs only the last block, and any other value matches no case and changes nothing.
            case 1:
                db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
            case 2:
                // A SQLiteException here is logged with its message and swallowed, so the upgrade
                // carries on into the next case instead of failing.
                try {
                    db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoder.decode(StringUnlocker.unlock("")), StringDecoder.decode(StringUnlocker.unlock("")) + e.getMessage());
                }
            case 3:
                // Unlike the guarded statements around it, a failure here is not caught and
                // propagates out of onUpgrade.
                db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
                try {
                    db.execSQL(StringDecoder.decode(StringUnlocker.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(StringDecoder.decode(StringUnlocker.unlock("")), StringDecoder.decode(StringUnlocker.unlock("")) + e.getMessage());
                }

        }
    }
}
