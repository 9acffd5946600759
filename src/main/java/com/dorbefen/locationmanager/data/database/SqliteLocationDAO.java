/*
 * Stores TSLocation fixes and raw JSON records as rows of an SQLite table, and hands them back as
 * LocationModel objects. Every public method first gets the database handle from openDatabase,
 * which opens it lazily and caches it in the database field. Each method then runs its work inside
 * synchronized (db), usually within a transaction, so calls on the same handle take turns. Inserts
 * write 0 to one column. allWithLocking and first write 1 to that column on the rows they return,
 * and the unlock overloads reset it to 0. Both persist overloads call prune after a successful
 * insert when the configured record cap is zero or more.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.info;
import static com.dorbefen.locationmanager.logger.TSLog.logger;
import static com.dorbefen.locationmanager.logger.TSLog.ok;

/**
 * Sqlite implementation of {@link com.dorbefen.locationmanager.data.LocationDAO}
 */
public class SqliteLocationDAO implements LocationDAO {
    private static final String tableName = LocationStringDecoder.decode(LocationStringUnlocker.unlock(""));

    /**
     * Needed by TSConfig.getInstance and DatabaseHelper.getInstance, which supply the ordering,
     * the record cap and the database handle.
     */
    private Context context;
    /**
     * Cached handle. It is null until openDatabase first succeeds, and after close() it stays set
     * but is no longer open, so the next openDatabase call fetches a fresh one.
     */
    private SQLiteDatabase database;

    /**
     * Turns a live fix into insert values. The rendered JSON, the UUID and the timestamp go into
     * three columns, and 0 goes into the fourth, so every new row starts in the state that unlock
     * also produces. IOException or JSONException from renderJson passes up to
     * persist(TSLocation), which catches it and returns false.
     */
    private ContentValues toValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();

