/*
 * Keeps geofences in a SQLite table behind a process-wide singleton and converts between
 * TSGeofence objects and rows. Writes go through geofenceToValues, and reads come back through
 * cursorToGeofence. At insert time each row also gets the sine and cosine of its latitude and
 * longitude, which queryNearby's SQL can use. Every public query locks on the shared
 * SQLiteDatabase object. Most operations clear and then fill one shared errors list, which
 * getErrors exposes.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceStore {

    /**
     * Created lazily by getInstance and createInstance; there is only one per process.
     */
    private static GeofenceStore instance = null;
    /**
     * Mean Earth radius in kilometres, used to turn a search distance into an angle.
     */
    private static long earthRadius       = 6371; // km (3959 mi)

    /**
     * Messages from the last operation that cleared it; most public methods reset it when they
     * start, so it reflects only the most recent call.
     */
    private List<String> errors;

    private Context context;
    private SQLiteDatabase database;

    /**
     * Converts degrees to radians, for example 180 degrees to π and 90 degrees to about 1.5708.
     */
    private static double toRadians(double degrees) {
        return (Math.PI * degrees) / 180;
    }

    /**
     * The fast path is unsynchronized; on a miss it defers to the synchronized createInstance,
     * which checks again so only one instance is built.
     */
    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private GeofenceStore(Context ctx) {
        errors = new ArrayList<>();
        this.context = ctx;
        // Opens the database right away so the first query does not pay the cost of opening it.
        getDatabase();     // <-- init the database.
    }

    /**
     * Looks up each column by name and reads the stored values back into a builder; build() may
     * throw, and every caller logs that failure and skips the row.
     */
    private TSGeofence cursorToGeofence(Cursor cursor) throws TSGeofence.Exception {
        // Flags are stored as integers; only 1 counts as true, and any other value reads as false.
        boolean notifyOnEntry = cursor.getInt(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock("")))) == 1;
        boolean notifyOnExit  = cursor.getInt(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock(""))))    == 1;
        boolean notifyOnDwell = cursor.getInt(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock(""))))    == 1;

        return new TSGeofence.Builder()
            .setIdentifier(cursor.getString(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock("")))))
            .setRadius(cursor.getFloat(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock(""))) ))
            .setLatitude(cursor.getDouble(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock("")))))
            .setLongitude(cursor.getDouble(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock("")))))
            .setNotifyOnEntry(notifyOnEntry)
            .setNotifyOnExit(notifyOnExit)
            .setNotifyOnDwell(notifyOnDwell)
            .setLoiteringDelay(cursor.getInt(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock("")))))
            .setExtras(cursor.getString(cursor.getColumnIndex(StringTransform.decode(StringLock.unlock("")))))
            .build();
    }

    /**
     * Returns the full row for insertion, including the sine and cosine of latitude and longitude
     * in radians.
     */
    private ContentValues geofenceToValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();

        JSONObject extras = geofence.getExtras();

        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getIdentifier());
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getRadius());
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getLatitude());
        // Storing the trigonometric values once per row means the nearby query needs only
        // multiplications and additions in SQL.
        values.put(StringTransform.decode(StringLock.unlock("")), Math.sin(toRadians(geofence.getLatitude())));
        values.put(StringTransform.decode(StringLock.unlock("")), Math.cos(toRadians(geofence.getLatitude())));
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getLongitude());
        values.put(StringTransform.decode(StringLock.unlock("")), Math.sin(toRadians(geofence.getLongitude())));
        values.put(StringTransform.decode(StringLock.unlock("")), Math.cos(toRadians(geofence.getLongitude())));
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getNotifyOnEntry());
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getNotifyOnExit());
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getNotifyOnDwell());
        values.put(StringTransform.decode(StringLock.unlock("")), geofence.getLoiteringDelay());
        // Extras are saved as JSON text, or as SQL NULL when the geofence has none.
        values.put(StringTransform.decode(StringLock.unlock("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * Uses the application context so the singleton does not keep whatever shorter-lived context
     * the caller passed in.
     */
    private static synchronized GeofenceStore createInstance(final Context context) {
        if (instance == null) {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Fetches a single column with the identifier bound as a selection argument; the last argument
     * is the row limit.
     */
    private boolean exists(String identifier) {
        SQLiteDatabase db = getDatabase();
        Cursor c = db.query(
                StringTransform.decode(StringLock.unlock("")),
                new String[]{StringTransform.decode(StringLock.unlock(""))},
                StringTransform.decode(StringLock.unlock("")),
                new String[] {identifier},
                null,
                null,
                null,
                StringTransform.decode(StringLock.unlock(""))
        );
        // Any returned row counts as a match.
        boolean result = (c.getCount() > 0);
        c.close();
        return result;
    }

    private void clearErrors() {
        errors.clear();
    }

    /**
     * Reopens the database when the field is null or has been closed. If opening fails, the error
     * is logged and the old field value, null or closed, is returned unchanged.
     */
    private SQLiteDatabase getDatabase() {
        if ((database == null) || (!database.isOpen())) {
            try {
                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                database = helper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringTransform.decode(StringLock.unlock(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringTransform.decode(StringLock.unlock(""))), e);
            }
        }
        return database;
    }

    /**
     * Returns the live list rather than a copy, so a later operation changes what an earlier
     * caller holds.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Replaces any row with the same identifier and returns true only when insertOrThrow reports a
     * positive row id.
     */
    public boolean insert(TSGeofence geofence) {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        boolean success = false;
        long insertId = 0;

        // Locking on the shared database object keeps the exists check, the delete and the insert
        // from interleaving with other store operations.
        synchronized (db) {
            try {
                ContentValues values = geofenceToValues(geofence);

                String identifier = values.get(StringTransform.decode(StringLock.unlock(""))).toString();

                // Defend against duplicates.
                if (exists(identifier)) {
                    // removeById clears errors itself, which is harmless here because nothing has
                    // been recorded yet.
                    removeById(identifier);
                }

                // insertOrThrow raises SQLiteException rather than returning -1, so failures land
                // in the catch and insertId stays 0.
                insertId = db.insertOrThrow(StringTransform.decode(StringLock.unlock("")), null, values);

                TSLog.logger.info(TSLog.ok(StringTransform.decode(StringLock.unlock("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            // Zero, from a thrown insert, or a non-positive id both mean failure.
            success = (insertId > 0);
        }
        return success;
    }

    /**
     * Inserts every geofence inside one transaction and returns how many rows went in; a failing
     * geofence is recorded in errors and skipped.
     */
    public int insertAll(List<TSGeofence> geofences) {
        clearErrors();

        int rowsInserted = 0;
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            // A single transaction batches all inserts into one commit instead of one per row.
            db.beginTransaction();

            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = geofenceToValues(geofence);

                    String identifier = geofence.getIdentifier();

                    // Defend against duplicates.
                    if (exists(identifier)) {
                        // removeById wipes errors, so the messages from earlier iterations are
                        // saved and put back in front of any it adds.
                        List<String> earlier = new ArrayList<>(errors);
                        removeById(identifier);
                        errors.addAll(0, earlier);
                    }

                    // For example, with three geofences where the second throws, the method
                    // returns 2, errors holds one message, and the other two rows are committed.
                    long insertId = db.insertOrThrow(StringTransform.decode(StringLock.unlock("")), null, values);
                    if (insertId > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        rowsInserted++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            // Marked successful even when some rows failed, because those failures were caught per
            // row and the remaining inserts should persist.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return rowsInserted;
    }

    /**
     * Deletes every row because the where clause is null, and reports success when the count
     * returned is non-negative.
     */
    public boolean removeAll() {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        int rowsDeleted = 0;
        synchronized (db) {
            rowsDeleted = db.delete(StringTransform.decode(StringLock.unlock("")), null, null);
            if (rowsDeleted >= 0) {
                TSLog.logger.info(StringTransform.decode(StringLock.unlock("")));
            } else {
                errors.add(StringTransform.decode(StringLock.unlock("")));
                TSLog.logger.error(TSLog.error(StringTransform.decode(StringLock.unlock(""))));
            }
        }
        return (rowsDeleted >= 0);
    }

    /**
     * Returns null when no row matches or the row cannot be built; unlike most methods, it leaves
     * errors untouched.
     */
    public TSGeofence getGeofence(String identifier) {
        Cursor c = null;
        TSGeofence geofence = null;

        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            try {
                c = db.query(
                        StringTransform.decode(StringLock.unlock("")),
                        null,
                        StringTransform.decode(StringLock.unlock("")),
                        new String[]{identifier},
                        null,
                        null,
                        null,
                        StringTransform.decode(StringLock.unlock(""))
                );

                // Only the first row is read, and the query's last argument caps how many rows are
                // returned.
                if (c.moveToFirst()) {
                    try {
                        geofence = cursorToGeofence(c);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return geofence;
    }

    /**
     * Reads every column of every row with no filter or ordering; rows that fail to build are
     * logged and left out, so the list can be shorter than count().
     */
    public List<TSGeofence> getAll() {
        clearErrors();

        List<TSGeofence> geofences = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        synchronized (db) {
            Cursor c = null;
            try {
                c = db.query(
                        false,
                        StringTransform.decode(StringLock.unlock("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                while (c.moveToNext()) {
                    try {
                        TSGeofence tsgeo = cursorToGeofence(c);
                        geofences.add(tsgeo);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return geofences;
    }

    /**
     * Runs a fixed SQL statement and reads column 0 of its first row as the total.
     */
    public int count() {
        Cursor c = null;
        int count = 0;

        SQLiteDatabase db = getDatabase();
        String sql = StringTransform.decode(StringLock.unlock(""));

        synchronized (db) {
            try {
                c = db.rawQuery(sql, null);
                // The statement is expected to yield exactly one row holding the number.
                c.moveToFirst();
                count = c.getInt(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * Returns up to limit stored geofences near the given point, with radius in metres and
     * latitude and longitude in degrees.
     */
    public List<TSGeofence> queryNearby(double radius, double latitude, double longitude, int limit) {
        Cursor c = null;
        List<TSGeofence> geofences = new ArrayList<>();

        SQLiteDatabase db = getDatabase();

        Double sinLat1 = Math.sin(toRadians(latitude));
        Double cosLat1 = Math.cos(toRadians(latitude));
        Double sinLng1 = Math.sin(toRadians(longitude));
        Double cosLng1 = Math.cos(toRadians(longitude));
        // Metres become kilometres, so the distance has the same unit as earthRadius.
        Double radiusInKm = radius / 1000;
        // Arc length divided by sphere radius gives the angle at the Earth's centre. For 1000 m
        // that is 1 / 6371, about 0.000157 rad, whose cosine is about 0.9999999877.
        Double cosRadius  = Math.cos(radiusInKm / earthRadius);

        // The numbers are joined into the SQL as their Double.toString text, together with limit,
        // instead of being passed as bound arguments.
        String sql = StringTransform.decode(StringLock.unlock("")) + sinLat1 + StringTransform.decode(StringLock.unlock("")) + cosLat1 + StringTransform.decode(StringLock.unlock("")) + cosLng1 + StringTransform.decode(StringLock.unlock("")) + sinLng1 + StringTransform.decode(StringLock.unlock(""))
            + StringTransform.decode(StringLock.unlock("")) +
            StringTransform.decode(StringLock.unlock("")) + cosRadius
            + StringTransform.decode(StringLock.unlock("")) + limit;

        // Rows that fail to build are logged and dropped, so the list may be shorter than what the
        // SQL returned.
        synchronized (db) {
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    try {
                        geofences.add(cursorToGeofence(c));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return geofences;
    }

    /**
     * Remove a geofence record by identifier
     *
     * @param identifier
     * @return boolean - success/failure
     */
    public boolean removeById(String identifier) {
        // Because errors is cleared here, callers that need earlier messages must save them first,
        // as insertAll does.
        clearErrors();

        SQLiteDatabase db = getDatabase();
        int rowsDeleted = 0;

        synchronized (db) {
            rowsDeleted = db.delete(StringTransform.decode(StringLock.unlock("")), StringTransform.decode(StringLock.unlock("")), new String[]{identifier});
            // Exactly one deleted row is the expected case, since an identifier should match a
            // single row.
            if (rowsDeleted == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (rowsDeleted == 0) {
                errors.add(StringTransform.decode(StringLock.unlock("")) + identifier + StringTransform.decode(StringLock.unlock("")));
                TSLog.logger.warn(TSLog.warn(StringTransform.decode(StringLock.unlock("")) + identifier));
            } else {
                // More than one row means duplicates existed; all matching rows are still deleted,
                // but the call reports failure.
                errors.add(StringTransform.decode(StringLock.unlock("")) + identifier + StringTransform.decode(StringLock.unlock("")));
                TSLog.logger.error(TSLog.error(StringTransform.decode(StringLock.unlock("")) + identifier));
            }
        }

        // Returns true only for exactly one deleted row, so a missing identifier returns false and
        // adds a message.
        return (rowsDeleted == 1);
    }

}
