/*
 * Registers one shared listener for GPS fixes with the system LocationManager and saves every fix
 * it receives to the SQLite store as a TSLocation. getInstance creates the instance once, from the
 * application context. startOnSchedule and stopOnSchedule add and remove this same listener, so
 * they pair up around a tracking period.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.data.database.SqliteLocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Starts and stops location updates from Android's LocationManager; each fix is persisted.
 */
public class BackgroundGeolocation implements LocationListener {
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 10;

    private static BackgroundGeolocation instance = null;

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            // Later calls return the existing instance and ignore both arguments.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public void startOnSchedule() {
        try {
            // Fixes arrive at most once per 1000 ms and 10 m and are delivered on the main looper;
            // without location permission the SecurityException is logged.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            TSLog.logger.info(TSLog.ok("Location updates started"));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    public void stopOnSchedule() {
        locationManager().removeUpdates(this);
        TSLog.logger.info(TSLog.ok("Location updates stopped"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Builds a new SqliteLocationDAO for every fix and writes on the main thread that delivers
        // the update.
        new SqliteLocationDAO(context).persist(new TSLocation(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
