/*
 * Robolectric tests of the SQLite-backed stores and of TSGeofence.Builder's checks. Each store
 * test asserts the exact exception that opening a store or building the schema throws. The
 * geofence test builds one valid geofence, then shows that one invalid field is enough to make
 * build() throw.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.data.database.DatabaseHelper;
import com.dorbefen.locationmanager.data.database.GeofenceStore;
import com.dorbefen.locationmanager.data.database.SqliteLocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database name and every SQL statement are hidden strings that are empty here:
 * these tests pin down where each store stops.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void locationStoreStopsAtOpeningTheUnnamedDatabase() {
        assertThrows(StringIndexOutOfBoundsException.class, () -> new SqliteLocationDAO(context));
    }

    @Test
    public void geofenceStoreStopsAtOpeningTheUnnamedDatabase() {
        assertThrows(StringIndexOutOfBoundsException.class, () -> GeofenceStore.getInstance(context));
    }

    @Test
    public void schemaStopsAtItsFirstEmptyStatement() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        assertThrows(StringIndexOutOfBoundsException.class, helper::getWritableDatabase);

        // An in-memory database lets the schema callbacks run on their own, without going through
        // getWritableDatabase, which fails above.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        assertThrows(SQLiteException.class, () -> helper.onCreate(db));
        // Downgrading from 4 to 1 fails in the same way.
        assertThrows(SQLiteException.class, () -> helper.onDowngrade(db, 4, 1));
        // From version 2 the failed column step is caught and logged; the version 3 step is not.
        assertThrows(SQLiteException.class, () -> helper.onUpgrade(db, 2, 4));
        // Nothing is left to do after the last version.
        helper.onUpgrade(db, 4, 4);
    }

    @Test
    public void geofenceBuildRejectsWhatAGeofenceCannotBe() throws Exception {
        // The extras string is parsed as JSON, so its zone field reads back as the number 7.
        TSGeofence geofence = valid().setExtras("{\"zone\":7}").build();
        assertEquals(7, geofence.getExtras().getInt("zone"));

        // Each builder starts from valid() and breaks a single field, so each throw comes from
        // that field alone. The broken fields are a null or empty identifier, a zero radius, a
        // latitude above 90, a longitude below -180, a negative loitering delay, and extras that
        // are not JSON.
        TSGeofence.Builder[] invalid = {
                valid().setIdentifier(null),
                valid().setIdentifier(""),
                valid().setRadius(0),
                valid().setLatitude(90.5),
                valid().setLongitude(-180.5),
                valid().setLoiteringDelay(-1),
                valid().setExtras("not json"),
        };
        for (TSGeofence.Builder builder : invalid) {
            assertThrows(TSGeofence.Exception.class, builder::build);
        }
    }

    private static TSGeofence.Builder valid() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200)
                .setLatitude(45.5).setLongitude(-73.6).setNotifyOnEntry(true);
    }
}
