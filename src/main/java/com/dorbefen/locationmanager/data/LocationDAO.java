/*
 * Declares a location store's operations: reading records as LocationModel objects, persisting
 * from a JSONObject or a TSLocation, deleting, unlocking, pruning to a row count, clearing and
 * closing.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

import java.util.List;

/**
 * A store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer maxRows);
    LocationModel first();
    int count();
    String persist(JSONObject json);
    boolean persist(TSLocation location);
    boolean destroy(LocationModel model);
    void destroyAll(List<LocationModel> models);
    boolean unlock();
    boolean unlock(LocationModel model);
    boolean unlock(List<LocationModel> models);
    void prune(int maxRows);
    boolean clear();
    void close();
}
