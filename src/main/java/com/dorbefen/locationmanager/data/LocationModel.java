/*
 * Holds one stored location record's id, uuid, timestamp and JSON text, with the LocationDAO it
 * came from; only the destroyed flag can change after construction.
 */
package com.dorbefen.locationmanager.data;

/**
 * A location record read from a LocationDAO.
 */
public class LocationModel {
    public final LocationDAO dao;
    public final Integer id;
    public final String uuid;
    public final String timestamp;
    public final String json;
    public boolean destroyed = false;

    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String json) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.json = json;
    }

    public String getUUID() {
        return uuid;
    }
}
