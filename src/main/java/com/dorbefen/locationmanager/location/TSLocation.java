/*
 * Wraps a platform Location, gives it a random UUID, and renders the fix as JSON holding the UUID,
 * a UTC timestamp and a nested coords object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A recorded location fix.
 */
public class TSLocation {
    private final Location location;
    /**
     * Generated per instance, so two wrappers around the same Location get different UUIDs.
     */
    private final String uuid = UUID.randomUUID().toString();

    public TSLocation(Location location) {
        this.location = location;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * The fix's time in UTC, ISO-8601.
     */
    public String getTimestamp() {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state; the literal
        // 'Z' is correct because the zone is set to UTC below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Location time is milliseconds since the epoch; for example 0 renders as
        // 1970-01-01T00:00:00.000Z.
        return format.format(new Date(location.getTime()));
    }

    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("speed", location.getSpeed());
        // The bearing is published under the key heading.
        coords.put("heading", location.getBearing());
        coords.put("altitude", location.getAltitude());

        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", getTimestamp());
        json.put("coords", coords);
        return json;
    }
}