        values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), location.renderJson(TSConfig.getInstance(context)).toString());
        values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), location.getUUID());
        values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), location.getTimestamp());
        values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 0);

        return values;
    }

    /**
     * Builds insert values from a JSON record: the whole JSON text, one string field read from the
     * JSON, and 0 for the same column toValues zeroes.
     */
    private ContentValues jsonToValues(JSONObject data) {
        ContentValues values = new ContentValues();

        // If getString throws because the key is missing, the error is logged and the values
        // filled so far are still returned, so the insert can go ahead with that column unset.
        try {
            values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), data.toString());
            values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), data.getString(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 0);
        } catch (JSONException e) {
            logger.error(error(e.getMessage()), e);
        }

        return values;
    }

    /**
     * Opens the database straight away, so a failure shows up in the log at construction. Every
     * later call still goes through openDatabase.
     */
    public SqliteLocationDAO(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Returns the cached handle when it is open. Otherwise it asks DatabaseHelper for a writable
     * one. If SQLiteCantOpenDatabaseException is thrown, it logs and returns the current field
     * value, which is null if no open ever succeeded. Every caller checks for null before use.
     */
    private SQLiteDatabase openDatabase() {
        if ((database == null) || ! database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            } catch(SQLiteCantOpenDatabaseException e) {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Builds one LocationModel from the cursor's current row: an int column and three string
     * columns, looked up by name. Column order in the query does not matter. The model keeps a
     * reference to this DAO.
     */
    private LocationModel readModel(Cursor cursor) {
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")))),
                cursor.getString(cursor.getColumnIndex(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")))),
                cursor.getString(cursor.getColumnIndex(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")))),
                cursor.getString(cursor.getColumnIndex(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))))
        );
    }

    /**
     * Deletes, in one transaction, the rows matched by a condition made by placing maxDays between
     * two fixed fragments. With maxDays = 7, the number 7 is inserted as text into the condition.
     * Nothing happens when the database cannot be opened.
     */
    public void enforceLimit(int maxDays) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            // Locks on the handle object, so this delete cannot interleave with other operations
            // of this DAO that use the same handle.
            synchronized (db) {
                db.beginTransaction();
                logger.debug(info(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + maxDays));
                String where = LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + maxDays + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""));
                db.delete(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), where, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Reads every row with no filter and no limit, sorted by a fixed column fragment plus the
     * direction from TSConfig. Rows are not marked. The result is empty when the database is
     * unavailable or the table is empty.
     */
    @Override
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized (db) {
                Cursor cursor = null;
                try {
                    String orderBy = LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                    cursor = db.query(false, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, null, null, null, null, orderBy, null);
                    // The cursor starts before the first row, so moveToNext both advances and
                    // reports whether a row exists. The finally block closes the cursor even if
                    // readModel throws.
                    while (cursor.moveToNext()) {
                        LocationModel locationModel = readModel(cursor);
                        locations.add(locationModel);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return locations;
    }

    /**
     * Fetches the rows matched by a fixed filter, in the configured order and up to maxRows of
     * them. In the same locked section it writes 1 to the marker column of exactly those rows, so
     * rows still marked 1 are not fetched again by the filter until they are reset by an unlock
     * method.
     */
    @Override
    public List<LocationModel> allWithLocking(Integer maxRows) {
        Cursor cursor = null;
        List<LocationModel> models = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            // Zero or a negative number means no LIMIT clause. For example, 50 becomes the string
            // "50" and 0 becomes null.
            String limit = (maxRows > 0) ? maxRows.toString() : null;
            synchronized (db) {
                try {
                    String orderBy = LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                    cursor = db.query(false, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, null, null, orderBy, limit);

                    List<Integer> rows = new ArrayList<>();
                    // Column 0 of the row is collected alongside each model, because the update
                    // below picks the same rows by joining these values into its condition.
                    while (cursor.moveToNext()) {
                        rows.add(cursor.getInt(0));
                        LocationModel locationModel = readModel(cursor);
                        models.add(locationModel);
                    }
                    ContentValues values = new ContentValues();
                    values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 1);

                    // The condition is built as a prefix, then the collected values joined by a
                    // separator, then a suffix. For values 3, 8 and 9 the middle part is those
                    // three numbers joined. When no row was read, the middle part is empty.
                    int affectedRows = db.update(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), values, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + TextUtils.join(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), rows) + LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null);
                    logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + affectedRows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return models;
    }

    /**
     * Removes every row of the table in one transaction. It returns false only when no database
     * handle could be obtained, and true even if the table was already empty.
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        synchronized (db) {
            db.beginTransaction();
            db.delete(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    /**
     * Closes the shared handle if it is open. Because openDatabase checks isOpen, any later DAO
     * call reopens the database instead of using the closed handle.
     */
    @Override
    public void close() {
        if (database != null && database.isOpen()) {
            logger.info(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            database.close();
        }
    }

    /**
     * Runs a fixed raw SQL statement and reads the first column of its first row as the count.
     */
    @Override
    public int count() {
        Cursor cursor = null;
        // Returns -1 when no database handle is available, so callers can tell this case apart
        // from an empty table (0).
        int count = -1;
        SQLiteDatabase db = openDatabase();

        if (db == null) {
            return count;
        }
        String sql = LocationStringDecoder.decode(LocationStringUnlocker.unlock(""));
        synchronized (db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Deletes one row, matched by passing model.id as a bound argument to a fixed condition. The
     * result is true only when exactly one row was removed, so a row that is already gone gives
     * false and an error log entry.
     */
    @Override
    public boolean destroy(LocationModel model) {
        boolean destroyed = false;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return destroyed;
        }
        synchronized (db) {
            db.beginTransaction();
            int affectedRows = db.delete(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), new String[] { model.id.toString() });
            destroyed = (affectedRows == 1);
            if (destroyed) {
                logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + model.getUUID()));
            } else {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + model.getUUID()));
            }
            // The transaction is committed whether or not a row was deleted. The boolean result is
            // the only signal of failure.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return destroyed;
    }

    /**
     * Deletes the rows of all the given models in one statement. A model's destroyed flag is set
     * only when the number of deleted rows equals the list size.
     */
    @Override
    public void destroyAll(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        // The ids are gathered before taking the lock, so only the delete itself runs inside the
        // synchronized section.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        synchronized (db) {
            db.beginTransaction();
            Integer rows = db.delete(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + TextUtils.join(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), ids) + LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null);
            // Duplicates or rows already removed make the counts differ. For example, a list of
            // three models holding ids 5, 5 and 6 deletes 2 rows; 2 is not 3, so no model is
            // flagged.
            if (rows == models.size()) {
                logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + rows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
                for (LocationModel model : models) {
                    model.destroyed = true;
                }
            } else {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + rows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns the first row matching the fixed filter in the configured order and writes 1 to its
     * marker column, or returns null when no row matches or no handle exists.
     */
    @Override
    @Nullable
    public LocationModel first() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }

        synchronized (db) {
            Cursor cursor = null;

            try {
                String orderBy = LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + TSConfig.getInstance(context).getLocationsOrderDirection();
                // The query passes its limit as a fixed string and reads only the first row,
                // through moveToFirst.
                cursor = db.query(false, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, null, null, orderBy, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")));

                if (cursor.moveToFirst()) {
                    LocationModel locationModel = readModel(cursor);

                    ContentValues values = new ContentValues();
                    values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 1);

                    // The update condition is a prefix followed by the model's id. affectedRows is
                    // only logged, so the model is returned even if the update changed nothing.
                    int affectedRows = db.update(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), values, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + locationModel.id, null);
                    logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + affectedRows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));

                    return locationModel;
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Inserts a raw JSON record and returns its UUID. It returns null if the handle is missing, if
     * reading or writing the UUID key fails, or if the insert fails.
     */
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }

        // A fresh UUID is generated on each call but is used only when the JSON has no value under
        // the key. Otherwise the existing value replaces it, so the caller's UUID is the one
        // returned.
        String uuid = String.valueOf(UUID.randomUUID());
        if (!json.has(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")))) {
            try {
                json.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), uuid);
            } catch (JSONException e) {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")));
            } catch (JSONException e) {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
                return null;
            }
        }
        // The UUID is already in the JSON at this point, so the serialized text in the values
        // includes it.
        ContentValues values = jsonToValues(json);
        long rowId;

        synchronized (db) {
            db.beginTransaction();
            rowId = db.insert(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // SQLiteDatabase.insert returns -1 on failure, so any non-negative row id means the row
        // was stored.
        if (rowId > -1) {
            logger.info(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + uuid));
            // A cap of 0 or more triggers prune with that value after each insert. A negative cap
            // skips pruning.
            int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxRecords >= 0) {
                prune(maxRecords);
            }
            return uuid;
        }
        logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + rowId));
        return null;
    }

    /**
     * Inserts one fix and returns whether it was stored. Any exception, from rendering or from the
     * database, is caught, logged, and turned into false.
     */
    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        try {
            // toValues runs before the lock, so JSON rendering does not hold up other threads
            // waiting on the handle.
            ContentValues values = toValues(tsLocation);
            long rowId;

            synchronized (db) {
                db.beginTransaction();
                rowId = db.insert(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null, values);
                logger.info(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + tsLocation.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // The success message was already logged inside the lock before rowId is checked, so a
            // failed insert logs both a success and an error message.
            if (rowId > -1) {
                int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
                if (maxRecords >= 0) {
                    prune(maxRecords);
                }
            } else {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + rowId));
                return false;
            }
        } catch (Exception e) {
            logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes, in one transaction, the rows matched by a condition made by placing maxRows between
     * two fixed fragments. Both persist overloads call this with the configured cap after each
     * successful insert.
     */
    @Override
    public void prune(int maxRows) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }

        synchronized (db) {
            db.beginTransaction();
            logger.debug(info(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + maxRows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            String where = LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + maxRows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""));
            db.delete(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Writes 0 to the marker column of every row with no condition, which makes all rows eligible
     * again for allWithLocking and first.
     */
    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 0);
            int affectedRows = db.update(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();

            // Returns true when any row was updated, so an empty table returns false even though
            // nothing failed.
            return (affectedRows > 0);
        }
    }

    /**
     * Resets the marker column of one row, matched by binding model.id to a fixed condition. The
     * success line is logged whatever the outcome.
     */
    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 0);
            int affectedRows = db.update(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), values, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), new String[] {model.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + model.getUUID()));

            // Exactly one row must have changed. A row deleted in the meantime gives false.
            return (affectedRows == 1);
        }
    }

    /**
     * Resets the marker column of all the given models' rows in one update, building the condition
     * by joining their ids the same way allWithLocking does.
     */
    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();

        if (db == null) {
            return false;
        }
        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues values = new ContentValues();
        values.put(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), 0);

        boolean success;
        synchronized (db) {
            db.beginTransaction();
            Integer affectedRows = db.update(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), values, LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + TextUtils.join(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), ids) + LocationStringDecoder.decode(LocationStringUnlocker.unlock("")), null);
            // Success requires the updated-row count to equal the list size. Duplicate ids or rows
            // that are already gone make the counts differ, and the method returns false even
            // though the matching rows were still reset and committed.
            success = (affectedRows == models.size());
            if (success) {
                logger.debug(ok(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + affectedRows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            } else {
                logger.error(error(LocationStringDecoder.decode(LocationStringUnlocker.unlock("")) + affectedRows + LocationStringDecoder.decode(LocationStringUnlocker.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return success;
    }
}
