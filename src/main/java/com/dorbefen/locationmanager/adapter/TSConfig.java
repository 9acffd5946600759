/*
 * Reads and writes the library's enabled flag, tracking mode, schedule and per-plugin event
 * numbers in the private SharedPreferences file named TSConfig, through one process-wide instance.
 * Each setter calls apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a getter called right after sees the new value. toJson gathers four of these
 * settings.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PLUGIN_PREFIX = "plugin.";

    private static TSConfig instance = null;

    private final SharedPreferences preferences;

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getEnabled() {
        // The getters return their defaults when a key was never written: false, 1, false, an
        // empty string, ASC and -1.
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    public int getTrackingMode() {
        return preferences.getInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        preferences.edit().putInt("trackingMode", trackingMode).apply();
    }

    public boolean getSchedulerEnabled() {
        return preferences.getBoolean("schedulerEnabled", false);
    }

    public void setSchedulerEnabled(boolean schedulerEnabled) {
        preferences.edit().putBoolean("schedulerEnabled", schedulerEnabled).apply();
    }

    /**
     * The daily tracking window as "HH:mm-HH:mm", e.g. "09:00-17:00"; it may cross midnight.
     */
    public String getSchedule() {
        return preferences.getString("schedule", "");
    }

    public void setSchedule(String schedule) {
        preferences.edit().putString("schedule", schedule).apply();
    }

    public String getLocationsOrderDirection() {
        return preferences.getString("locationsOrderDirection", "ASC");
    }

    public int getMaxRecordsToPersist() {
        return preferences.getInt("maxRecordsToPersist", -1);
    }

    public void setPluginForEvent(int event, String plugin) {
        // The key is the plugin name and the stored value is the event number, so a second call
        // for the same plugin replaces its event.
        preferences.edit().putInt(PLUGIN_PREFIX + plugin, event).apply();
    }

    public int getPluginForEvent(String plugin) {
        // A plugin that was never set gives 0.
        return preferences.getInt(PLUGIN_PREFIX + plugin, 0);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", getEnabled());
            json.put("trackingMode", getTrackingMode());
            json.put("schedulerEnabled", getSchedulerEnabled());
            json.put("schedule", getSchedule());
        } catch (JSONException e) {
            // On a JSONException the message is logged and the fields already put are returned.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
